package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

/**
 * 消息：按时间戳**正序**，用于 getMessages 返回前的排序。
 */
private val GET_CONVERSATION_MESSAGES_COMPARATOR = kotlin.Comparator<Message> { a, b ->
    compareValues(a.timestamp, b.timestamp)
}
