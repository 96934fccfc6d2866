package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.chat.model.Message

/**
 * 回复线程消息：按时间戳正序。
 */
internal val REPLY_THREAD_PLACEHOLDER_STABLE = Comparator<Message> { a, b -> a.timestamp.compareTo(b.timestamp) }
