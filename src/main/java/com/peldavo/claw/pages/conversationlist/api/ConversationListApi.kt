/*
 * Gathers the remote operations behind the conversation list as suspend functions that delegate to
 * the ApiProvider service or to IMClient. getConversations is the main path: outside mock mode it
 * pulls conversations from IM, from the server and from group listings, collapses duplicates with
 * mergeConversations, applies ConversationUiSync's local overrides and sorts the result. Group
 * listings become conversations through toConversation, whose timestamp falls back through
 * parseGroupTime. Only getConversations and deleteConversation branch on AppConfig.isMockMode.
 */
package com.peldavo.claw.pages.conversationlist.api

import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.ClaimPublicGroupResult
import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.common.network.api.GuideQuerySubmitResult
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.isConversationMatched
import com.peldavo.claw.pages.conversationlist.model.mergePendingConversation
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.teams.model.Team
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * Every method runs its delegate inside the call block inherited from BaseApi, so results and
 * failures pass through that wrapper.
 */
class ConversationListApi : BaseApi() {

    suspend fun getConversations(userId: String): List<Conversation> = call {
        // In mock mode the server list is returned as is: no IM or group sources, no merging, no
        // local overrides and no sorting.
        if (AppConfig.isMockMode) {
            ApiProvider.getApiService().getConversations(userId)
        } else {
            // Each source falls back to an empty list on failure; results are merged, then pinned first, newest first.
            val imConversations = runCatching { IMClient.getConversations() }.getOrDefault(emptyList())
            val serverConversations = runCatching { ApiProvider.getApiService().getConversations(userId) }.getOrDefault(emptyList())
            // Concatenation order matters for merging: IM entries come first and keep their place,
            // and a later server or group entry that matches one is folded into it rather than
            // added. In the sort, descending on a Boolean puts pinned (true) ahead of unpinned,
            // and ties go to the larger lastMessageTime.
            val guideGroups = runCatching {
                ApiProvider.getApiService().getGroups(userId).map { it.toConversation() }
            }.getOrDefault(emptyList())
            (imConversations + serverConversations + guideGroups)
                .let { merged -> mergeConversations(merged) }
                .let { conversations -> ConversationUiSync.applyLocalOverrides(conversations) }
                .sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.lastMessageTime })
        }
    }

    /**
     * Callers that omit the type get a private group.
     */
    suspend fun createGroup(
        userId: String,
        name: String,
        memberIds: List<String>,
        type: GroupType = GroupType.PRIVATE
    ): GroupInfo = call { ApiProvider.getApiService().createGroup(userId, name, memberIds, type) }

    suspend fun getFriends(userId: String): List<Friend> = call {
        ApiProvider.getApiService().getFriends(userId)
    }

    suspend fun getProfile(userId: String): UserProfile = call {
        ApiProvider.getApiService().getProfile(userId)
    }

    suspend fun searchUser(userId: String, query: String): UserSearchResult? = call {
        ApiProvider.getApiService().searchUser(userId, query)
    }

    suspend fun getTeams(userId: String): List<Team> = call {
        ApiProvider.getApiService().getTeams(userId)
    }

    suspend fun sendFriendRequest(userId: String, friendId: String, message: String) {
        // The request's source is always sent as the fixed value "search".
        call { ApiProvider.getApiService().sendFriendRequest(userId, friendId, message, "search") }
    }

    suspend fun deleteLobster(userId: String, lobsterId: String) {
        call { ApiProvider.getApiService().deleteLobster(userId, lobsterId) }
    }

    /**
     * Goes through the service's createClaw endpoint.
     */
    suspend fun createMainLobster(userId: String, request: AdoptClawRequest): ClawProfile = call {
        ApiProvider.getApiService().createClaw(userId, request)
    }

    suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult = call {
        ApiProvider.getApiService().getPipelineStatus(pipelineId)
    }

    suspend fun getLobsters(userId: String): List<ClawProfile> = call {
        ApiProvider.getApiService().getLobsters(userId)
    }

    suspend fun submitGuideQueryTasks(
        userId: String,
        queryIds: List<String>
    ): GuideQuerySubmitResult = call {
        ApiProvider.getApiService().submitGuideQueryTasks(userId, queryIds)
    }

    suspend fun openFaceToFaceRoom(
        userId: String,
        code: String
    ): List<FaceToFaceRoomMember> = call {
        ApiProvider.getApiService().openFaceToFaceRoom(userId, code)
    }

    suspend fun closeFaceToFaceRoom(userId: String, code: String) {
        call { ApiProvider.getApiService().closeFaceToFaceRoom(userId, code) }
    }

    suspend fun createFaceToFaceGroup(
        userId: String,
        code: String,
        groupName: String = ""
    ): GroupInfo = call {
        ApiProvider.getApiService().createFaceToFaceGroup(userId, code, groupName)
    }

    /**
     * rawConversationId defaults to empty and is passed to IMClient unchanged.
     */
    suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        pinned: Boolean
    ) {
        call { IMClient.pinConversation(conversationId, conversationType, rawConversationId, pinned) }
    }

    suspend fun muteConversation(userId: String, conversationId: String, muted: Boolean) {
        call { ApiProvider.getApiService().muteConversation(userId, conversationId, muted) }
    }

    suspend fun deleteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = ""
    ) {
        // Deletion goes through IMClient. In mock mode, where the IM calls are no-ops, the mock
        // server list records the delete too, so the conversation stays gone on the next load.
        call {
            // The user id comes from AuthState, not from a parameter. The mock delete runs before
            // the IM delete, so if it throws, the IM delete is skipped.
            if (AppConfig.isMockMode) ApiProvider.apiService.deleteConversation(AuthState.userId(), conversationId)
            IMClient.deleteConversation(conversationId, conversationType, rawConversationId)
        }
    }

    suspend fun getSystemNotifications(userId: String): List<SystemNotificationItem> = call {
        ApiProvider.apiService.getSystemNotifications(userId)
    }

    /**
     * Only the first page is ever requested, so pageSize caps how many templates come back.
     */
    suspend fun getPublicGroups(pageSize: Int): List<PublicGroupTemplate> = call {
        ApiProvider.apiService.getPublicGroups(page = 1, pageSize = pageSize).items
    }

    suspend fun claimPublicGroup(publicGroupId: String, groupName: String): ClaimPublicGroupResult = call {
        ApiProvider.apiService.claimPublicGroup(publicGroupId, groupName)
    }
}

/**
 * 合并多来源会话：同一会话（按 id 或原始 id 匹配）只保留一条，摘要取较新的一方。
 */
private fun mergeConversations(conversations: List<Conversation>): List<Conversation> {
    // Each incoming item is compared with every kept item, which makes the merge quadratic in the
    // input size; output order follows first appearance.
    val merged = mutableListOf<Conversation>()
    conversations.forEach { incoming ->
        val index = merged.indexOfFirst {
            isConversationMatched(it, incoming.id, incoming.conversationType, incoming.rawConversationId)
        }
        // For example, with input [A, B, A2], where A2 matches A by id or raw id, the output is
        // [mergePendingConversation(A, A2), B]. The already kept entry is passed first and the
        // incoming one second.
        if (index >= 0) merged[index] = mergePendingConversation(merged[index], incoming) else merged.add(incoming)
    }
    return merged
}

/**
 * 将群聊信息转换为会话
 */
private fun GroupInfo.toConversation(): Conversation {
    // A blank lastMessage becomes a localized placeholder. A null lastMessageTime falls back to
    // the parsed updatedAt. The raw id is the group id prefixed with "GROUP", so id "42" gives
    // "GROUP42". Unread count is always 0 and lobsterStatus is always "completed".
    return Conversation(
        id = id,
        clawName = name,
        clawAvatar = avatar,
        lastMessage = lastMessage.ifBlank { L10n.text(R.string.pages_conversationlist_group_last_message) },
        lastMessageTime = lastMessageTime ?: parseGroupTime(updatedAt),
        unreadCount = 0,
        conversationType = ConversationType.GROUP,
        rawConversationId = "GROUP$id",
        lobsterStatus = "completed",
        imGroupId = imGroupId
    )
}

/**
 * Parses updatedAt as an ISO-8601 instant with Instant.parse and returns epoch milliseconds. A
 * blank or unparsable value gives the current time, which makes that group sort as the newest
 * conversation.
 */
private fun parseGroupTime(raw: String): Long {
    if (raw.isBlank()) return System.currentTimeMillis()
    return try {
        Instant.parse(raw).toEpochMilli()
    } catch (_: DateTimeParseException) {
        System.currentTimeMillis()
    }
}
