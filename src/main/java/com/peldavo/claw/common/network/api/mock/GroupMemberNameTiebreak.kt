/*
 * Wraps another GroupMember comparator and, only when that comparator returns 0, breaks the tie by
 * display name. The display name is the nickname, or the userId when the nickname is blank,
 * compared in natural string order.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.conversationlist.model.GroupMember

import kotlin.comparisons.compareValues

/** 主排序相同时按显示名兜底 */
class GroupMemberNameTiebreak(private val base: Comparator<GroupMember>) : Comparator<GroupMember> {
    override fun compare(o1: GroupMember, o2: GroupMember): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        val name1 = o1.nickname.ifBlank { o1.userId }
        val name2 = o2.nickname.ifBlank { o2.userId }
        return compareValues(name1, name2)
    }
}
