package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.conversationlist.model.Conversation

/**
 * 会话搜索：先用 [base] 比较，相等时按 lastMessageTime **新→旧**。
 */
private fun conversationThenByLastMessageDesc(
    base: Comparator<Conversation>,
): Comparator<Conversation> = Comparator { a, b ->
    base.compare(a, b)
        .takeIf { it != 0 }
        ?: compareValues(b.lastMessageTime, a.lastMessageTime)
}
