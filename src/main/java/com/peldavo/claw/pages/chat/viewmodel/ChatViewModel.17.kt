package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import java.util.UUID

class ChatViewModel : BaseViewModel() {
    private val api: ChatApi = ChatApi()
    private val tag = "ChatViewModel"

    private val voiceSendTimeoutMs = 15_000L

    /** 文件发送需覆盖较慢链路，避免过短导致误报 failed。 */
    private val fileSendTimeoutMs = 60_000L

    fun retractMessage(messageId: String) {
        if (!AuthState.hasSession()) return
        val message = state.messages.firstOrNull { it.id == messageId } ?: return
        val nowTimestamp = System.currentTimeMillis()
        // Measured from the message's own timestamp, so the 24-hour and 5-minute windows below
        // both depend on the sender's clock at creation.
        val messageAgeMs = nowTimestamp - message.timestamp
        // Retraction is only allowed within 24 hours of sending.
        if (messageAgeMs > 86_400_000L) {
            emitError(L10n.text(R.string.pages_chat_retract_time_expired))
            return
        }

        launch(
            showLoading = false,
            block = {
                api.retractMessage(AuthState.userId(), messageId, state.conversationId)
            },
            onSuccess = {
                val updated = state.messages.map {
                    // Any message quoting the retracted one has its embedded quote emptied and
                    // flagged, so the quoted text stops showing in the reply.
                    val quotedCopy = it.quotedMessage
                    when {
                        it.id == messageId -> it.copy(retracted = true)
                        it.quotedMessageId == messageId && quotedCopy != null -> {
                            val quotedRetracted = quotedCopy.copy(content = "", retracted = true)
                            it.copy(quotedMessage = quotedRetracted)
                        }
                        else -> it
                    }
                }
                setState(state.copy(messages = updated))
                persistHistoryCache(updated)
                updated
                    .maxByOrNull { it.timestamp }
                    ?.let { ConversationUiSync.publishMessage(state.conversationId, state.conversationType, it) }
                // Text retracted within 5 minutes can be re-edited for the next 5 minutes.
                if (message.type == MessageType.TEXT && messageAgeMs <= 300_000L) {
                    // The re-edit window starts when the server confirms the retraction, not at
                    // send time. A text retracted 4 minutes after sending stays restorable for 5
                    // more minutes.
                    val expireAt = System.currentTimeMillis() + 300_000L
                    reEditText = message.content
                    reEditExpireAt = expireAt
                    reEditSourceMessageId = messageId
                    scheduleReEditExpiry(expireAt)
                }
            },
        )
    }

    fun consumeReEditText() {
        val restored = reEditText ?: return
        // An expiry of 0 skips the time check, so the stored text is restored whenever it exists.
        if (reEditExpireAt > 0L && System.currentTimeMillis() > reEditExpireAt) {
            clearReEditState()
            return
        }
        setState(state.copy(reEditText = restored))
        // This is one-shot: the stored text is cleared after it is restored once.
        clearReEditState()
    }

    fun sendFile(fileMeta: FileMeta) {
        if (!AuthState.hasSession()) return
        executeSendWhenAllowed {
            // The UUID without dashes is 32 hex chars, and 16 are kept, e.g. "local_file_"
            // followed by 16 hex chars. This id only marks the message until the server replies.
            val localId = "local_file_${UUID.randomUUID().toString().replace("-", "").take(16)}"
            val message = Message(
                id = localId,
                conversationId = state.conversationId,
                sender = MessageSenderType.USER,
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.SENDING,
                type = MessageType.FILE,
                fileMeta = fileMeta,
            )
            appendOrReplace(message)
            publishLatestMessageSummary(message)
            appendMainAgentStatusReplyIfNeeded()
            // The timeout is armed before the network check, so a message that never gets a reply
            // still leaves SENDING.
            scheduleSendStatusTimeout(localId, timeoutMs = fileSendTimeoutMs)
            // With no connection the message is marked FAILED at once and no request is made.
            if (!hasNetworkConnection()) {
                updateStatus(localId, MessageStatus.FAILED)
                return@executeSendWhenAllowed
            }
            launch(
                showLoading = false,
                block = { sendFileRequest(fileMeta) },
                onSuccess = { onSendFileSuccess(localId) },
                onError = {
                    onSendFileFailure(localId)
                    false
                },
            )
        }
    }

    fun sendVoice(voiceMeta: VoiceMeta) {
        if (!AuthState.hasSession()) return
        executeSendWhenAllowed {
            val localId = "local_voice_${UUID.randomUUID().toString().replace("-", "").take(16)}"
            val message = Message(
                id = localId,
                conversationId = state.conversationId,
                sender = MessageSenderType.USER,
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.SENDING,
                type = MessageType.VOICE,
                voiceMeta = voiceMeta,
            )
            appendOrReplace(message)
            publishLatestMessageSummary(message)
            appendMainAgentStatusReplyIfNeeded()
            // Voice uses a 15 s timeout, against 60 s for files.
            scheduleSendStatusTimeout(localId, timeoutMs = voiceSendTimeoutMs)
            if (!hasNetworkConnection()) {
                updateStatus(localId, MessageStatus.FAILED)
                return@executeSendWhenAllowed
            }
            launch(
                showLoading = false,
                block = { sendVoiceRequest(voiceMeta) },
                onSuccess = { onSendVoiceSuccess(localId) },
                onError = {
                    onSendVoiceFailure(localId)
                    false
                },
            )
        }
    }

    suspend fun transcribeVoiceText(voiceMeta: VoiceMeta): String {
        if (!AuthState.hasSession()) return ""
        val userId = AuthState.userId()
        val messageId = voiceMeta.messageId.trim()
        // A linked set keeps the order local file, given URL, then resolved URL. A candidate equal
        // to one already added is tried only once.
        val voiceMetaCandidates = linkedSetOf<VoiceMeta>()
        val localUri = voiceMeta.localUri?.trim().orEmpty()
        if (localUri.isNotBlank()) {
            voiceMetaCandidates += voiceMeta.copy(localUri = localUri)
        }
        val rawUrl = voiceMeta.url.trim()
        if (isRemoteHttpUrl(rawUrl)) {
            voiceMetaCandidates += voiceMeta.copy(url = rawUrl)
        }
        if (messageId.isNotBlank()) {
            // If resolution throws, it counts as no resolved URL and the other sources are still
            // tried.
            val resolvedRemote = runCatching { IMClient.resolveVoiceMessageUrl(messageId) }
                .getOrNull()
                .orEmpty()
                .trim()
            if (isRemoteHttpUrl(resolvedRemote)) {
                voiceMetaCandidates += voiceMeta.copy(url = resolvedRemote)
            }
        }
        if (voiceMetaCandidates.isEmpty()) {
            // Paths are cut to 96 chars to keep the log line bounded.
            Logger.e(
                tag,
                "transcribeVoiceText skipped: no available voice source, messageId=$messageId, localUri=${voiceMeta.localUri?.take(96)}, rawUrl=${voiceMeta.url.take(96)}",
            )
            return ""
        }
        // Try each source in order until one yields a non-blank transcript.
        for (candidate in voiceMetaCandidates) {
            val text = requestVoiceTranscribe(userId, candidate)
            if (text.isNotBlank()) return text
        }
        return ""
    }

    suspend fun synthesizeTextToVoice(text: String): VoiceMeta? {
        if (!AuthState.hasSession()) return null
        val sourceText = text.trim()
        if (sourceText.isBlank()) return null
        val userId = AuthState.userId()
        // A synthesis failure returns null instead of throwing. Only the text length is logged,
        // never the text.
        return runCatching {
            api.synthesizeTextMessage(userId, sourceText)
        }.getOrElse {
            Logger.e(
                tag,
                "text tts failed: length=${sourceText.length}, conversationId=${state.conversationId}",
                it,
            )
            null
        }
    }

    private companion object
}
