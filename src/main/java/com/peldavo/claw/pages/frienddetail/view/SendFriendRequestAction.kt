/*
 * Click handler that forwards to FriendDetailViewModel.sendFriendRequest() and holds no state of
 * its own.
 */
package com.peldavo.claw.pages.frienddetail.view

import com.peldavo.claw.pages.frienddetail.viewmodel.FriendDetailViewModel

internal class SendFriendRequestAction(
    private val viewModel: FriendDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.sendFriendRequest()
}
