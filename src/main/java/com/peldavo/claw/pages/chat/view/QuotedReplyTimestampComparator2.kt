/*
 * Sorts messages in ascending timestamp order; equal timestamps compare as 0, so a stable sort
 * keeps their original order.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.Message
import java.util.Comparator

internal class QuotedReplyTimestampComparator2<T> : Comparator<Any?> {
    override fun compare(
        o1: Any?,
        o2: Any?,
    ): Int =
        compareValues(
            (o1 as Message).timestamp,
            (o2 as Message).timestamp,
        )
}
