/*
 * Describes the message search hits for one conversation: the conversation itself, a latest
 * message and how many messages matched.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation

data class ConversationMessageSearchResult(
    val conversation: Conversation,
    val latestMessage: Message,
    val matchedCount: Int,
)
