/*
 * Renders one row of a lazy friend list by index. The row is marked selected when its userId is in
 * selectedIds, and every row shows a divider below it except the one matching the last friend.
 */
package com.peldavo.claw.pages.groupcreate.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.peldavo.claw.pages.friends.model.Friend

private class GroupMemberItem(
    private val items: List<Friend>,
    private val friends: List<Friend>,
    private val selectedIds: Set<String>,
    private val onToggle: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        // The last entry is looked up in friends, not items, so the divider is hidden only for the
        // row whose userId equals the last userId in friends.
        val isLast = friend.userId == friends.lastOrNull()?.userId
        val selected = selectedIds.contains(friend.userId)
        // remember keeps one wrapper while onToggle and friend stay equal, so recomposition passes
        // GroupMemberRow the same handler instance.
        val toggle = remember(onToggle, friend) { FriendToggleAction(onToggle, friend) }
        GroupMemberRow(
            friend = friend,
            selected = selected,
            onToggle = toggle,
            showDivider = !isLast,
        )
    }
}
