package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Describes a request to clear one conversation's history; createdAt, defaulting to construction
 * time, identifies the request when it is consumed.
 */
data class ChatHistoryClearRequest(
    val conversationId: String,
    val conversationType: ConversationType,
    val rawConversationId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
