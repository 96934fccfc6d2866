/*
 * Holds the Compose state for a report screen: it loads a conversation's messages as evidence
 * candidates, tracks which ones the user selects, and submits a complaint with those messages
 * attached. submit reads selections only through chatEvidenceCandidates, so selected ids that are
 * not among the loaded candidates are dropped from both the description preview and the chat data.
 * Each Message becomes a ReportChatEvidenceItem whose chatData is built by the private extensions
 * at the end. Those extensions map the message type to a body map and a type tag, resolve a sender
 * account and convert the timestamp to seconds. Every state field is written only in this class
 * and exposed read-only.
 */
package com.peldavo.claw.pages.compliance.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ComplaintChatDataItem
import com.peldavo.claw.common.network.api.ComplaintSubmitResult
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.compliance.api.ComplianceApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.common.network.api.ComplaintMsgBodyItem
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType

class ReportEvidenceViewModel(
    private val api: ComplianceApi = ComplianceApi()
) : BaseViewModel() {
    /**
     * Set once submit passes its checks and cleared in both onSuccess and onError.
     */
    var submitting by mutableStateOf(false)
        private set
    /**
     * Set on success and left true until consumeSubmitSuccess clears it, so each success can be
     * observed once.
     */
    var submitSuccess by mutableStateOf(false)
        private set
    var submitMessage by mutableStateOf("")
        private set
    var chatEvidenceCandidates by mutableStateOf<List<ReportChatEvidenceItem>>(emptyList())
        private set
    /**
     * Ids are stored trimmed, and they may include ids missing from chatEvidenceCandidates, which
     * selectedChatData and buildSubmitDescription then ignore.
     */
    var selectedChatEvidenceIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var loadingChatEvidence by mutableStateOf(false)
        private set

    fun loadChatEvidence(
        conversationId: String,
        conversationType: ConversationType
    ) {
        val normalizedConversationId = conversationId.trim()
        // A blank id clears both the candidates and the selection and makes no request;
        // loadingChatEvidence is left unchanged.
        if (normalizedConversationId.isBlank()) {
            chatEvidenceCandidates = emptyList()
            selectedChatEvidenceIds = emptySet()
            return
        }
        loadingChatEvidence = true
        // On success the selection is pruned to ids still present, e.g. selected {a, b} with new
        // items {b, c} leaves {b}. On error the previous candidates stay.
        launch(
            false,
            block = {
                val messages = api.getMessages(
                    conversationId = normalizedConversationId,
                    conversationType = conversationType
                )
                messages.toEvidenceItems(conversationType)
            },
            onSuccess = { items ->
                chatEvidenceCandidates = items
                val validIds = items.map { it.id }.toSet()
                selectedChatEvidenceIds = selectedChatEvidenceIds.filter { it in validIds }.toSet()
                loadingChatEvidence = false
            },
            onError = {
                loadingChatEvidence = false
            }
        )
    }

    fun toggleChatEvidence(messageId: String) {
        val normalized = messageId.trim()
        if (normalized.isBlank()) return
        selectedChatEvidenceIds = if (normalized in selectedChatEvidenceIds) {
            selectedChatEvidenceIds - normalized
        } else {
            selectedChatEvidenceIds + normalized
        }
    }

    /**
     * Replaces the whole selection rather than merging with it, and does not check the ids against
     * the candidates.
     */
    fun applySelectedChatEvidence(messageIds: Set<String>) {
        selectedChatEvidenceIds = messageIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    fun submit(
        conversationId: String,
        conversationType: ConversationType,
        reason: String,
        description: String,
        imageUris: List<String>
    ) {
        // Without a session the call returns silently with no error, while an empty selection
        // emits a localized error.
        if (!AuthState.hasSession()) return
        if (selectedChatEvidenceIds.isEmpty()) {
            emitError(L10n.text(R.string.pages_report_evidence_chat_required_error))
            return
        }

        submitting = true
        // Only the first parsed reason is sent as the reason; with two or more, all of them are
        // joined into a summary for the description. E.g. "spam, abuse" gives reason "spam" and
        // summary "spam、abuse", and an empty or delimiter-only input falls back to the localized
        // other reason.
        val reasonOptions = parseReasons(reason)
        val normalizedReason = reasonOptions.firstOrNull()
            .orEmpty()
            .ifBlank { L10n.text(R.string.pages_report_reason_other) }
        val normalizedDescription = buildSubmitDescription(
            description = description,
            reasonSummary = if (reasonOptions.size > 1) reasonOptions.joinToString("、") else ""
        )
        // selectedChatData sends every selected candidate, not just the eight previewed in the
        // description.
        launch(
            block = {
                val result = api.submitComplaint(
                    userId = AuthState.userId(),
                    conversationId = conversationId,
                    conversationType = conversationType,
                    reason = normalizedReason,
                    description = normalizedDescription,
                    imageUris = imageUris,
                    chatData = selectedChatData()
                )
                result
            },
            onSuccess = { result ->
                submitMessage = result.successMessage.ifBlank {
                    // A blank server message falls back to the localized success text.
                    L10n.text(R.string.pages_report_evidence_submit_success)
                }
                submitSuccess = true
                submitting = false
            },
            onError = {
                submitting = false
            }
        )
    }

    fun consumeSubmitSuccess() {
        submitSuccess = false
    }

    private fun buildSubmitDescription(
        description: String,
        reasonSummary: String
    ): String {
        val text = description.trim()
        // Items keep candidate order, not selection order, and the preview lists at most eight of
        // them, numbered from 1.
        val selectedItems = chatEvidenceCandidates.filter { it.id in selectedChatEvidenceIds }
        val evidencePreview = selectedItems
            .take(8)
            .mapIndexed { index, item -> "${index + 1}. ${item.preview}" }

        val chatSection = buildString {
            append(L10n.text(R.string.pages_report_evidence_chat_prefix))
            evidencePreview.forEach { line ->
                append('\n')
                append(line)
            }
        }
        val reasonLine = reasonSummary.trim().takeIf { it.isNotBlank() }?.let {
            "${L10n.text(R.string.pages_report_evidence_reason_label)}：$it"
        }
        // The chat section is only included when there is at least one evidence line
        return listOf(reasonLine, text, chatSection.takeIf { evidencePreview.isNotEmpty() })
            .filter { !it.isNullOrBlank() }
            .joinToString("\n\n")
    }

    /**
     * Splits on ASCII and full-width commas and semicolons and on the enumeration comma, then
     * trims, drops blanks and keeps the first of any duplicates, e.g. "a，b;a" gives [a, b].
     */
    private fun parseReasons(raw: String): List<String> {
        return raw
            .split('、', '，', ',', ';', '；')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun selectedChatData(): List<ComplaintChatDataItem> {
        return chatEvidenceCandidates
            .filter { it.id in selectedChatEvidenceIds }
            .map { it.chatData }
    }
}

/**
 * Reverses the list, drops retracted and system messages, keeps the first occurrence of each id
 * and caps the result at 80 items. Previews are trimmed summaries with newlines replaced by
 * spaces, falling back to a localized label when blank.
 */
private fun List<Message>.toEvidenceItems(
    conversationType: ConversationType
): List<ReportChatEvidenceItem> {
    return asReversed()
        .filterNot { it.isRetracted || it.type == MessageType.SYSTEM }
        .map { message ->
            ReportChatEvidenceItem(
                id = message.id,
                preview = message.summaryText.trim().ifBlank {
                    L10n.text(R.string.pages_chat_summary_text)
                }.replace("\n", " "),
                timestamp = message.timestamp,
                chatData = message.toComplaintChatData(conversationType)
            )
        }
        .distinctBy { it.id }
        .take(80)
}

/**
 * Builds a single-element msgBody whose map keys depend on the type. Media URLs prefer the remote
 * url, fall back to the local uri and then to an empty string, and missing sizes or durations
 * become 0. Image and video repeat the URL under more than one key.
 */
private fun Message.toComplaintChatData(conversationType: ConversationType): ComplaintChatDataItem {
    val body = when (type) {
        MessageType.TEXT -> mapOf("Text" to content)
        MessageType.IMAGE -> {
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
        fromAccount = complaintFromAccount(conversationType),
        nickname = senderDisplayName,
        msgTimeStamp = complaintTimestampSeconds(),
        msgBody = listOf(
            ComplaintMsgBodyItem(
                msgType = complaintMsgType(),
                msgContent = body
            )
        )
    )
}

/**
 * USER messages use the signed-in user's id, not senderUserId. An account already starting with
 * user_, lobster_ or bot_ in any letter case is returned as is. Otherwise USER gets a user_
 * prefix, and CLAW gets lobster_ only in LOBSTER conversations. E.g. CLAW sender "abc" in a
 * LOBSTER conversation gives "lobster_abc", "Bot_x" stays "Bot_x", and a blank account gives an
 * empty string.
 */
private fun Message.complaintFromAccount(conversationType: ConversationType): String {
    val authUserId = AuthState.userId().trim()
    val rawSenderId = senderUserId.trim()
    val account = when (sender) {
        MessageSenderType.USER -> authUserId
        MessageSenderType.CLAW -> rawSenderId
    }.trim()

    if (account.isBlank()) return ""
    val normalized = account.lowercase()
    if (
        normalized.startsWith("user_") ||
        normalized.startsWith("lobster_") ||
        normalized.startsWith("bot_")
    ) {
        return account
    }

    return when (sender) {
        MessageSenderType.USER -> "user_$account"
        MessageSenderType.CLAW -> if (
            conversationType == ConversationType.LOBSTER
        ) {
            "lobster_$account"
        } else {
            account
        }
    }
}

/**
 * Values above 10_000_000_000 are treated as milliseconds and divided by 1000, e.g. 20_000_000_000
 * becomes 20_000_000, while smaller values are returned unchanged as seconds.
 */
private fun Message.complaintTimestampSeconds(): Long {
    return if (timestamp > 10_000_000_000L) {
        timestamp / 1000
    } else {
        timestamp
    }
}

/**
 * Maps each MessageType to the tag string sent as msgType, with one branch per type and no else
 * branch.
 */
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
