/*
 * Navigates to the recharge page with no session check, so a single shared object is enough.
 */
package com.peldavo.claw.pages.profile.view

import com.peldavo.claw.common.router.RouterManager

internal object ProfileRechargeNavAction: () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/recharge")
    }
}
