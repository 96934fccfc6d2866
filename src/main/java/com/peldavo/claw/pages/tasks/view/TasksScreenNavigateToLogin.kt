/*
 * Sends the user to the login route through RouterManager when invoked.
 */
package com.peldavo.claw.pages.tasks.view

import com.peldavo.claw.common.router.RouterManager

internal object TasksScreenNavigateToLogin : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/login")
    }
}
