package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.ChatState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class ChatViewModel(
    internal val api: ChatApi,
) : BaseViewModel() {
    private var artifactFileLookupCache: ArtifactFileLookupCache? = null
    private var unifiedArtifactFileLookupCache: UnifiedArtifactFileLookupCache? = null
    private var incomingJob: Job? = null
    internal var historyCacheLoadToken: Long = 0L
    internal var rawConversationId: String = ""
    private var pendingDiscoverAutoSendPrompt: String = ""
    private var discoverAutoSendJob: Job? = null
    private var publicAgentReadyCheckCompleted: Boolean = false
    private var mainAgentProfileRefreshJob: Job? = null
    private var groupMetaRefreshJob: Job? = null

    private fun scheduleDiscoverAutoSendPrompt(
        conversationId: String,
        conversationType: ConversationType,
    ) {
        // Rescheduling drops the earlier timer, so only the latest 800 ms wait can send.
        discoverAutoSendJob?.cancel()
        discoverAutoSendJob = viewModelScope.launch {
            delay(800)
            sendPendingDiscoverPromptIfReady(
                conversationId = conversationId,
                conversationType = conversationType,
            )
        }
    }

    internal fun sendPendingDiscoverPromptIfReady(
        conversationId: String,
        conversationType: ConversationType,
    ) {
        val prompt = pendingDiscoverAutoSendPrompt.trim()
        if (prompt.isBlank()) {
            return
        }
        // The prompt is kept when the conversation changed during the wait, so a matching later
        // call can still send it.
        if (state.conversationId != conversationId || state.conversationType != conversationType) {
            return
        }
        // LOBSTER conversations wait for the readiness check to finish. The prompt stays pending
        // until then.
        if (conversationType == ConversationType.LOBSTER && !publicAgentReadyCheckCompleted) {
            return
        }
        if (publicAgentNotReady) {
            return
        }

        // Clear the prompt before sending so a later check, timed or direct, cannot send it a
        // second time.
        pendingDiscoverAutoSendPrompt = ""
        discoverAutoSendJob?.cancel()
        discoverAutoSendJob = null
        state = state.copy(inputText = prompt)
        sendMessage()
    }

    private fun restoreHistoryCacheAsync(conversationId: String, conversationType: ConversationType) {
        // Group conversations have no history cache restore.
        if (conversationType == ConversationType.GROUP) {
            return
        }
        // Each call bumps the token, so a launched restore that later finds a different value
        // knows a newer request has started and stops.
        historyCacheLoadToken += 1
        val token = historyCacheLoadToken
        val conversation = currentFileSizeHydrationContext()
        viewModelScope.launch {
            // A newer restore request supersedes this one.
            if (token != historyCacheLoadToken) {
                return@launch
            }
        }
    }

    private fun loadCurrentUserAvatar() {
        // Without a session, clear avatar, name and identity ids so no earlier user's values
        // remain.
        if (!AuthState.hasSession()) {
            state = state.copy(currentUserAvatarUrl = "")
            setCurrentUserDisplayName("")
            setCurrentUserIdentityIds(emptySet())
            return
        }
        launch(
            showLoading = false,
            request = {
                api.profile(AuthState.userId())
            },
            onSuccess = { profile ->
                setCurrentUserDisplayName(
                    DisplayNameResolver.resolveDisplayName(
                        profile.nickname,
                        profile.userCode,
                        profile.id,
                    ),
                )
                setCurrentUserIdentityIds(
                    buildIdentityKeyCandidates(AuthState.userId(), profile.id, profile.userCode),
                )
                state = state.copy(
                    currentUserAvatarUrl = profile.avatar,
                )
            },
        )
    }

    private fun observeIncoming(conversationId: String) {
        incomingJob = viewModelScope.launch {
            // Only agent, subagent, medic and system messages for this conversation are applied
            // here.
            ApiProvider.messageReceiver.observeMessages()
                .filter { it.conversationId == conversationId }
                .filter { message ->
                    message.sender == MessageSenderType.AGENT ||
                        message.sender == MessageSenderType.SUBAGENT ||
                        message.sender == MessageSenderType.MEDIC ||
                        message.sender == MessageSenderType.SYSTEM
                }
                .collect { message ->
                    appendOrReplace(message)
                    scheduleMainAgentProfileRefreshAfterIncoming(message)
                    scheduleGroupMetaRefreshAfterIncoming(message)
                    // Only a terminal status ends sending. Intermediate updates leave the flag
                    // set.
                    if (state.isSending && message.status.isTerminal()) {
                        state = state.copy(isSending = false)
                    }
                }
        }
    }

    internal fun appendOrReplace(message: Message) {
        val sanitizedMessage = sanitizeMessageForState(message)
        // Hidden messages are ignored before any state, cache or history change.
        if (isMessageHiddenInCurrentConversation(sanitizedMessage.id)) {
            return
        }
        // A new file message makes both artifact lookups stale, so they are dropped to be rebuilt.
        if (sanitizedMessage.type == MessageType.FILE) {
            artifactFileLookupCache = null
            unifiedArtifactFileLookupCache = null
        }
        // The sender snapshot is taken from messages already in state. If enrichment returns
        // nothing, the sanitized message is used as is.
        val resolvedMessage = enrichMessagesWithSenderSnapshots(
            listOf(sanitizedMessage),
            state.messages,
        ).firstOrNull()
            ?: sanitizedMessage
        // Drop any entry with the same id before adding, so an update replaces the message instead
        // of duplicating it.
        val next = mergeByMessageIdentity(
            state.messages
                .filterNot { it.id == sanitizedMessage.id }
                .plus(resolvedMessage),
        )
        state = state.copy(messages = next)
        hydrateMissingFileSizes(next)
        persistHistoryCache(next)
    }

    internal fun scheduleGroupMetaRefreshAfterIncoming(message: Message) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) {
            return
        }
        if (message.sender == MessageSenderType.USER) {
            return
        }
        val conversationId = state.conversationId.trim()
        if (conversationId.isBlank()) {
            return
        }

        // Each qualifying message restarts the 1200 ms wait, so a burst of messages triggers one
        // group meta load.
        groupMetaRefreshJob?.cancel()
        groupMetaRefreshJob = viewModelScope.launch {
            delay(1200)
            // The user may have left this group during the delay.
            if (
                state.conversationType != ConversationType.GROUP ||
                state.conversationId.trim() != conversationId
            ) {
                return@launch
            }
            loadGroupMeta(conversationId, rawConversationId)
        }
    }

    internal fun scheduleMainAgentProfileRefreshAfterIncoming(message: Message) {
        if (!AuthState.hasSession()) {
            return
        }
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
            return
        }
        // User messages are skipped unless their type is SYSTEM.
        if (message.sender == MessageSenderType.USER && message.type != MessageType.SYSTEM) {
            return
        }
        val conversationId = state.conversationId.trim()
        if (conversationId.isBlank()) {
            return
        }

        mainAgentProfileRefreshJob?.cancel()
        mainAgentProfileRefreshJob = viewModelScope.launch {
            delay(1200)
            if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
                return@launch
            }
            // Unlike the group check, the conversation id is compared here ignoring case.
            if (!state.conversationId.trim().equals(conversationId, ignoreCase = true)) {
                return@launch
            }
            refreshMainAgentProfileFromRemote()
        }
    }

}
