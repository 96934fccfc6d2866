/*
 * Conversation id, type and raw id, compared to spot an already open chat.
 */
package com.peldavo.claw

internal data class PushChatIdentity(
    val conversationId: String,
    val conversationType: String,
    val rawConversationId: String,
)
