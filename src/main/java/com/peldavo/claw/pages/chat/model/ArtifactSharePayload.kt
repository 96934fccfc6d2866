/*
 * Immutable data for sharing an artifact: its identity, file details and source conversation.
 * Every field has a default (empty, zero, or "regular" for category), so partial payloads can be
 * built.
 */
package com.peldavo.claw.pages.chat.model

data class ArtifactSharePayload(
    val displayText: String = "",
    val artifactId: String = "",
    val artifactName: String = "",
    val artifactType: String = "",
    val fileName: String = "",
    val fileSize: Long = 0L,
    val fileUrl: String = "",
    val resolvedUri: String = "",
    val mimeType: String = "",
    val category: String = "regular",
    val sourceConversationId: String = "",
    val sourceConversationType: String = "",
    val sourceConversationTitle: String = "",
    val sourceRawConversationId: String = "",
    val sourceArtifactsCount: Int = 0
)
