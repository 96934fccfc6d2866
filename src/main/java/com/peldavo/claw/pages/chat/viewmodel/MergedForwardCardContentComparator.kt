/*
 * Compares two messages only by timestamp, so messages differing in other fields can still compare
 * equal.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

import kotlin.comparisons.compareValues

class MergedForwardCardContentComparator : Comparator<Message> {
    override fun compare(
        left: Message,
        right: Message
    ): Int = compareValues(left.timestamp, right.timestamp)
}
