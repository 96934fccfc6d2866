/*
 * Keys each member by its userId, so keys stay unique only if userIds are.
 */
package com.peldavo.claw.pages.groupmanage.view

import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal object GroupAdminsCardKey : (GroupMember) -> Any {
    override fun invoke(member: GroupMember): String = member.userId
}
