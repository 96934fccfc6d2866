/*
 * Models the cells of a group member grid: a cell per member, a single add action, and a remove
 * action whose enabled flag is set per instance.
 */
package com.peldavo.claw.pages.compliance.view

import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal sealed interface GroupMemberGridItem {
    data class Member(
        val member: GroupMember
    ) : GroupMemberGridItem

    data object AddAction : GroupMemberGridItem

    data class RemoveAction(
        val enabled: Boolean
    ) : GroupMemberGridItem
}
