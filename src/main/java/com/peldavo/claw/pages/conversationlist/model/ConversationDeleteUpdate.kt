package com.peldavo.claw.pages.conversationlist.model

/**
 * Delete event keyed by id plus type, carrying no raw id.
 */
data class ConversationDeleteUpdate(
    val conversationId: String,
    val conversationType: ConversationType,
)
