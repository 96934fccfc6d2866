/*
 * Zero-argument callback object that navigates to the friend scan page route.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateToScanAction : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/friend/scan")
    }
}
