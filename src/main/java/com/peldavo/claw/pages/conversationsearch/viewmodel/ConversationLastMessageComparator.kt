/*
 * Orders conversations newest first by last message time, because the arguments are compared in
 * reversed order.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ConversationLastMessageComparator : Comparator<Conversation> {
    override fun compare(o: Conversation, o1: Conversation): Int {
        return o1.lastMessageTime.compareTo(o.lastMessageTime)
    }
}
