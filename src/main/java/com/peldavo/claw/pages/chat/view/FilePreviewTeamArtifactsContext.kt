/*
 * Groups a conversation's id, type and title; the raw id defaults to empty and the count to zero.
 */
package com.peldavo.claw.pages.chat.view

data class FilePreviewTeamArtifactsContext(
    val conversationId: String,
    val conversationType: String,
    val conversationTitle: String,
    val rawConversationId: String = "",
    val artifactsCount: Int = 0
)
