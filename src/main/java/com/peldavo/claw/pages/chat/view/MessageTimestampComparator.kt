/*
 * Orders messages by ascending timestamp using compareValues, which puts nulls first if timestamps
 * can be null.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.Message
import kotlin.comparisons.compareValues

internal class MessageTimestampComparator : java.util.Comparator<Message> {
    override fun compare(left: Message, right: Message): Int {
        return compareValues(left.timestamp, right.timestamp)
    }
}
