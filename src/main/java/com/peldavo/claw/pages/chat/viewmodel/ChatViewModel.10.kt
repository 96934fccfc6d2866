package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel : BaseViewModel() {

    private val api = ChatApi()
    private val failedMediaDrafts = mutableMapOf<String, LocalMediaDraft>()
    private val failedTextDrafts = mutableMapOf<String, String>()
    private val mediaProgressJobs = mutableMapOf<String, Job>()
    /**
     * 600_000 ms is ten minutes before an unconfirmed media send is treated as timed out.
     */
    private val mediaSendTimeoutMs = 600_000L
    private var fullHistoryAppliedToken = 0L
    private var historyLoadToken = 0L

    private fun sendMediaInternal(draft: LocalMediaDraft) {
        // A retry reuses the same clientMessageId, so any progress job left from the earlier
        // attempt is stopped before a new one starts.
        mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
        val pending = Message(
            id = draft.clientMessageId,
            conversationId = state.conversationId,
            sender = MessageSenderType.USER,
            createdAtMs = System.currentTimeMillis(),
            status = MessageStatus.SENDING,
            bodyType = draft.type,
            media = MediaAttachment(
                url = "",
                localUri = draft.localUri,
                previewUrl = draft.localUri,
                downloadUrl = draft.localUri,
                mimeType = draft.mimeType,
                fileName = draft.fileName,
                width = draft.width,
                height = draft.height,
                sizeBytes = draft.sizeBytes,
                durationSeconds = draft.durationSec
            ),
            uploadProgress = 0
        )
        appendOrReplace(pending)
        publishLatestMessageSummary(pending)
        appendMainAgentStatusReplyIfNeeded()
        startMediaProgress(draft)
        scheduleSendStatusTimeout(draft.clientMessageId, mediaSendTimeoutMs)
        // The pending bubble is added before the connectivity check, so an offline send still
        // shows up and fails immediately instead of vanishing.
        if (!hasNetworkConnection()) {
            mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
            updateStatus(draft.clientMessageId, MessageStatus.FAILED)
            return
        }
        launch(
            false,
            { api.sendMedia(state.conversationId, AuthState.userId(), draft, state.conversationType) },
            onSuccess = { sent ->
                mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
                cancelSendStatusTimeout(draft.clientMessageId)
                failedMediaDrafts.remove(draft.clientMessageId)
                replacePendingMessage(draft.clientMessageId, sent.copy(
                    status = MessageStatus.SENT,
                    media = sent.media?.copy(localUri = sent.media.localUri ?: draft.localUri),
                    uploadProgress = null
                ), keepPendingTimestamp = true)
                publishLatestMessageSummary(sent.copy(
                    status = MessageStatus.SENT,
                    media = sent.media?.copy(localUri = sent.media.localUri ?: draft.localUri),
                    uploadProgress = null
                ))
            },
            onError = {
                mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
                cancelSendStatusTimeout(draft.clientMessageId)
                updateStatus(draft.clientMessageId, MessageStatus.FAILED)
            }
        )
    }

    fun sendMessage(atUserIds: List<String> = emptyList()) {
        val content = state.inputText.trim()
        if (content.isBlank()) return
        // The quote is captured before the async gate, so a quote changed while waiting does not
        // alter this message.
        val quoteSnapshot = quotedMessage
        executeSendWhenAllowedAsync {
            setState(state.copy(inputText = ""))
            // Ids look like "local_text_" followed by the first 16 hex characters of a UUID with
            // its dashes removed.
            val messageId = "local_text_" + UUID.randomUUID().toString().replace("-", "").take(16)
            val wireContent = resolveOutgoingTextContent(content)
            // The wire content is stored before sending so a failed message can be resent with the
            // same text.
            failedTextDrafts[messageId] = wireContent
            sendTextMessageInternal(
                messageId = messageId,
                content = wireContent,
                atUserIds = atUserIds,
                quoted = quoteSnapshot
            )
            setQuotedMessage(null)
        }
    }

    fun reloadConversationHistory() {
        val id = state.conversationId.trim()
        if (id.isBlank()) return
        loadHistory(id, state.conversationType)
    }

    private fun loadHistory(conversationId: String, conversationType: ConversationType) {
        val requestToken = historyLoadToken + 1
        historyLoadToken = requestToken
        // Cleared on every load so a full-history mark left by an earlier request cannot suppress
        // this request's error handling.
        fullHistoryAppliedToken = 0L
        val clearCutoff = resolveConversationClearCutoff(conversationId, conversationType)
        fun applyPreloadedHistory(messages: List<Message>, markHistoryLoaded: Boolean) {
            applyHistoryMessagesWithPrehydratedFileSizes(
                requestToken = requestToken,
                conversationId = conversationId,
                conversationType = conversationType,
                messages = messages,
                markHistoryLoaded = markHistoryLoaded
            )
        }
        // A quick snapshot is shown first; the full history then replaces it.
        launch(
            false,
            { api.quickHistory(conversationId, conversationType) },
            onSuccess = { messages ->
                applyPreloadedHistory(messages, markHistoryLoaded = false)
            }
        )
        // The error path acts only while this is still the newest load and no full history has
        // been applied for it. A failure that arrives after a newer reload, or after the full list
        // is shown, leaves the screen alone.
        launch(
            false,
            { api.history(conversationId, conversationType) },
            onSuccess = { messages ->
                applyPreloadedHistory(messages, markHistoryLoaded = true)
            },
            onError = { err ->
                if (historyLoadToken != requestToken || fullHistoryAppliedToken != 0L) return@launch
                setMessages(emptyList(), autoScroll = true)
                setState(state.copy(historyError = err.message ?: "历史消息加载失败", isLoadingHistory = false))
            }
        )
    }

    private fun applyHistoryMessagesWithPrehydratedFileSizes(
        requestToken: Long,
        conversationId: String,
        conversationType: ConversationType,
        messages: List<Message>,
        markHistoryLoaded: Boolean = false,
        sendPendingPromptAfter: Boolean = false
    ) {
        // The context is read here, on the calling thread, before work moves to IO.
        val conversationContext = currentFileSizeHydrationContext()
        // File sizes are filled in on IO, and the result is applied on Main along with the token
        // of the load that started it.
        viewModelScope.launch(Dispatchers.IO) {
            val hydrated = hydrateMissingFileSizesBeforeDisplay(messages, conversationContext)
            withContext(Dispatchers.Main) {
                applyHistoryMessagesOnMain(
                    requestToken = requestToken,
                    conversationId = conversationId,
                    conversationType = conversationType,
                    markHistoryLoaded = markHistoryLoaded,
                    messages = hydrated,
                    sendPendingPromptAfter = sendPendingPromptAfter
                )
            }
        }
    }

    private fun mergeLocalOutgoingMessages(refreshed: List<Message>, current: List<Message>): List<Message> {
        val baseMerged = mergeByMessageIdentity(refreshed)
        val refreshedIds = baseMerged.mapTo(hashSetOf()) { it.id }
        // User messages still SENDING or FAILED exist only locally until the server echoes them.
        // Without this step a history refresh would drop them, along with any chance to retry.
        val localOutgoing = current.filter { message ->
            message.sender == MessageSenderType.USER &&
                (message.status == MessageStatus.SENDING || message.status == MessageStatus.FAILED) &&
                message.id !in refreshedIds
        }
        if (localOutgoing.isEmpty()) return baseMerged
        return mergeByMessageIdentity(baseMerged + localOutgoing)
    }

}
