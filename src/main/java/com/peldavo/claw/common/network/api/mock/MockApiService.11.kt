package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ToggleShareAgentRequest
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.common.storage.FeatureMockRepository
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember
import kotlinx.coroutines.delay

object MockApiService : ApiService {
    /**
     * Profiles are keyed by trimmed user id and held only in memory.
     */
    private val claws: MutableMap<String, MutableList<ClawProfile>> = mutableMapOf()

    override suspend fun updateShareAgent(request: UpdateShareAgentRequest) {
        delay(160)
        updateMockSharedAgent(request = request, createIfNeeded = false)
    }

    override suspend fun toggleShareAgent(request: ToggleShareAgentRequest) {
        delay(160)
        val userId = AuthState.userId().trim()
        require(userId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }

        // A user with no entry gets an empty list, so an unknown agent fails the check below
        // rather than a missing-key lookup.
        val list = claws.getOrPut(userId) { mutableListOf() }
        // Ids match case-insensitively after trimming, so a request for "Ab1 " finds a stored
        // "ab1".
        val index = list.indexOfFirst { it.id.trim().equals(agentId, ignoreCase = true) }
        check(index >= 0) { L10n.text(R.string.error_user_not_found) }

        val updated = list[index]
        // Only an agent with a non-blank ownerPublicAgentId can be toggled; otherwise this throws
        // IllegalStateException and the stored profile stays as it was.
        check(updated.ownerPublicAgentId.trim().isNotBlank()) { "未发布过，无法切换分享状态" }
        list[index] = updated.copy(isShared = !updated.isShared)
    }

    override suspend fun getTeams(userId: String): List<Team> {
        delay(120)
        return FeatureMockRepository.listTeams()
    }

    override suspend fun createTeam(
        userId: String,
        name: String,
        description: String,
        publicTermId: String,
    ): Team {
        delay(160)
        return FeatureMockRepository.createTeam(name = name.trim(), initialMembers = listOf(TeamMember(userId, "我", "我", "owner")))
    }

    override suspend fun getTeamInfo(userId: String, teamId: String): Team {
        delay(120)
        // An unknown teamId yields a placeholder team with no members, named after the id, so
        // getTeamMembers returns an empty list instead of throwing.
        return FeatureMockRepository.listTeams().firstOrNull { it.id == teamId }
            ?: Team(teamId, teamId, emptyList(), nowIso(), nowIso())
    }

    override suspend fun getTeamMembers(userId: String, teamId: String): List<TeamMember> {
        delay(120)
        return getTeamInfo(userId, teamId).members
    }

    override suspend fun inviteTeamMember(teamId: String, operatorId: String, targetUserId: String, role: String) {
        delay(120)
        // The display name is the last four characters of the id; "user5678" gives "5678" with
        // initial "5".
        val name = targetUserId.takeLast(4).ifBlank { targetUserId }
        FeatureMockRepository.addTeamMembers(
            teamId,
            listOf(TeamMember(targetUserId, name, name.take(1), role.trim().ifBlank { "member" })),
        )
    }

    override suspend fun removeTeamMember(teamId: String, operatorId: String, targetUserId: String) {
        delay(120)
        FeatureMockRepository.removeTeamMember(teamId, targetUserId)
    }

    override suspend fun updateTeamMemberRole(teamId: String, operatorId: String, targetUserId: String, role: String) {
        delay(120)
        // An unknown team or member makes this a silent no-op.
        val team = FeatureMockRepository.listTeams().firstOrNull { it.id == teamId } ?: return
        val member = team.members.firstOrNull { it.userId == targetUserId } ?: return
        // Replace the member with a copy carrying the new role; a blank role keeps the old one.
        FeatureMockRepository.removeTeamMember(teamId, targetUserId)
        FeatureMockRepository.addTeamMembers(teamId, listOf(member.copy(role = role.trim().ifBlank { member.role })))
    }
}
