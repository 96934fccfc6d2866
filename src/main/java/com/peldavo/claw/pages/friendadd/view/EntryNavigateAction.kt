/*
 * Callback that routes users without a session to login, and otherwise to the add-friend result
 * route built from an empty string and "entry".
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.common.router.RouterManager

internal class EntryNavigateAction(
    private val hasSession: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
            return
        }
        RouterManager.navigate(buildAddFriendResultRoute("", "entry"))
    }
}
