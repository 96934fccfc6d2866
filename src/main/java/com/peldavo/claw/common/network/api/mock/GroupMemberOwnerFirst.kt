/*
 * Comparator that ranks the member whose userId equals ownerUserId as 0 and everyone else as 1.
 * The owner sorts first, and all other members compare equal, leaving their order to a wrapping
 * tiebreaker such as GroupMemberNameTiebreak.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.conversationlist.model.GroupMember

import kotlin.comparisons.compareValues

/** 群主排在最前 */
class GroupMemberOwnerFirst(private val ownerUserId: String) : Comparator<GroupMember> {
    override fun compare(o1: GroupMember, o2: GroupMember): Int {
        val owner1 = if (o1.userId == ownerUserId) 0 else 1
        val owner2 = if (o2.userId == ownerUserId) 0 else 1
        return compareValues(owner1, owner2)
    }
}
