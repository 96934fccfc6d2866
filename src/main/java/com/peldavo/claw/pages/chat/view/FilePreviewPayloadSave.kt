/*
 * Flattens a FilePreviewPayload into a twelve-element list for state saving, in the exact slot
 * order that FilePreviewPayloadRestore reads back.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.saveable.SaverScope

internal object FilePreviewPayloadSave :
    (SaverScope, FilePreviewPayload) -> List<Any> {
    override fun invoke(
        saverScope: SaverScope,
        payload: FilePreviewPayload,
    ): List<Any> {
        // A null team context is written as four empty strings plus -1, which is the combination
        // the restore step maps back to null. Reordering these entries breaks restore.
        return listOf(
            payload.fileMeta.fileName,
            payload.fileMeta.fileSize,
            payload.fileMeta.fileUrl,
            payload.fileMeta.mimeType,
            payload.resolvedUri,
            payload.mimeType,
            payload.category.name,
            payload.teamArtifactsContext?.conversationId.orEmpty(),
            payload.teamArtifactsContext?.conversationType.orEmpty(),
            payload.teamArtifactsContext?.conversationTitle.orEmpty(),
            payload.teamArtifactsContext?.rawConversationId.orEmpty(),
            payload.teamArtifactsContext?.artifactsCount ?: -1,
        )
    }
}
