/*
 * Comparator that orders groups by updatedAt descending, so the most recently updated group comes
 * first.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.conversationlist.model.GroupInfo

import kotlin.comparisons.compareValues

/** 按更新时间倒序 */
class GroupUpdatedAtDesc : Comparator<GroupInfo> {
    override fun compare(o1: GroupInfo, o2: GroupInfo): Int = compareValues(o2.updatedAt, o1.updatedAt)
}
