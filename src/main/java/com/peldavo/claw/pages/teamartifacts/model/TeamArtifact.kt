/*
 * Immutable value describing one team artifact for display.
 */
package com.peldavo.claw.pages.teamartifacts.model

/**
 * expiresInDays may be null, and any unset link or file field defaults to an empty string or zero.
 */
data class TeamArtifact(
    val id: String,
    val name: String,
    val type: TeamArtifactType,
    val sizeLabel: String,
    val generatedAtLabel: String,
    val expiresInDays: Int?,
    val isArchived: Boolean,
    val linkUrl: String = "",
    val fileUrl: String = "",
    val fileSizeBytes: Long = 0L,
    val mimeType: String = "",
    val createdAt: String = "",
)
