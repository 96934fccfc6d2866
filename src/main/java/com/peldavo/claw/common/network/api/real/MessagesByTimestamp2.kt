package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

/**
 * 消息：按时间戳正序。
 */
private val MESSAGES_ORDER_BY_TIMESTAMP = compareBy<Message> { it.timestamp }
