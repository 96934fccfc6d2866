/*
 * Callback whose behaviour is fixed at construction by fromScan, choosing between going back and
 * opening the friend scan route.
 */
package com.peldavo.claw.pages.profileqr.view

import com.peldavo.claw.common.router.RouterManager

/** QR 页底部按钮：扫过来的返回，普通进入的打开扫码页。 */
class ProfileQrBackOrScanAction(
    private val fromScan: Boolean,
) : () -> Unit {
    override fun invoke() {
        // A page reached from the scanner goes back to it rather than opening the scanner again.
        if (fromScan) {
            RouterManager.back()
        } else {
            RouterManager.navigate("pages/friend/scan")
        }
    }
}
