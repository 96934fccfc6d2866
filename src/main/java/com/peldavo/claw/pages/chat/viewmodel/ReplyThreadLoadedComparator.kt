/*
 * Sorts messages by ascending timestamp through compareValues, with nothing else used to break
 * ties.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

import kotlin.comparisons.compareValues

class ReplyThreadLoadedComparator : Comparator<Message> {
    override fun compare(
        left: Message,
        right: Message
    ): Int = compareValues(left.timestamp, right.timestamp)
}
