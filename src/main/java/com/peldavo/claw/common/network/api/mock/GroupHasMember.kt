/*
 * Predicate that is true when any group member has the given userId; an empty member list gives
 * false.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.conversationlist.model.GroupInfo

/** 判断指定 userId 是否为群成员 */
internal class GroupHasMember(private val userId: String) : (GroupInfo) -> Boolean {
    override fun invoke(group: GroupInfo): Boolean = group.members.any { it.userId == userId }
}
