package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

/**
 * 聊天：本地历史消息按 [Message.timestamp] 正序。
 */
private val LOCAL_HISTORY_ORDER = Comparator<Message> { a, b ->
    compareValues(a.timestamp, b.timestamp)
}
