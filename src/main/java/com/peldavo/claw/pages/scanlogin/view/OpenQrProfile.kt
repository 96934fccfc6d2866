/*
 * Navigates to the QR profile page, passing scan as the entry parameter.
 */
package com.peldavo.claw.pages.scanlogin.view

import com.peldavo.claw.common.router.RouterManager

internal object OpenQrProfile : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/profile/qr?entry=scan")
    }
}
