/*
 * Carries a conversation rename, keyed only by id, with no type.
 */
package com.peldavo.claw.pages.conversationlist.model

data class ConversationGroupNameUpdate(
    val conversationId: String,
    val newName: String,
)
