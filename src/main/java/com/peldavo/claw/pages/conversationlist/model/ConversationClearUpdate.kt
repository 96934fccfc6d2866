/*
 * Carries a conversation clear event; clearedAt defaults to construction time in epoch
 * milliseconds.
 */
package com.peldavo.claw.pages.conversationlist.model

data class ConversationClearUpdate(
    val conversationId: String,
    val conversationType: ConversationType,
    val rawConversationId: String = "",
    val clearedAt: Long = System.currentTimeMillis(),
)
