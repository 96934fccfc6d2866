package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel : BaseViewModel() {
    private companion object

    private var forwardSubmitJob: Job? = null
    private lateinit var api: ChatApi
    private var forwardTargetLoadToken = 0L
    private var forwardTargetsCacheRestored = false
    private var forwardTargetsLoaded = false

    // 失败的媒体草稿：messageId -> 草稿
    private val failedMediaDrafts = mutableMapOf<String, LocalMediaDraft>()

    // 失败的文本草稿：messageId -> 文本内容
    private val failedTextDrafts = mutableMapOf<String, String>()

    // ── 删除消息 ──

    fun deleteLocalMessage(messageId: String) {
        if (!AuthState.hasSession()) return
        val targetId = messageId.trim()
        if (targetId.isBlank()) return
        // Unknown ids are ignored, so nothing is persisted as hidden for a message not on screen.
        val target = state.messages.firstOrNull { it.id == targetId } ?: return

        // Hidden per user and conversation, so the message stays gone after history reloads from
        // storage.
        PreferenceManager.hideLocalMessage(AuthState.userId(), state.conversationId, targetId)
        failedMediaDrafts.remove(targetId)
        failedTextDrafts.remove(targetId)
        // Drops the quote and re-edit state that point at the removed message.
        if (quotedMessage?.id == targetId) quotedMessage = null
        if (reEditSourceMessageId == targetId) clearReEditState()

        val nextMessages = state.messages.filterNot { it.id == targetId }
        state = state.copy(messages = nextMessages)
        persistHistoryCache(nextMessages)

        // Strips the deleted message from every reply thread, not just the one it quoted.
        replyThreadMap = replyThreadMap.mapValues { (_, replies) ->
            replies.filterNot { it.id == targetId }
        }
        // The quoted thread is rewritten explicitly, so an entry exists for quotedId afterwards,
        // even if it is now empty.
        val quotedId = target.quotedMessageId
        if (!quotedId.isNullOrBlank()) {
            val nextThread = replyThreadMap[quotedId].orEmpty().filterNot { it.id == targetId }
            replyThreadMap = replyThreadMap + (quotedId to nextThread)
        }

        // Republishes the newest remaining message so the conversation list preview no longer
        // shows the deleted one. If no messages remain, nothing is published.
        nextMessages.maxByOrNull { it.timestamp }?.let { latest ->
            ConversationUiSync.publishMessage(state.conversationId, state.conversationType, latest)
        }
    }

    // ── 转发目标加载 ──

    fun ensureForwardConversationsLoaded() {
        loadForwardConversations(forceRefresh = true)
    }

    fun loadForwardConversations(forceRefresh: Boolean = true) {
        if (!AuthState.hasSession()) {
            // Bumping the token makes any load still in flight discard its result once the session
            // is gone.
            forwardTargetLoadToken += 1
            forwardConversations = emptyList()
            forwardCreateChatCandidates = emptyList()
            forwardCreateGroupCandidates = emptyList()
            forwardTargetsLoaded = false
            forwardTargetsCacheRestored = false
            return
        }

        restoreForwardTargetsCache()
        // Cached targets are restored first, so the list has content even when the network fetch
        // is skipped.
        if (!forceRefresh && forwardTargetsLoaded) return

        // Only the newest request may apply results. An older response finishing later is dropped
        // in onSuccess.
        forwardTargetLoadToken += 1
        val requestToken = forwardTargetLoadToken

        // Only the conversation fetch can fail the load. Team or lobster failures fall back to
        // empty lists.
        launch(
            false,
            block = {
                val currentUserId = AuthState.userId()
                val conversations = api.getForwardConversations()
                val teams = runCatching { api.getTeams(currentUserId) }.getOrDefault(emptyList())
                val lobsters = runCatching { api.getLobsters(currentUserId) }.getOrDefault(emptyList())
                ForwardTargetLoadSeed(
                    TeamLobsterVisibility.filterPersonalConversations(conversations, teams, lobsters),
                    teams,
                    lobsters
                )
            },
            onSuccess = { seed ->
                if (requestToken != forwardTargetLoadToken) return@launch
                val sortedConversations = sortForwardTargets(seed.conversations)
                val createChatCandidates = sortForwardTargets(seed.conversations, ::buildForwardCreateChatCandidate)
                val createGroupCandidates = sortForwardTargets(seed.conversations, ::buildForwardCreateGroupCandidate)

                forwardConversations = sortedConversations
                forwardCreateChatCandidates = createChatCandidates
                forwardCreateGroupCandidates = createGroupCandidates
                forwardTargetsLoaded = true
                forwardTargetsCacheRestored = true

                val userId = AuthState.userId()
                PreferenceManager.setCachedForwardTargets(userId, sortedConversations)
                PreferenceManager.setCachedForwardCreateChatTargets(userId, createChatCandidates)
                PreferenceManager.setCachedForwardCreateGroupTargets(userId, createGroupCandidates)

                applyTeamLobsterVisibility(seed.conversations, seed.teams, seed.lobsters)
            }
        )
    }

    // ── 转发消息 ──

    fun forwardMessage(
        sourceMessage: Message,
        targetConversation: Conversation
    ) {
        forwardMessages(listOf(sourceMessage), targetConversation, false)
    }

    fun forwardMessages(
        sourceMessages: List<Message>,
        targetConversation: Conversation,
        merged: Boolean,
        extraMessage: String = ""
    ) {
        if (!AuthState.hasSession()) return
        val normalizedSourceMessages = normalizeForwardSourceMessages(sourceMessages)
        // Forwarding proceeds with only an extra text when no valid source messages remain.
        if (normalizedSourceMessages.isEmpty() && extraMessage.isBlank()) return
        val trimmedExtra = extraMessage.trim()
        // A second submit while the previous forward job is active is silently ignored.
        if (!beginForwardSubmit()) return
        forwardSubmitJob = viewModelScope.launch {
            forwardMessagesInternal(normalizedSourceMessages, targetConversation, merged, trimmedExtra)
        }
    }

    fun forwardMessagesToTargets(
        sourceMessages: List<Message>,
        targetConversations: List<Conversation>,
        merged: Boolean,
        extraMessage: String = ""
    ) {
        if (!AuthState.hasSession()) return
        val normalizedSourceMessages = normalizeForwardSourceMessages(sourceMessages)
        if (normalizedSourceMessages.isEmpty() && extraMessage.isBlank()) return

        // Deduplicated on type plus id, so equal ids of different conversation types stay separate
        // targets.
        val uniqueTargets = targetConversations
            .distinctBy { "${it.conversationType.value}_${it.id}" }
        if (uniqueTargets.isEmpty()) return

        val trimmedExtra = extraMessage.trim()
        if (!beginForwardSubmit()) return
        forwardSubmitJob = viewModelScope.launch {
            // With one target, this takes the same path as forwardMessages.
            if (uniqueTargets.size == 1) {
                forwardMessagesInternal(normalizedSourceMessages, uniqueTargets.first(), merged, trimmedExtra)
                return@launch
            }

            sendForwardMessagesToTargets(
                targetConversations = uniqueTargets,
                merged = merged,
                sourceMessages = normalizedSourceMessages,
                extraMessage = trimmedExtra
            )
        }
    }

    /**
     * Blank ids are dropped, the first copy of a duplicate id is kept, and messages are sent
     * oldest first.
     */
    private fun normalizeForwardSourceMessages(sourceMessages: List<Message>): List<Message> {
        return sourceMessages
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .sortedBy { it.timestamp }
    }

    private fun beginForwardSubmit(): Boolean {
        return forwardSubmitJob?.isActive != true
    }

    private fun endForwardSubmit() {
        forwardSubmitJob = null
    }

    private fun emitForwardSubmitError(error: Throwable) {
        // A null or whitespace-only error message falls back to the localized unknown-error text.
        emitError(error.message?.trim().takeUnless { it.isNullOrEmpty() } ?: L10n.text(R.string.common_error_unknown))
    }
}
