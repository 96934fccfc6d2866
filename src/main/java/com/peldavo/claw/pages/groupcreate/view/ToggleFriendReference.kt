/*
 * Forwards a friend id to the view model's toggleFriend, so one instance can serve every row.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.pages.groupcreate.viewmodel.GroupCreateViewModel

private class ToggleFriendReference(private val viewModel: GroupCreateViewModel) : (String) -> Unit {
    override fun invoke(friendId: String) = viewModel.toggleFriend(friendId)
}
