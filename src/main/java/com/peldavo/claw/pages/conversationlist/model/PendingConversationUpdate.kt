/*
 * Wraps a single Conversation in its own value type.
 */
package com.peldavo.claw.pages.conversationlist.model

data class PendingConversationUpdate(
    val conversation: Conversation,
)
