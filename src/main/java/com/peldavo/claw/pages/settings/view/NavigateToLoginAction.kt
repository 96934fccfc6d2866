/*
 * Stateless singleton callable that calls RouterManager.navigate with "pages/login",
 * "pages/conversationlist" and true.
 */
package com.peldavo.claw.pages.settings.view

import com.peldavo.claw.common.router.RouterManager

object NavigateToLoginAction : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/login", "pages/conversationlist", true)
    }
}
