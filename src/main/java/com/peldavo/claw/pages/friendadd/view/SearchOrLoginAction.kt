/*
 * Callback that sends users without a session to the login page and otherwise asks the view model
 * to run a search.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendViewModel

internal class SearchOrLoginAction(
    private val hasSession: Boolean,
    private val viewModel: AddFriendViewModel,
) : () -> Unit {
    override fun invoke() {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
            return
        }
        viewModel.search()
    }
}
