package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync

class ChatViewModel : BaseViewModel() {

    private val api: ChatApi = ChatApi()
    private var rawConversationId: String = ""

    fun leaveGroup() {
        val type = state.conversationType
        // Does nothing for non-group chats or without a session, so no request is made and no
        // callback fires.
        if (type != ConversationType.GROUP || !AuthState.hasSession()) return
        launch(
            false,
            block = {
                val groupId = resolveGroupIdForServer(state.conversationId)
                api.leaveGroup(AuthState.userId(), groupId)
                // 离开后请求删除会话
                runCatching {
                    // A failed delete is swallowed, so the leave still counts as done and
                    // onSuccess still runs and clears the local group state.
                    api.deleteConversation(state.conversationId, state.conversationType, rawConversationId)
                }
                groupId
            },
            onSuccess = { groupId ->
                publishGroupConversationClosed(groupId)
                setGroupMembers(emptyList())
                setMentionMembers(emptyList())
                setInvitableFriends(emptyList())
                setGroupActionCompletedAt(System.currentTimeMillis())
                setGroupClosedAt(System.currentTimeMillis())
            }
        )
    }

    fun dismissGroup() {
        val type = state.conversationType
        if (type != ConversationType.GROUP || !AuthState.hasSession()) return
        launch(
            false,
            block = {
                val groupId = resolveGroupIdForServer(state.conversationId)
                Logger.e(
                    "ChatGroupDismiss",
                    "dismissGroup start conversationId=${state.conversationId} resolvedGroupId=$groupId rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} imGroupId=${groupInfo?.imGroupId.orEmpty()} userId=${AuthState.userId()}"
                )
                api.dismissGroup(AuthState.userId(), groupId)
                // 解散后请求删除会话
                runCatching {
                    // A failed delete is swallowed, so the dismissal still reports success and the
                    // local group state is still cleared.
                    api.deleteConversation(state.conversationId, state.conversationType, rawConversationId)
                }
                groupId
            },
            onSuccess = { groupId ->
                Logger.e("ChatGroupDismiss", "dismissGroup success conversationId=${state.conversationId} resolvedGroupId=$groupId")
                publishGroupConversationClosed(groupId)
                setGroupMembers(emptyList())
                setMentionMembers(emptyList())
                setInvitableFriends(emptyList())
                setGroupActionCompletedAt(System.currentTimeMillis())
                setGroupClosedAt(System.currentTimeMillis())
            },
            onError = { error ->
                Logger.e(
                    "ChatGroupDismiss",
                    "dismissGroup failed conversationId=${state.conversationId} resolvedGroupId=${resolvedServerGroupId(state.conversationId)} rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} imGroupId=${groupInfo?.imGroupId.orEmpty()}",
                    error
                )
            }
        )
    }

    private fun publishGroupConversationClosed(groupId: String) {
        val userId = AuthState.userId().trim()
        if (userId.isNotBlank()) {
            // Only done for a non-blank user id, so no cache entry is written under a blank key.
            ApiCacheManager.saveContactsCache(userId, "")
            ApiCacheManager.saveContactGroupsCache(userId, "")
            ApiCacheManager.saveDiscoverCache(userId, "")
        }
        // The linked set drops duplicate ids, so each id is published once. Entries that are empty
        // because groupInfo is null are skipped below.
        val idsToRemove = linkedSetOf(
            state.conversationId.trim(),
            groupId.trim(),
            rawConversationId.trim(),
            groupInfo?.id?.trim().orEmpty(),
            groupInfo?.imGroupId?.trim().orEmpty()
        )
        // Publishes a deletion under every known id for the group, so an entry stored under any
        // one of them is removed.
        idsToRemove.forEach { id ->
            if (id.isNotBlank()) {
                ConversationUiSync.publishConversationDeleted(id, ConversationType.GROUP)
            }
        }
    }

    fun refreshGroupMeta() {
        val type = state.conversationType
        if (type != ConversationType.GROUP || !AuthState.hasSession()) return
        val gid = state.conversationId.trim()
        // A blank id makes no meta request.
        if (gid.isBlank()) return
        loadGroupMeta(gid)
    }

    private companion object

    private fun effectiveGroupConversationId(fallback: String): String {
        // Order of preference: raw conversation id, then the IM group id, then the fallback. Each
        // is normalized first.
        normalizedGroupIdentifier(rawConversationId).takeIf { it.isNotBlank() }?.let { return it }
        normalizedGroupIdentifier(groupInfo?.imGroupId.orEmpty()).takeIf { it.isNotBlank() }?.let { return it }
        return normalizedGroupIdentifier(fallback)
    }

    private fun resolvedServerGroupId(fallback: String): String {
        val normalizedFallback = normalizedGroupIdentifier(fallback)
        val groupInfoId = groupInfo?.id?.trim().orEmpty()
        // Normalizing is only used to test for a blank id. The trimmed groupInfo id is returned,
        // not its normalized form.
        normalizedGroupIdentifier(groupInfoId).takeIf { it.isNotBlank() }?.let { resolved ->
            Logger.e(
                "ChatGroupIdentity",
                "resolvedServerGroupId use groupInfo fallback=$fallback groupInfoId=$groupInfoId localRawConversationId=$rawConversationId localIMGroupId=${groupInfo?.imGroupId.orEmpty()}"
            )
            return groupInfoId
        }
        Logger.e(
            "ChatGroupIdentity",
            "resolvedServerGroupId fallback direct fallback=$fallback normalizedFallbackGroupId=$normalizedFallback localRawConversationId=$rawConversationId localGroupInfoId=$groupInfoId localIMGroupId=${groupInfo?.imGroupId.orEmpty()}"
        )
        // The fallback is returned unchanged. Its normalized form is only logged.
        return fallback
    }
}
