/*
 * Rebuilds a FilePreviewPayload from the twelve-slot list written by FilePreviewPayloadSave,
 * reading each field at its fixed position. A missing or mistyped slot falls back to a default
 * instead of throwing: an empty string, a zero file size, the REGULAR category or a count of -1.
 * These defaults also decide whether a team context is recreated.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.FileMeta

internal object FilePreviewPayloadRestore :
    (List<Any>) -> FilePreviewPayload {
    override fun invoke(values: List<Any>): FilePreviewPayload {
        // A stored name that matches no enum constant, or a missing slot, yields REGULAR.
        val category = FilePreviewCategory.values().firstOrNull {
            it.name == values.getOrNull(6)
        } ?: FilePreviewCategory.REGULAR
        // A string such as "abc" or an absent slot gives -1, and a Long outside the Int range
        // wraps as toInt does.
        val artifactsCount = values.getOrNull(11)?.toIntSafe() ?: -1
        // No team context was saved when every field is empty and the count is negative
        val teamArtifactsContext = if (
            values.stringAt(7).isBlank() &&
            values.stringAt(8).isBlank() &&
            values.stringAt(9).isBlank() &&
            values.stringAt(10).isBlank() &&
            artifactsCount < 0
        ) {
            null
        } else {
            // Any non-blank field, or a count of zero or more, keeps the context, and a count of
            // -1 stored alongside a title becomes 0.
            FilePreviewTeamArtifactsContext(
                conversationId = values.stringAt(7),
                conversationType = values.stringAt(8),
                conversationTitle = values.stringAt(9),
                rawConversationId = values.stringAt(10),
                artifactsCount = artifactsCount.coerceAtLeast(0),
            )
        }
        return FilePreviewPayload(
            fileMeta = FileMeta(
                fileName = values.stringAt(0),
                fileSize = values.getOrNull(1)?.toLongSafe() ?: 0L,
                fileUrl = values.stringAt(2),
                mimeType = values.stringAt(3),
            ),
            resolvedUri = values.stringAt(4),
            mimeType = values.stringAt(5),
            category = category,
            teamArtifactsContext = teamArtifactsContext,
        )
    }

    private fun List<Any>.stringAt(index: Int): String =
        getOrNull(index) as? String ?: ""

    private fun Any.toLongSafe(): Long = when (this) {
        is Long -> this
        is Int -> toLong()
        is String -> toLongOrNull() ?: 0L
        else -> 0L
    }

    private fun Any.toIntSafe(): Int = when (this) {
        is Int -> this
        is Long -> toInt()
        is String -> toIntOrNull() ?: -1
        else -> -1
    }
}
