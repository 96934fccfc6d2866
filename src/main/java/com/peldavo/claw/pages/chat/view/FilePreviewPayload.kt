/*
 * Carries what a file preview needs: the file's metadata, its resolved URI, its MIME type, its
 * category and an optional team-artifacts context.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.FileMeta

data class FilePreviewPayload(
    val fileMeta: FileMeta,
    val resolvedUri: String,
    val mimeType: String,
    val category: FilePreviewCategory,
    val teamArtifactsContext: FilePreviewTeamArtifactsContext? = null
)
