/*
 * Key function for mention members that ignores the index and uses userId, so keys stay distinct
 * only if userIds are.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

internal object MentionMemberKey : (Int, GroupMentionMember) -> Any {
    override fun invoke(index: Int, member: GroupMentionMember): Any = member.userId
}
