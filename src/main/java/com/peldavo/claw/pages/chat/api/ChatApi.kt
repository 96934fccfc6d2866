/*
 * Exposes chat-screen reads as suspend functions, each forwarding straight to
 * ApiProvider.apiService and returning its result unchanged. No state is held, so calls need no
 * order, but they must run in a coroutine.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember

object ChatApi {
    suspend fun history(
        conversationId: String,
        conversationType: ConversationType,
    ): List<Message> = ApiProvider.apiService.getMessages(conversationId, conversationType)

    /**
     * The parameters arrive group-first but go to the service user-first, so callers follow this
     * signature, not the service's.
     */
    suspend fun getGroupInfo(
        groupId: String,
        userId: String,
    ): GroupInfo = ApiProvider.apiService.getGroupInfo(userId, groupId)

    /**
     * The service receives groupId before inviteId, the reverse of this method's order.
     */
    suspend fun getGroupInviteInfo(
        inviteId: String,
        groupId: String,
    ): GroupInviteInfo = ApiProvider.apiService.getGroupInviteInfo(groupId, inviteId)

    suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult = ApiProvider.apiService.getPipelineStatus(pipelineId)

    /**
     * As in getGroupInfo, the user id goes to the service first.
     */
    suspend fun getGroupMembers(
        groupId: String,
        userId: String,
    ): List<GroupMember> = ApiProvider.apiService.getGroupMembers(userId, groupId)

    suspend fun getLobsters(userId: String): List<ClawProfile> = ApiProvider.apiService.getLobsters(userId)

    suspend fun getGroups(userId: String): List<GroupInfo> = ApiProvider.apiService.getGroups(userId)

    suspend fun getTeams(userId: String): List<Team> = ApiProvider.apiService.getTeams(userId)

    /**
     * The team id and user id swap places on the way to the service.
     */
    suspend fun getTeamMembers(
        teamId: String,
        userId: String,
    ): List<TeamMember> = ApiProvider.apiService.getTeamMembers(userId, teamId)

    /**
     * Unlike the group and team calls, the arguments pass through in the order given.
     */
    suspend fun getReplyThreadMessages(
        userId: String,
        conversationId: String,
        targetMessageId: String,
    ): List<Message> = ApiProvider.apiService.getReplyThreadMessages(userId, conversationId, targetMessageId)
}
