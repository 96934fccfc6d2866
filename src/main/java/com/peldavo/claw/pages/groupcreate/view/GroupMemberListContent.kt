/*
 * Sizes the member list to fit its content, capped by the height available from the enclosing
 * BoxWithConstraints, and routes row toggles to the view model. An empty list takes
 * GroupMemberEmptyHeight. Otherwise the height is the total of the row heights plus one hairline
 * between each pair of adjacent rows.
 */
package com.peldavo.claw.pages.groupcreate.view

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.groupcreate.viewmodel.GroupCreateViewModel
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

private class GroupMemberListContent(
    private val visibleFriends: List<Friend>,
    private val selectedIds: Set<String>,
    private val viewModel: GroupCreateViewModel,
) : @Composable BoxWithConstraintsScope.() -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // coerceAtLeast covers the empty case, where size - 1 would be -1.
        val dividerCount = (visibleFriends.size - 1).coerceAtLeast(0)
        val contentHeight = if (visibleFriends.isEmpty()) {
            GroupMemberEmptyHeight
        } else {
            // For example, three friends give three row heights plus two hairlines.
            GroupMemberRowHeight * visibleFriends.size + UniClawPageStyle.hairlineThickness * dividerCount
        }
        GroupMemberList(
            friends = visibleFriends,
            selectedIds = selectedIds,
            onToggle = ToggleFriendReference(viewModel),
            modifier = Modifier.height(minOf(contentHeight, scope.maxHeight)),
        )
    }
}
