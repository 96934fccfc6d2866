/*
 * Stateless action that opens the login page route.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.common.router.RouterManager

internal object OpenLoginPage : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/login")
    }
}
