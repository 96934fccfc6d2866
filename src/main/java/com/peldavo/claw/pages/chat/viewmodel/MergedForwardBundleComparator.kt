/*
 * Orders messages by ascending timestamp; compareValues ranks a null before any value if
 * timestamps are nullable.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

import kotlin.comparisons.compareValues

class MergedForwardBundleComparator : Comparator<Message> {
    override fun compare(
        left: Message,
        right: Message
    ): Int = compareValues(left.timestamp, right.timestamp)
}
