/*
 * Navigates to the login page unconditionally, without checking for a session.
 */
package com.peldavo.claw.pages.friends.view

import com.peldavo.claw.common.router.RouterManager

internal object LoginNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/login")
    }
}
