package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file shows one part of the ChatViewModel class: the main agent handling,
// which refreshes the agent profile, keeps its status polling running, and
// builds the local welcome and status messages, plus renaming a group.
// Members used here but declared in other parts:
//   var state: ChatState
//   var groupInfo: GroupInfo?
//   private var groupActionCompletedAt: Long
//   internal fun appendOrReplace(message: Message)
//   internal fun publishLatestMessageSummary(message: Message)
//   internal fun persistHistoryCache(messages: List<Message>)
class ChatViewModel : BaseViewModel() {
    private companion object {
        const val MAIN_AGENT_POLL_INTERVAL_MS = 5_000L

    }

    private var mainAgentStatusPollJob: Job? = null

    internal val api: ChatApi = ChatApi()

    private suspend fun refreshMainAgentProfileFromRemote(): ClawProfile? {
        val ownerId = AuthState.userId().trim()
        val conversationId = state.conversationId.trim()
        // Blank ids return null without a network call.
        if (ownerId.isBlank() || conversationId.isBlank()) return null

        // Any failure from getLobsters becomes null. Ids are matched after trimming and ignoring
        // case.
        val profile = runCatching {
            api.getLobsters(ownerId).firstOrNull { item ->
                item.id.trim().equals(conversationId, ignoreCase = true)
            }
        }.getOrNull() ?: return null

        val syncedProfile = MainAgentSupport.syncLocalMainAgentProfile(profile)
        state = state.copy(
            title = MainAgentSupport.displayAgentTitle(
                name = syncedProfile.name,
                fallbackName = state.title,
            ),
            subtitle = resolvedConversationSubtitle(state.conversationId, state.conversationType),
            peerAvatar = syncedProfile.avatarUrl.takeIf { it.isNotBlank() } ?: state.peerAvatar,
        )
        return syncedProfile
    }

    private fun refreshMainAgentConversationState() {
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
            // Leaving a main agent conversation clears the subtitle and stops polling.
            state = state.copy(subtitle = "")
            mainAgentStatusPollJob?.cancel()
            return
        }

        state = state.copy(
            title = resolvedConversationTitle(state.conversationId, state.conversationType, state.title),
            subtitle = resolvedConversationSubtitle(state.conversationId, state.conversationType),
        )
        // Any earlier poll is cancelled first so at most one poll job runs.
        mainAgentStatusPollJob?.cancel()
        // Without a session the title and subtitle are still resolved, but no polling starts.
        if (!AuthState.hasSession()) return

        mainAgentStatusPollJob = viewModelScope.launch {
            // Rechecked on every pass, so polling stops once the state no longer points at a main
            // agent conversation.
            while (isActive && MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
                val profile = refreshMainAgentProfileFromRemote()
                // A missing profile or failed fetch does not end the loop; it retries after the
                // interval.
                if (profile != null) {
                    state = state.copy(subtitle = resolvedConversationSubtitle(state.conversationId, state.conversationType))
                    // Polling ends only when the status becomes "completed". The local messages
                    // are added then and the history cache is saved.
                    if (MainAgentSupport.currentMainAgentStatus() == "completed") {
                        val withLocalMessages = applyMainAgentLocalMessages(state.messages)
                        state = state.copy(
                            messages = withLocalMessages,
                        )
                        persistHistoryCache(withLocalMessages)
                        break
                    }
                }
                delay(MAIN_AGENT_POLL_INTERVAL_MS)
            }
        }
    }

    private fun resolvedConversationTitle(
        conversationId: String,
        conversationType: ConversationType,
        title: String,
    ): String {
        if (!MainAgentSupport.isMainAgentConversation(conversationId, conversationType.value)) return title
        // Uses the claw name from AuthState, or the current title when that name is blank.
        val profileName = AuthState.clawName().ifBlank { title }
        return MainAgentSupport.displayAgentTitle(title, fallbackName = profileName)
    }

    private fun resolvedConversationSubtitle(
        conversationId: String,
        conversationType: ConversationType,
    ): String {
        if (!MainAgentSupport.isMainAgentConversation(conversationId, conversationType.value)) return ""
        return when (MainAgentSupport.currentMainAgentStatus()) {
            "creating" -> "\u73af\u5883\u6784\u5efa\u4e2d..."
            else -> ""
        }
    }

    internal fun applyMainAgentLocalMessages(source: List<Message>): List<Message> {
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) return source

        val conversationId = state.conversationId
        val updated = source.toMutableList()
        // Anchors the local messages just after the newest existing one, or at the current time
        // when the list is empty. With a latest timestamp of 1000 the welcome gets 1001 and the
        // ready reply 1002, so both sort after the history and the welcome comes first.
        val latestTimestamp = updated.maxOfOrNull { it.timestamp } ?: System.currentTimeMillis()

        if (!MainAgentSupport.hasShownWelcome(conversationId)) {
            updated += MainAgentSupport.buildWelcomeMessage(conversationId, latestTimestamp + 1L)
            // Marked right after appending, so each conversation gets its welcome only once.
            MainAgentSupport.markWelcomeShown(conversationId)
        }

        val statusAfterWelcome = MainAgentSupport.currentMainAgentStatus()
        if (statusAfterWelcome == "completed") {
            if (!MainAgentSupport.hasShownReadyNotice(conversationId)) {
                updated += MainAgentSupport.buildReadyReply(conversationId, latestTimestamp + 2L)
                // Marked right after appending, so the ready reply is added only once per
                // conversation.
                MainAgentSupport.markReadyNoticeShown(conversationId)
            }
        }

        // distinctBy keeps the first message for each id, so an existing message wins over a
        // rebuilt local one with the same id.
        return updated.distinctBy { it.id }.sortedBy { it.timestamp }
    }

    private fun appendMainAgentStatusReplyIfNeeded(): Boolean {
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) return false

        val status = MainAgentSupport.currentMainAgentStatus()
        // Only "creating" and "failed" produce a reply; any other status returns false and appends
        // nothing.
        val reply = when (status) {
            "creating" -> MainAgentSupport.buildCreatingReply(state.conversationId)
            "failed" -> MainAgentSupport.buildFailedReply(state.conversationId)
            "completed" -> null
            else -> null
        } ?: return false

        appendOrReplace(reply)
        publishLatestMessageSummary(reply)
        return true
    }

    fun updateGroupName(name: String) {
        // Only group conversations with an active session can be renamed.
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            emitError(L10n.text(R.string.pages_chat_group_name_required))
            return
        }
        launch(
            showLoading = false,
            request = { api.updateGroupName(AuthState.userId(), state.conversationId, trimmed) },
            onSuccess = {
                groupInfo = groupInfo?.copy(name = trimmed)
                state = state.copy(title = trimmed)
                ConversationUiSync.publishGroupNameChanged(state.conversationId, trimmed)
                groupActionCompletedAt = System.currentTimeMillis()
                emitError(L10n.text(R.string.pages_chat_group_name_updated))
            },
        )
    }
}
