package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember

class RealApiService : ApiService {

    /**
     * These are in-memory caches keyed by conversation id. Apart from the clear cutoff written
     * through PreferenceManager, none of this state is persisted.
     */
    private val localGroupMessages = mutableMapOf<String, List<Message>>()
    private val localConversationMessages = mutableMapOf<String, List<Message>>()
    private val clearedConversationCutoffById = mutableMapOf<String, Long>()
    private val pinnedConversations = mutableSetOf<String>()
    private val mutedConversations = mutableSetOf<String>()
    private val deletedConversations = mutableSetOf<String>()

    private companion object

    override suspend fun getTeamInfo(userId: String, teamId: String): Team {
        val response = getBackend().getTeamInfo(
            TeamInfoRequest(
                currentUserId = userId,
                teamId = teamId,
            ),
        )
        // Falls back to a bare team named after its id when the payload can't be parsed.
        val parsed = requireData(response).toTeam()
            ?: Team(teamId, teamId, emptyList(), "", "")
        // Any failure from the member endpoint is swallowed, and an empty result is treated the
        // same way, so the members parsed from the team payload are kept.
        val membersFromEndpoint = runCatching {
            getTeamMembers(userId = userId, teamId = teamId)
        }.getOrNull().orEmpty()
        return parsed.copy(
            members = membersFromEndpoint.ifEmpty { parsed.members },
        )
    }

    override suspend fun getTeamMembers(userId: String, teamId: String): List<TeamMember> {
        val response = getBackend().getTeamMembers(
            TeamInfoRequest(
                currentUserId = userId,
                teamId = teamId,
            ),
        )
        return requireData(response).toTeamMembers()
    }

    override suspend fun inviteTeamMember(
        teamId: String,
        operatorId: String,
        targetUserId: String,
        role: String,
    ) {
        // A blank or whitespace-only role is sent as null rather than as an empty string.
        val response = getBackend().inviteTeamMember(
            TeamMemberOperationRequest(
                teamId = teamId,
                currentUserId = operatorId,
                targetUserId = targetUserId,
                targetRole = role.trim().ifBlank { null },
            ),
        )
        ensureSuccess(response)
    }

    override suspend fun removeTeamMember(
        teamId: String,
        operatorId: String,
        targetUserId: String,
    ) {
        val response = getBackend().removeTeamMember(
            TeamMemberOperationRequest(
                teamId = teamId,
                currentUserId = operatorId,
                targetUserId = targetUserId,
            ),
        )
        ensureSuccess(response)
    }

    override suspend fun updateTeamMemberRole(
        teamId: String,
        operatorId: String,
        targetUserId: String,
        role: String,
    ) {
        // The role is trimmed but sent even when blank.
        val response = getBackend().updateTeamMemberRole(
            TeamMemberOperationRequest(
                teamId = teamId,
                currentUserId = operatorId,
                targetUserId = targetUserId,
                targetRole = role.trim(),
            ),
        )
        ensureSuccess(response)
    }

    override suspend fun pinConversation(userId: String, conversationId: String, pinned: Boolean) {
        val request = ConversationOperationRequest(currentUserId = userId, conversationId = conversationId)
        val response = if (pinned) {
            getBackend().pinConversation(request)
        } else {
            getBackend().unpinConversation(request)
        }
        // The local set changes only after ensureSuccess returns, so it follows requests the
        // backend accepted.
        ensureSuccess(response)
        if (pinned) pinnedConversations.add(conversationId) else pinnedConversations.remove(conversationId)
    }

    override suspend fun muteConversation(userId: String, conversationId: String, muted: Boolean) {
        val request = ConversationOperationRequest(currentUserId = userId, conversationId = conversationId)
        val response = if (muted) {
            getBackend().muteConversation(request)
        } else {
            getBackend().unmuteConversation(request)
        }
        ensureSuccess(response)
        if (muted) mutedConversations.add(conversationId) else mutedConversations.remove(conversationId)
    }

    /**
     * Only in-memory state changes here, and no backend request is made.
     */
    override suspend fun deleteConversation(userId: String, conversationId: String) {
        val normalizedConversationId = conversationId.trim()
        // Both the trimmed id and its delete-normalized form are cleared. The linked set drops the
        // duplicate when they match, and blank candidates are skipped.
        val deleteCandidates = linkedSetOf(
            normalizedConversationId,
            normalizeConversationIdForDelete(normalizedConversationId),
        )
        deleteCandidates
            .filter { it.isNotBlank() }
            .forEach { candidate ->
                deletedConversations.add(candidate)
                pinnedConversations.remove(candidate)
                mutedConversations.remove(candidate)
                localConversationMessages.remove(candidate)
                localGroupMessages.remove(candidate)
            }
    }

    fun clearLocalConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) {
        val cacheCandidateIds = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = rawConversationId,
            conversationType = conversationType,
        )
        // One timestamp is shared so that every candidate id gets the same cutoff.
        val clearedAtMillis = System.currentTimeMillis()
        val currentUserId = AuthState.userId().trim()
        cacheCandidateIds.forEach { candidateId ->
            localConversationMessages.remove(candidateId)
            localGroupMessages.remove(candidateId)
            clearedConversationCutoffById[candidateId] = clearedAtMillis
            // Without a signed-in user the cutoff is held only in memory and is lost with this
            // instance.
            if (currentUserId.isNotBlank()) {
                PreferenceManager.saveConversationClearCutoff(
                    currentUserId,
                    candidateId,
                    clearedAtMillis,
                )
            }
        }
    }

}
