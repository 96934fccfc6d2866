/*
 * Ranks groups by newest activity first, using lastMessageTime and falling back to the parsed
 * updatedAt.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.conversationlist.model.GroupInfo

/**
 * 群聊：按最后消息时间倒序；没有最后消息时间时用更新时间。
 */
private val GROUP_LAST_ACTIVITY_DESC = Comparator<GroupInfo> { o1, o2 ->
    val t1 = o1.lastMessageTime ?: o1.updatedAt.parseEpochMillis()
    val t2 = o2.lastMessageTime ?: o2.updatedAt.parseEpochMillis()
    // Arguments are swapped to get descending order.
    compareValues(t2, t1)
}
