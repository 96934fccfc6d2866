package com.peldavo.claw.pages.conversationlist.api

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.common.network.api.GuideQuerySubmitResult
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.teams.model.Team

class ConversationListApi : BaseApi() {

    suspend fun getConversations(userId: String): List<Conversation> = call {
        // Mock mode returns the server list as it is: no IM data, no guide groups, no merge, no
        // local overrides and no sorting.
        if (AppConfig.isMockMode) {
            ApiProvider.getApiService().getConversations(userId)
        } else {
            // Each source falls back to an empty list on failure; results are merged, then pinned first, newest first.
            val imConversations = runCatching { IMClient.getConversations() }.getOrDefault(emptyList())
            val serverConversations = runCatching { ApiProvider.getApiService().getConversations(userId) }.getOrDefault(emptyList())
            // Guide groups are turned into Conversation entries so they can be merged with the
            // others. The overrides are applied after the merge so they reach every merged entry.
            // The sort comes last so that pin states set by the overrides decide the order.
            val guideGroups = runCatching {
                ApiProvider.getApiService().getGroups(userId).map { it.toConversation() }
            }.getOrDefault(emptyList())
            (imConversations + serverConversations + guideGroups)
                .let { merged -> mergeConversations(merged) }
                .let { conversations -> ConversationUiSync.applyLocalOverrides(conversations) }
                .sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.lastMessageTime })
        }
    }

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

    suspend fun searchUser(userId: String, query: String): UserSearchResult = call {
        ApiProvider.getApiService().searchUser(userId, query)
    }

    suspend fun getTeams(userId: String): List<Team> = call {
        ApiProvider.getApiService().getTeams(userId)
    }

    suspend fun sendFriendRequest(userId: String, friendId: String, message: String) {
        // Every friend request sent through this method is tagged with the fixed source "search".
        call { ApiProvider.getApiService().sendFriendRequest(userId, friendId, message, "search") }
    }

    suspend fun deleteLobster(userId: String, lobsterId: String) {
        call { ApiProvider.getApiService().deleteLobster(userId, lobsterId) }
    }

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
     * pinned has no default and comes after a parameter that does. Callers that leave out
     * rawConversationId must pass pinned by name.
     */
    suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        pinned: Boolean
    ) {
        // Pinning goes through IMClient, not the server API, so it needs no userId. Muting, below,
        // goes to the server instead.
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
        // Deletion goes only through IMClient. The server is not called here, so getConversations
        // may still get the conversation from the server list.
        call { IMClient.deleteConversation(conversationId, conversationType, rawConversationId) }
    }
}
