/*
 * Comparator that treats both arguments as Message and compares only their timestamps, so messages
 * with equal times compare as zero.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

/**
 * Orders messages by ascending timestamp.
 */
class ChatViewModelNormalizeForwardSourceMessagesComparator<T> : Comparator<T> {
    /**
     * An argument that is not a Message fails the cast with a ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Message).timestamp, (b as Message).timestamp)
}
