/*
 * Carries a conversation pin change; pinned false means unpinned.
 */
package com.peldavo.claw.pages.conversationlist.model

data class ConversationPinUpdate(
    val conversationId: String,
    val conversationType: ConversationType,
    val rawConversationId: String = "",
    val pinned: Boolean,
)
