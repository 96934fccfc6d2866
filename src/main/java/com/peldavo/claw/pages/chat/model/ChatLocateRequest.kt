/*
 * Identifies one message to locate, stamped with its creation time.
 */
package com.peldavo.claw.pages.chat.model

data class ChatLocateRequest(
    val conversationId: String,
    val messageId: String,
    val createdAt: Long = System.currentTimeMillis(),
)
