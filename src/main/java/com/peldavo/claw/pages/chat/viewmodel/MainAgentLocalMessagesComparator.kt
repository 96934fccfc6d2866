/*
 * Sorts messages by timestamp, oldest first, and equal timestamps compare as 0, so sortedWith
 * keeps their input order.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

import kotlin.comparisons.compareValues

class MainAgentLocalMessagesComparator : Comparator<Message> {
    override fun compare(
        left: Message,
        right: Message
    ): Int = compareValues(left.timestamp, right.timestamp)
}
