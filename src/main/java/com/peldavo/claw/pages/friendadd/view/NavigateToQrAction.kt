/*
 * Zero-argument callback object that navigates to the profile QR page route.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateToQrAction : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/profile/qr")
    }
}
