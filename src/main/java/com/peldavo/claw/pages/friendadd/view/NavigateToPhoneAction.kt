/*
 * Zero-argument callback object that navigates to the friend phone page route.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.common.router.RouterManager

internal object NavigateToPhoneAction : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/friend/phone")
    }
}
