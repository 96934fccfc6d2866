package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

/**
 * 消息：按时间戳**正序**（从旧到新）。
 */
private val MESSAGES_BY_TIMESTAMP_ORDER = Comparator<Message> { a, b ->
    compareValues(a.timestamp, b.timestamp)
}
