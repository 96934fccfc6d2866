/*
 * Comparator that casts both arguments to Message and compares their timestamps, returning zero
 * for ties.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message

/**
 * Orders messages by ascending timestamp.
 */
class ChatViewModelMergeByMessageIdentityComparator<T> : Comparator<T> {
    /**
     * An argument that is not a Message fails the cast with a ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Message).timestamp, (b as Message).timestamp)
}
