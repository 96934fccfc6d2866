/*
 * Comparator that orders messages by timestamp ascending, so the newest message ends up last.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.chat.model.Message

import kotlin.comparisons.compareValues

/** 按时间戳正序(最老在前,最新在后) */
class MessageTimestampAsc : Comparator<Message> {
    override fun compare(o1: Message, o2: Message): Int = compareValues(o1.timestamp, o2.timestamp)
}
