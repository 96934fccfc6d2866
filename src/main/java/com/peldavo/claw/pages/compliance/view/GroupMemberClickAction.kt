/*
 * Adapts a grid item and a member-click callback into a zero-argument action.
 */
package com.peldavo.claw.pages.compliance.view

import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class GroupMemberClickAction(
    private val onMemberClick: (GroupMember) -> Unit,
    private val item: GroupMemberGridItem
) : () -> Unit {
    override fun invoke() {
        // Precondition: the item must be a GroupMemberGridItem.Member, because the cast is
        // unchecked.
        onMemberClick((item as GroupMemberGridItem.Member).member)
    }
}
