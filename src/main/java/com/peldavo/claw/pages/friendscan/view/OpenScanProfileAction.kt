/*
 * Opens the profile QR page through the router, with the entry query set to scan.
 */
package com.peldavo.claw.pages.friendscan.view

import com.peldavo.claw.common.router.RouterManager

internal object OpenScanProfileAction : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/profile/qr?entry=scan")
    }
}
