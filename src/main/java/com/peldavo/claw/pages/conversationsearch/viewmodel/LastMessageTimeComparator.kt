/*
 * Orders conversations newest first by comparing right's lastMessageTime against left's, which
 * reverses the natural ascending order.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.conversationlist.model.Conversation

import java.util.Comparator

class LastMessageTimeComparator : Comparator<Conversation> {
    override fun compare(
        left: Conversation,
        right: Conversation,
    ): Int = right.lastMessageTime.compareTo(left.lastMessageTime)
}
