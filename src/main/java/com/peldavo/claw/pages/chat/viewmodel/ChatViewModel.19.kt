package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.GroupAccessState
import com.peldavo.claw.pages.chat.model.GroupAccessSync
import com.peldavo.claw.pages.chat.model.GroupAccessSyncEvent
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.buildLocalGroupAccessStatusNoticeMessage
import com.peldavo.claw.pages.chat.model.isLocalGroupAccessStatusNotice
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel : BaseViewModel() {
    private val api = ChatApi()
    private var groupAccessSyncJob: Job? = null

    private companion object

    // Returns the first candidate group's members that contain the user; otherwise the first non-empty list.
    private suspend fun loadGroupMembersFromCandidates(
        userId: String,
        groupIds: List<String>
    ): List<com.peldavo.claw.pages.conversationlist.model.GroupMember> {
        val currentUserId = userId.trim()
        if (currentUserId.isBlank()) return emptyList()

        var fallback = emptyList<com.peldavo.claw.pages.conversationlist.model.GroupMember>()
        groupIds.forEach { groupId ->
            val members = runCatching { api.getGroupMembers(currentUserId, groupId) }
                .getOrDefault(emptyList())
            if (members.isEmpty()) return@forEach
            // The first non-empty list is kept in case no candidate contains the user.
            if (fallback.isEmpty()) {
                fallback = members
            }
            if (members.any { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }) {
                return members
            }
        }
        return fallback
    }

    private fun buildGroupMetaLoadCandidates(
        groupId: String,
        rawGroupId: String
    ): List<String> {
        // The linked set drops duplicate ids and keeps them in insertion order, which sets the
        // lookup priority.
        val candidates = linkedSetOf<String>()
        fun add(value: String) {
            val trimmed = value.trim()
            if (trimmed.isBlank()) return
            candidates += trimmed
            // Each id is tried both as given and without its prefix. "GROUP_abc" adds "GROUP_abc"
            // and then "abc".
            stripTencentGroupConversationPrefix(trimmed)
                .takeIf { it.isNotBlank() }
                ?.let { candidates += it }
        }
        add(groupId)
        add(rawGroupId)
        add(groupInfo?.id.orEmpty())
        add(groupInfo?.imGroupId.orEmpty())
        return candidates.toList()
    }

    private fun stripTencentGroupConversationPrefix(groupId: String): String {
        val trimmed = groupId.trim()
        return when {
            trimmed.startsWith("GROUP_") -> trimmed.removePrefix("GROUP_").trim()
            // "GROUPabc" becomes "abc".
            trimmed.startsWith("GROUP") -> trimmed.removePrefix("GROUP").trimStart('_').trim()
            else -> trimmed
        }
    }

    private fun bindGroupAccessSync(conversationId: String) {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return
        // The latest stored event is applied right away, so the screen shows the state before any
        // new event arrives.
        GroupAccessSync.currentEvent(normalizedConversationId)?.let(::applyGroupAccessSyncEvent)
        // Cancelling the previous job leaves only one collector running when this is called again.
        groupAccessSyncJob?.cancel()
        groupAccessSyncJob = viewModelScope.launch {
            GroupAccessSync.observe().collect { event ->
                if (event.conversationId != state.conversationId.trim()) return@collect
                applyGroupAccessSyncEvent(event)
            }
        }
    }

    private fun applyGroupAccessSyncEvent(event: GroupAccessSyncEvent) {
        // persist is false because this event came from GroupAccessSync, so publishing it back is
        // skipped.
        setGroupAccessState(
            accessState = event.accessState,
            noticeText = event.noticeText,
            noticeTimestamp = event.timestamp,
            persist = false
        )
    }

    private fun reconcileGroupAccessAfterMetaLoad(
        members: List<com.peldavo.claw.pages.conversationlist.model.GroupMember>,
        shouldTreatMissingAsNotMember: Boolean
    ) {
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) return

        if (members.any { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }) {
            // Finding the user among the members does not undo LEFT_OR_DISMISSED.
            if (groupAccessState != GroupAccessState.LEFT_OR_DISMISSED) {
                setGroupAccessState(
                    accessState = GroupAccessState.NORMAL,
                    noticeText = null,
                    noticeTimestamp = null,
                    persist = true
                )
            }
            return
        }

        if (!shouldTreatMissingAsNotMember) return
        // Only NORMAL is downgraded to NOT_MEMBER. An existing LEFT_OR_DISMISSED notice is kept.
        if (groupAccessState == GroupAccessState.NORMAL) {
            setGroupAccessState(
                accessState = GroupAccessState.NOT_MEMBER,
                noticeText = null,
                noticeTimestamp = null,
                persist = true
            )
        }
    }

    private fun setGroupAccessState(
        accessState: GroupAccessState,
        noticeText: String? = null,
        noticeTimestamp: Long? = null,
        persist: Boolean = true
    ) {
        groupAccessState = accessState
        groupAccessNoticeText =
            when (accessState) {
                GroupAccessState.NORMAL -> ""
                else -> noticeText?.trim().orEmpty().ifBlank {
                    defaultGroupAccessNoticeText(accessState)
                }
            }
        // A message cannot stay quoted while access is restricted.
        if (accessState != GroupAccessState.NORMAL) {
            quotedMessage = null
        }
        syncGroupAccessStatusNoticeMessage(noticeTimestamp)
        if (state.conversationType == com.peldavo.claw.pages.conversationlist.model.ConversationType.GROUP && persist) {
            val conversationId = state.conversationId.trim()
            if (conversationId.isBlank()) return
            if (accessState == GroupAccessState.NORMAL) {
                GroupAccessSync.clear(conversationId)
            } else {
                GroupAccessSync.publish(
                    conversationId = conversationId,
                    accessState = accessState,
                    noticeText = groupAccessNoticeText,
                    timestamp = noticeTimestamp ?: resolvedGroupAccessStatusNoticeTimestamp(state.messages)
                )
            }
        }
    }

    // Keeps exactly one local status notice in group chats whose access is restricted.
    private fun syncGroupAccessStatusNoticeMessage(noticeTimestamp: Long? = null) {
        // Any existing local notice is dropped first, so a group chat never ends up with more than
        // one.
        val messagesWithoutNotice = state.messages.filterNot { it.isLocalGroupAccessStatusNotice() }
        if (
            state.conversationType == com.peldavo.claw.pages.conversationlist.model.ConversationType.GROUP &&
            groupAccessState != GroupAccessState.NORMAL
        ) {
            val notice = buildLocalGroupAccessStatusNoticeMessage(
                conversationId = state.conversationId,
                noticeText = groupAccessNoticeText.ifBlank { defaultGroupAccessNoticeText(groupAccessState) },
                timestamp = noticeTimestamp ?: resolvedGroupAccessStatusNoticeTimestamp(messagesWithoutNotice)
            )
            // Sorting places the notice among the real messages by its timestamp, which normally
            // puts it last.
            val messages = (messagesWithoutNotice + notice).sortedBy { it.timestamp }
            state = state.copy(messages = messages)
            persistHistoryCache(messages)
            publishLatestMessageSummary(notice)
            return
        }

        // A size change means a stale notice was removed; otherwise the list and cache are left
        // untouched.
        if (messagesWithoutNotice.size != state.messages.size) {
            state = state.copy(messages = messagesWithoutNotice)
            persistHistoryCache(messagesWithoutNotice)
        }
    }

    private fun resolvedGroupAccessStatusNoticeTimestamp(messages: List<Message>): Long {
        val latestTimestamp = messages.maxOfOrNull { it.timestamp } ?: System.currentTimeMillis()
        // The notice sorts after every message yet is never older than now. With latest 1000 and
        // now 500 it gets 1001; with now 5000 it gets 5000.
        return (latestTimestamp + 1L).coerceAtLeast(System.currentTimeMillis())
    }

    private fun defaultGroupAccessNoticeText(accessState: GroupAccessState): String {
        return when (accessState) {
            GroupAccessState.NORMAL -> ""
            GroupAccessState.NOT_MEMBER -> L10n.text(R.string.pages_chat_group_status_not_member_title)
            GroupAccessState.LEFT_OR_DISMISSED -> L10n.text(R.string.pages_chat_group_status_left_title)
        }
    }

    private fun markConversationRead(
        conversationId: String,
        conversationType: com.peldavo.claw.pages.conversationlist.model.ConversationType
    ) {
        // An empty chat is marked read at timestamp 0.
        val latestTimestamp = state.messages.lastOrNull()?.timestamp ?: 0L
        // The server is only told when the local read state was published.
        if (!ConversationUiSync.publishConversationRead(
                conversationId = conversationId,
                type = conversationType,
                timestamp = latestTimestamp
            )
        ) {
            return
        }

        launch(false, {
            // Failures are ignored; the local read state stays as published.
            runCatching {
                api.markConversationRead(
                    userId = AuthState.userId(),
                    conversationId = conversationId,
                    conversationType = conversationType
                )
            }
        })
    }
}
