/*
 * Orders messages by ascending timestamp through compareValues, so equal timestamps compare as
 * zero.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

internal class MessageTimestampComparator : Comparator<Message> {
    override fun compare(left: Message, right: Message): Int {
        return compareValues(left.timestamp, right.timestamp)
    }
}
