/*
 * Binds one friend to a toggle-by-id callback, giving a no-argument click handler that passes that
 * friend's userId.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.pages.friends.model.Friend

private class FriendToggleAction(
    private val onToggle: (String) -> Unit,
    private val friend: Friend,
) : () -> Unit {
    override fun invoke() = onToggle(friend.userId)
}
