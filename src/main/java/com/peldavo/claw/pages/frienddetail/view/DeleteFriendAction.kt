/*
 * Confirm handler for deleting a friend: it first clears showDeleteConfirm, then calls the view
 * model's deleteFriend with an ExitOrBackAction built from exitFriendChatOnDelete as the callback.
 */
package com.peldavo.claw.pages.frienddetail.view

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.frienddetail.viewmodel.FriendDetailViewModel

internal class DeleteFriendAction(
    private val viewModel: FriendDetailViewModel,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val exitFriendChatOnDelete: Boolean
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        viewModel.deleteFriend(ExitOrBackAction(exitFriendChatOnDelete))
    }
}
