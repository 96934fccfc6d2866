/*
 * Holds one chat message as an immutable value and derives display strings from it. summaryText
 * gives a one-line summary: a localized placeholder when the message is retracted or is a media
 * type, and otherwise its text content. previewUri and playableUri each pick the first non-blank
 * URI from the attached media.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n

data class Message(
    val id: String,
    val conversationId: String,
    val content: String = "",
    val sender: MessageSenderType,
    val timestamp: Long,
    val status: MessageStatus,
    val type: MessageType = MessageType.TEXT,
    val media: MediaAttachment? = null,
    val senderUserId: String = "",
    val senderDisplayName: String = "",
    val senderAvatar: String = "",
    val quotedMessageId: String? = null,
    val quotedMessage: Message? = null,
    val isRetracted: Boolean = false,
    val transferProgress: Int? = null,
    val fileMeta: FileMeta? = null,
    val voiceMeta: VoiceMeta? = null,
    val systemEventType: SystemEventType? = null,
    val hasMentionMe: Boolean = false,
) {
    val summaryText: String
        get() = when {
            isRetracted -> L10n.text(
                R.string.pages_chat_summary_retracted,
            )

            else -> when (type) {
                // The extractors are tried in order and the first non-null result wins, with the
                // raw content as the fallback.
                MessageType.TEXT -> extractArtifactShareDisplayText(content)
                    ?: extractGroupInviteCardDisplayText(content)
                    ?: content
                MessageType.IMAGE -> L10n.text(R.string.pages_chat_summary_image)
                MessageType.VIDEO -> L10n.text(R.string.pages_chat_summary_video)
                MessageType.FILE -> L10n.text(R.string.pages_chat_summary_file)
                MessageType.VOICE -> L10n.text(R.string.pages_chat_summary_voice)
                MessageType.SYSTEM -> content
            }
        }

    /**
     * The local file is preferred, then the thumbnail, then the remote URL. Blank strings are
     * skipped, so missing media or all-blank URIs yield null.
     */
    val previewUri: String?
        get() = media?.localUri?.takeIf(String::isNotBlank)
            ?: media?.thumbnailUrl?.takeIf(String::isNotBlank)
            ?: media?.url?.takeIf(String::isNotBlank)

    /**
     * Uses the same order as previewUri but skips the thumbnail.
     */
    val playableUri: String?
        get() = media?.localUri?.takeIf(String::isNotBlank)
            ?: media?.url?.takeIf(String::isNotBlank)
}
