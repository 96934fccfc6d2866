package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ActiveConversationTracker
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import kotlinx.coroutines.Job

class ChatViewModel(private val api: ChatApi) : BaseViewModel() {
    private val mediaProgressJobs = mutableMapOf<String, Job>()
    private val failedMediaDrafts = mutableMapOf<String, LocalMediaDraft>()
    private val failedTextDrafts = mutableMapOf<String, String>()
    private val loadingReplyThreadKeys = mutableSetOf<String>()
    private var rawConversationId: String = ""

    private companion object

    private suspend fun resolveGroupIdForServer(fallback: String): String {
        val resolved = resolvedServerGroupId(fallback).trim()
        // The local id is kept only if it still has content once "group" prefixes are stripped,
        // and is neither an "f2f_" id nor prefixed with "group". Anything else goes to the server
        // lookup below.
        if (resolved.normalizedGroupIdentifier().isNotBlank()
            && !resolved.normalizedGroupIdentifier().startsWith("f2f_", ignoreCase = true)
            && !resolved.startsWith("group", ignoreCase = true)
        ) {
            return resolved
        }

        // These are the known ids for this conversation, normalized, lowercased and deduplicated.
        // Blank ones are dropped so that an empty id cannot match a server group.
        val targetIds = listOf(
            fallback,
            resolved,
            rawConversationId,
            groupInfo?.id.orEmpty(),
            groupInfo?.imGroupId.orEmpty(),
            effectiveGroupConversationId(fallback)
        )
            .map { it.normalizedGroupIdentifier() }
            .filter { it.isNotBlank() }
            .map { it.lowercase() }
            .toSet()
        if (targetIds.isEmpty()) return resolved

        // A failed lookup is logged and counts as no match, so the method falls back to the local
        // id instead of throwing.
        val remoteGroupId = runCatching {
            api.getGroups(AuthState.userId())
                .firstOrNull { group ->
                    val id = group.id.normalizedGroupIdentifier().lowercase()
                    val imId = group.imGroupId.normalizedGroupIdentifier().lowercase()
                    id in targetIds || (imId.isNotBlank() && imId in targetIds)
                }
                ?.id
                ?.trim()
                .orEmpty()
        }
            .onFailure {
                Logger.e("ChatGroupIdentity", "resolveGroupIdForServer remote lookup failed fallback=$fallback", it)
            }
            .getOrDefault("")

        if (remoteGroupId.isNotBlank()) {
            Logger.e("ChatGroupIdentity", "resolveGroupIdForServer matched remote fallback=$fallback remoteGroupId=$remoteGroupId localResolvedGroupId=$resolved rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} localIMGroupId=${groupInfo?.imGroupId.orEmpty()}")
            return remoteGroupId
        }

        Logger.e("ChatGroupIdentity", "resolveGroupIdForServer fallback local fallback=$fallback localResolvedGroupId=$resolved rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} localIMGroupId=${groupInfo?.imGroupId.orEmpty()}")
        // If the resolved id is blank, the trimmed fallback is returned instead.
        return resolved.ifBlank { fallback.trim() }
    }

    // Strips up to four leading "group_" / "group" prefixes.
    private fun String.normalizedGroupIdentifier(): String {
        var value = trim()
        // At most four prefixes are removed. For example, "group_group_42" becomes "42" and
        // "groupabc" becomes "abc". Prefix matching ignores case, but the rest of the string keeps
        // its case.
        repeat(4) {
            when {
                value.lowercase().startsWith("group_") -> value = value.drop("group_".length).trim()
                value.lowercase().startsWith("group") -> value = value.drop("group".length).trimStart('_').trim()
                else -> return value
            }
        }
        return value
    }

    fun pinConversation() {
        if (!AuthState.hasSession()) return
        val target = state.conversationId.trim()
        if (target.isBlank()) return
        // The target value is captured before the request, so state is set to exactly what was
        // sent and changes only on success.
        val targetPinned = !state.isPinned
        launch(
            needLoading = false,
            request = {
                api.pinConversation(target, state.conversationType, rawConversationId, targetPinned)
                Unit
            },
            onSuccess = {
                state = state.copy(isPinned = targetPinned)
                emitError(
                    L10n.text(
                        if (targetPinned) R.string.pages_chat_top_action_pin_success
                        else R.string.pages_chat_top_action_unpin_success
                    )
                )
            }
        )
    }

    fun muteConversation() {
        if (!AuthState.hasSession()) return
        val target = state.conversationId.trim()
        if (target.isBlank()) return
        val targetMuted = !state.isMuted
        launch(
            needLoading = false,
            request = {
                api.muteConversation(target, state.conversationType, rawConversationId, targetMuted)
                Unit
            },
            onSuccess = {
                state = state.copy(isMuted = targetMuted)
                emitError(
                    L10n.text(
                        if (targetMuted) R.string.pages_conversation_action_mute
                        else R.string.pages_conversation_action_unmute
                    )
                )
            }
        )
    }

    fun onConversationHistoryCleared() {
        // Jobs are cancelled before the map is cleared, so no progress job outlives the cleared
        // messages.
        mediaProgressJobs.values.forEach { it.cancel() }
        mediaProgressJobs.clear()
        failedMediaDrafts.clear()
        failedTextDrafts.clear()
        loadingReplyThreadKeys.clear()
        setQuotedMessage(null)
        setReplyThreadMap(emptyMap())
        resetLobsterWorkProgressState()
        clearReEditState()
        state = state.copy(
            messages = emptyList(),
        )
        // The empty cache stops cleared history from being restored, and the unread count is
        // published as 0.
        persistHistoryCache(emptyList())
        ConversationUiSync.publishConversationRead(
            conversationId = state.conversationId,
            conversationType = state.conversationType,
            unreadCount = 0
        )
    }

    private fun activateConversation() {
        if (state.conversationId.isBlank()) return
        val current = ActiveConversationTracker.current()
        // If this conversation is already active, return early so it is not marked read again.
        if (current?.conversationId == state.conversationId && current.conversationType == state.conversationType) {
            return
        }
        val effectiveUnreadCount = ActiveConversationTracker.effectiveUnreadCount(
            conversationId = state.conversationId,
            conversationType = state.conversationType
        )
        val suppressed = ActiveConversationTracker.hasActiveReadAckSuppression(
            conversationId = state.conversationId,
            conversationType = state.conversationType
        )
        // Marking as read is skipped only when a read-ack suppression is active and nothing is
        // unread.
        if (effectiveUnreadCount > 0 || !suppressed) {
            markConversationRead(state.conversationId, state.conversationType)
        }
        // This runs after the read check, so later calls for the same conversation return early at
        // the check above.
        ActiveConversationTracker.setActive(state.conversationId, state.conversationType)
    }

    fun quoteMessage(message: Message) {
        setQuotedMessage(message)
    }

    fun clearQuotedMessage() {
        setQuotedMessage(null)
    }

}
