package com.peldavo.claw.pages.compliance.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ComplaintChatDataItem
import com.peldavo.claw.common.network.api.ComplaintMsgBodyItem
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.ConversationType

private fun List<Message>.toEvidenceItems(
    conversationType: ConversationType
): List<ReportChatEvidenceItem> {
    // Reversing before take(80) keeps the last 80 list entries, and distinctBy keeps the first
    // copy of an id after reversal. Filtering runs first, so retracted and system messages never
    // use up those slots.
    return asReversed()
        .filterNot { it.isRetracted || it.type == MessageType.SYSTEM }
        .map { message ->
            ReportChatEvidenceItem(
                id = message.id,
                preview = message.summaryText.trim().ifBlank {
                    // A blank summary falls back to the generic localized text, and newlines
                    // become spaces so the preview stays on one line.
                    L10n.text(R.string.pages_chat_summary_text)
                }.replace("\n", " "),
                timestamp = message.timestamp,
                chatData = message.toComplaintChatData(conversationType)
            )
        }
        .distinctBy { it.id }
        .take(80)
}

private fun Message.toComplaintChatData(conversationType: ConversationType): ComplaintChatDataItem {
    val body = when (type) {
        MessageType.TEXT -> mapOf("Text" to content)
        MessageType.IMAGE -> {
            // The remote URL is preferred, then the local URI, then an empty string.
            val remoteUrl = media?.url ?: media?.localUri.orEmpty()
            mapOf(
                "URL" to remoteUrl,
                "Url" to remoteUrl,
                "FileName" to (media?.fileName ?: ""),
                "FileSize" to (media?.sizeBytes ?: 0L)
            )
        }
        MessageType.VIDEO -> {
            val remoteUrl = media?.url ?: media?.localUri.orEmpty()
            mapOf(
                "VideoUrl" to remoteUrl,
                "URL" to remoteUrl,
                "FileName" to (media?.fileName ?: ""),
                "FileSize" to (media?.sizeBytes ?: 0L),
                "Duration" to (media?.durationSec ?: 0L)
            )
        }
        // Without file metadata, the message content stands in as the file name.
        MessageType.FILE -> mapOf(
            "Url" to (fileMeta?.fileUrl ?: ""),
            "FileName" to (fileMeta?.fileName ?: content),
            "FileSize" to (fileMeta?.fileSize ?: 0L)
        )
        MessageType.VOICE -> mapOf(
            "Url" to (voiceMeta?.url ?: ""),
            "Duration" to (voiceMeta?.durationMs ?: 0L)
        )
        MessageType.SYSTEM -> mapOf("Text" to content)
    }

    return ComplaintChatDataItem(
        from = complaintFromAccount(conversationType),
        fromContent = senderDisplayName,
        timestamp = complaintTimestampSeconds(),
        msgBody = listOf(
            ComplaintMsgBodyItem(
                msgType = complaintMsgType(),
                data = body
            )
        )
    )
}

private fun Message.complaintFromAccount(conversationType: ConversationType): String {
    val authUserId = AuthState.userId().trim()
    val rawSenderId = senderUserId.trim()
    val account = when (sender) {
        MessageSenderType.USER -> authUserId
        MessageSenderType.CLAW -> rawSenderId
    }.trim()

    // A blank account is returned as an empty string with no prefix.
    if (account.isBlank()) return ""
    val normalized = account.lowercase()
    // The prefix check ignores case. Ids that already carry a prefix are returned in their
    // original case and are never prefixed twice.
    if (
        normalized.startsWith("user_") ||
        normalized.startsWith("lobster_") ||
        normalized.startsWith("bot_")
    ) {
        return account
    }

    return when (sender) {
        MessageSenderType.USER -> "user_$account"
        // CLAW senders get a prefix only in LOBSTER conversations. Otherwise their raw id is used.
        MessageSenderType.CLAW -> if (
            conversationType == ConversationType.LOBSTER
        ) {
            "lobster_$account"
        } else {
            account
        }
    }
}

private fun Message.complaintTimestampSeconds(): Long {
    // Values above 10_000_000_000 are treated as milliseconds, so 1_700_000_000_000 becomes
    // 1_700_000_000. Smaller values pass through unchanged.
    return if (timestamp > 10_000_000_000L) {
        timestamp / 1000
    } else {
        timestamp
    }
}

private fun Message.complaintMsgType(): String {
    return when (type) {
        MessageType.TEXT -> "TIMTextElem"
        MessageType.IMAGE -> "TIMImageElem"
        MessageType.VIDEO -> "TIMVideoFileElem"
        MessageType.FILE -> "TIMFileElem"
        MessageType.VOICE -> "TIMSoundElem"
        MessageType.SYSTEM -> "TIMCustomElem"
    }
}
