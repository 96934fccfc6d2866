/*
 * Callback that uses the result's relation state to choose its step: it sends a friend request
 * when adding is allowed, or opens a chat with an existing friend.
 */
package com.peldavo.claw.pages.friendadd.view

import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendRelationState
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendResult
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendViewModel

internal class RelationAction(
    private val result: AddFriendResult?,
    private val viewModel: AddFriendViewModel,
) : () -> Unit {
    override fun invoke() {
        // A null result, like any state other than the two below, does nothing.
        when (result?.relationState) {
            AddFriendRelationState.CAN_ADD -> viewModel.sendFriendRequest()
            AddFriendRelationState.FRIEND -> navigateToChat(result)
            else -> Unit
        }
    }
}
