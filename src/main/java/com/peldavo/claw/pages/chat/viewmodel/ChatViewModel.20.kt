package com.peldavo.claw.pages.chat.viewmodel

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.parseWorkProgressMarkerPayload
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file shows part 19 of 27 of the ChatViewModel class. This part covers message sending,
// send-status timeouts, pending message replacement, media upload progress, lobster work
// progress markers and merging of message lists. The members below are declared in other parts
// of the class and are only used here:
//   fun setState(state: ChatState)
//   fun getState(): ChatState
//   fun getGroupMembers(): List<GroupMember>
//   fun setLobsterWorkProgressEntries(list: List<String>)
//   fun getLobsterWorkProgressEntries(): List<String>
//   fun setLobsterWorkInProgress(z: Boolean)
//   fun setLobsterWorkArtifactRefreshNonce(l: Long)
//   fun getLobsterWorkArtifactRefreshNonce(): Long
//   fun isLobsterPeerConversation(conversationId: String, rawConversationId: String): Boolean
//   fun appendOrReplace(message: Message)
//   fun appendMainAgentStatusReplyIfNeeded(): Boolean
//   fun ensureReplyThreadLoaded(targetMessageId: String, forceRefresh: Boolean)
//   fun enrichMessageWithSenderSnapshot(message: Message, previous: Message?, memberPool: List<GroupMember>): Message
//   fun mergeByMessageIdentity(messages: List<Message>): List<Message>
//   fun persistHistoryCache(messages: List<Message>)
class ChatViewModel : BaseViewModel() {

    private companion object

    private val failedTextDrafts = mutableMapOf<String, String>()
    private val lobsterWorkProgressMessageIds = linkedSetOf<String>()

    private var lobsterWorkArtifactPendingRefresh: Boolean = false
    private val textSendTimeoutMs: Long
    private val sendStateTimeoutJobs = mutableMapOf<String, Job>()
    private val mediaProgressJobs = mutableMapOf<String, Job>()

    private var rawConversationId: String = ""

    private fun sendTextMessageInternal(
        localMessageId: String,
        text: String,
        atUserIds: List<String>,
        quotedMessage: Message?
    ) {
        val pending = Message(
            id = localMessageId,
            conversationId = state.conversationId,
            content = text,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENDING,
            type = MessageType.TEXT,
            quotedMessageId = quotedMessage?.id,
            quotedMessage = quotedMessage
        )
        // The pending bubble is shown at once with SENDING status. The send result later replaces
        // it by localMessageId.
        appendOrReplace(pending)
        publishLatestMessageSummary(pending)
        appendMainAgentStatusReplyIfNeeded()
        // The timeout is scheduled before the network check. The offline path still clears it,
        // because updateStatus cancels the timeout for any status other than SENDING.
        scheduleSendStatusTimeout(localMessageId, textSendTimeoutMs)
        if (!hasNetworkConnection()) {
            updateStatus(localMessageId, MessageStatus.FAILED)
            return
        }

        launch(
            false,
            { sendTextMessageWork(quotedMessage, text, atUserIds) },
            { sent: Message ->
                cancelSendStatusTimeout(localMessageId)
                failedTextDrafts.remove(localMessageId)
                val sanitizedSent = sanitizeMessageForState(sent)
                val sentMessage = sanitizedSent.copy(
                    status = MessageStatus.SENT,
                    quotedMessageId = sent.quotedMessageId ?: quotedMessage?.id,
                    quotedMessage = sent.quotedMessage ?: quotedMessage
                )
                replacePendingMessage(localMessageId, sentMessage)
                // The reply thread is force-refreshed only when a quote target id is non-blank.
                val replyTargetId = sentMessage.quotedMessageId ?: quotedMessage?.id
                replyTargetId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { targetId ->
                        ensureReplyThreadLoaded(targetMessageId = targetId, forceRefresh = true)
                    }
                publishLatestMessageSummary(sentMessage)
            }
        ) {
            cancelSendStatusTimeout(localMessageId)
            updateStatus(localMessageId, MessageStatus.FAILED)
        }
    }

    private fun replacePendingMessage(localMessageId: String, sent: Message, keepPendingTimestamp: Boolean = false) {
        val pending = state.messages.firstOrNull { it.id == localMessageId }
        val normalizedSent = when {
            pending == null -> sent
            keepPendingTimestamp -> sent.copy(timestamp = pending.timestamp)
            // A sent copy is never placed earlier than its pending bubble, so the message does not
            // jump up the list when it is confirmed.
            sent.timestamp < pending.timestamp -> sent.copy(timestamp = pending.timestamp)
            else -> sent
        }
        val enrichedSent = enrichMessagesWithSenderSnapshots(listOf(normalizedSent)).firstOrNull() ?: normalizedSent
        // Both the local id and the server id are dropped before merging, so the list never ends
        // up holding the pending copy and the sent copy side by side.
        val mergedMessages = state.messages
            .filterNot { it.id == localMessageId }
            .filterNot { it.id == enrichedSent.id }
            .let { mergeByMessageIdentity(it + enrichedSent) }
        state = state.copy(messages = mergedMessages)
        persistHistoryCache(mergedMessages)
    }

    private fun publishLatestMessageSummary(message: Message) {
        ConversationUiSync.publishMessage(
            state.conversationId,
            state.conversationType,
            message
        )
    }

    /**
     * Work progress is tracked only in LOBSTER conversations that are peer conversations.
     */
    private fun isLobsterWorkProgressSupportedConversation(): Boolean {
        if (state.conversationType != ConversationType.LOBSTER) {
            return false
        }
        return isLobsterPeerConversation(
            conversationId = state.conversationId,
            rawConversationId = rawConversationId
        )
    }

    private fun consumeLobsterWorkProgressMarker(message: Message): Boolean {
        if (!isLobsterWorkProgressSupportedConversation()) {
            return false
        }
        if (message.type != MessageType.SYSTEM) {
            return false
        }
        val payload = parseWorkProgressMarkerPayload(message.content) ?: return false
        // A blank id falls back to a key built from the timestamp and a content hash, so markers
        // without ids can still be deduplicated.
        val markerId = message.id.trim().ifBlank {
            "work_${message.timestamp}_${payload.content.hashCode()}"
        }
        val content = payload.content.trim()
        // Each marker id adds its text only once, and the visible entries are capped at the latest
        // 32.
        if (content.isNotBlank() && lobsterWorkProgressMessageIds.add(markerId)) {
            lobsterWorkProgressEntries = (lobsterWorkProgressEntries + content).takeLast(32)
        }
        // A marker counts as consumed even when its text is blank.
        lobsterWorkInProgress = true
        if (payload.hasArtifact) {
            lobsterWorkArtifactPendingRefresh = true
            // Bumping the nonce tells observers that an artifact refresh is due.
            lobsterWorkArtifactRefreshNonce += 1
        }
        return true
    }

    private fun isLobsterWorkProgressMarkerMessage(message: Message): Boolean {
        return message.type == MessageType.SYSTEM &&
            parseWorkProgressMarkerPayload(message.content) != null
    }

    private fun resetLobsterWorkProgressState() {
        lobsterWorkProgressMessageIds.clear()
        lobsterWorkProgressEntries = emptyList()
        lobsterWorkInProgress = false
        lobsterWorkArtifactPendingRefresh = false
    }

    // Rebuilds the message with null fields replaced by safe defaults.
    private fun sanitizeMessageForState(message: Message): Message {
        // Defaults are sender CLAW, status SENT and type TEXT. A blank quotedMessageId becomes
        // null, and the quoted message is sanitized recursively.
        return Message(
            id = platformStringOrEmpty(message.id),
            conversationId = platformStringOrEmpty(message.conversationId),
            content = platformStringOrEmpty(message.content),
            sender = message.sender ?: MessageSenderType.CLAW,
            timestamp = message.timestamp,
            status = message.status ?: MessageStatus.SENT,
            type = message.type ?: MessageType.TEXT,
            media = message.media,
            senderUserId = platformStringOrEmpty(message.senderUserId),
            senderDisplayName = platformStringOrEmpty(message.senderDisplayName),
            senderAvatar = platformStringOrEmpty(message.senderAvatar),
            quotedMessageId = platformStringOrEmpty(message.quotedMessageId).takeIf { it.isNotBlank() },
            quotedMessage = message.quotedMessage?.let { sanitizeMessageForState(it) },
            isRetracted = message.isRetracted,
            transferProgress = message.transferProgress,
            fileMeta = message.fileMeta,
            voiceMeta = message.voiceMeta,
            systemEventType = message.systemEventType
        )
    }

    private fun platformStringOrEmpty(value: String?): String = value ?: ""

    private fun String.containsNoWhitespace(): Boolean = none { it.isWhitespace() }

    private fun updateStatus(messageId: String, status: MessageStatus) {
        if (status != MessageStatus.SENDING) {
            cancelSendStatusTimeout(messageId)
        }
        val mapped = state.messages.map {
            if (it.id == messageId) {
                it.copy(
                    status = status,
                    transferProgress = if (status == MessageStatus.SENDING) {
                        it.transferProgress
                    } else {
                        null
                    }
                )
            } else {
                it
            }
        }
        state = state.copy(messages = mapped)
        persistHistoryCache(mapped)
    }

    private fun scheduleSendStatusTimeout(localMessageId: String, timeoutMs: Long) {
        // Only one timeout job exists per message id, so rescheduling restarts the countdown.
        cancelSendStatusTimeout(localMessageId)
        sendStateTimeoutJobs[localMessageId] = viewModelScope.launch {
            delay(timeoutMs)
            // If the message was removed, or already left SENDING, the timeout changes nothing.
            val current = state.messages.firstOrNull { it.id == localMessageId } ?: return@launch
            if (current.status == MessageStatus.SENDING) {
                updateStatus(localMessageId, MessageStatus.FAILED)
            }
        }
    }

    private fun cancelSendStatusTimeout(localMessageId: String) {
        sendStateTimeoutJobs.remove(localMessageId)?.cancel()
    }

    private fun hasNetworkConnection(): Boolean {
        // If no context or ConnectivityManager is available, the device is assumed to be online,
        // so sending is not blocked. A missing active network or missing capabilities counts as
        // offline.
        val context = runCatching { AppEnv.appContext() }.getOrNull() ?: return true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val network = runCatching { cm.activeNetwork }.getOrNull() ?: return false
        val capabilities = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun startMediaProgress(draft: LocalMediaDraft) {
        val size = (draft.sizeBytes ?: 0L).coerceAtLeast(0L)
        // A missing or negative size counts as 0 bytes and gets the shortest estimate of 2000 ms.
        val estimatedMs = when {
            size >= 25L * 1024L * 1024L -> 5_600L
            size >= 10L * 1024L * 1024L -> 4_200L
            size >= 3L * 1024L * 1024L -> 3_000L
            else -> 2_000L
        }
        mediaProgressJobs[draft.clientMessageId] = viewModelScope.launch {
            val start = System.currentTimeMillis()
            // Updates every 200 ms. The loop stops once the message is gone or has left SENDING,
            // so a finished send ends it.
            while (isActive) {
                val current = state.messages.firstOrNull { it.id == draft.clientMessageId } ?: break
                if (current.status != MessageStatus.SENDING) break
                // Elapsed time over the size-based estimate, clamped to 4..96 so the bar never
                // shows empty or complete before the send result arrives. For example, a 5 MB
                // draft has a 3000 ms estimate, so at 1500 ms it shows 50.
                val progress = ((System.currentTimeMillis() - start).toFloat() / estimatedMs.toFloat() * 100)
                    .toInt()
                    .coerceIn(4, 96)
                updateMediaProgress(draft.clientMessageId, progress)
                delay(200L)
            }
        }
    }

    private fun updateMediaProgress(messageId: String, progress: Int) {
        // Only messages that are still SENDING get progress. Unlike updateStatus, this does not
        // write to the history cache.
        val normalized = progress.coerceIn(0, 100)
        val current = state
        state = current.copy(
            messages = state.messages.map {
                if (it.id == messageId && it.status == MessageStatus.SENDING) {
                    it.copy(transferProgress = normalized)
                } else {
                    it
                }
            }
        )
    }

    private fun enrichMessagesWithSenderSnapshots(
        incoming: List<Message>,
        previous: List<Message> = state.messages,
        memberPool: List<GroupMember> = groupMembers
    ): List<Message> {
        if (incoming.isEmpty()) return incoming
        // If previous holds duplicate ids, the later message wins the lookup.
        val previousById = HashMap<String, Message>(maxOf(previous.size * 2, 16)).apply {
            previous.forEach { put(it.id, it) }
        }
        return incoming.map { message ->
            enrichMessageWithSenderSnapshot(
                message = message,
                previous = previousById[message.id],
                memberPool = memberPool
            )
        }
    }
}
