/*
 * Wraps the team service calls for a team detail screen, each one inside the base class's call
 * block. The member list is narrowed to agent-like members. Each of those becomes a display model
 * whose work status and task text both come from one trimmed, lowercased deploy status. Adding a
 * member returns a TeamMember built from the inputs, not from any response. Agents and people are
 * removed through the same service call.
 */
package com.peldavo.claw.pages.teamdetail.api

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamAgentMember
import com.peldavo.claw.pages.teams.model.TeamAgentWorkStatus
import com.peldavo.claw.pages.teams.model.TeamMember

class TeamDetailApi : BaseApi() {

    suspend fun getTeam(
        userId: String,
        teamId: String,
    ): Team = call {
        ApiProvider.apiService.getTeamInfo(userId, teamId)
    }

    suspend fun getTeamAgents(
        userId: String,
        teamId: String,
    ): List<TeamAgentMember> = call {
        // Keeps only members that pass isAgentMember and maps each of them in the order the
        // service returns them.
        ApiProvider.apiService.getTeamMembers(userId, teamId)
            .filter { it.isAgentMember() }
            .map { member ->
                val deployStatus = member.lobsterStatus.trim().lowercase()
                // For example, " Active " becomes "active" and maps to WORKING. Any other value,
                // "failed" included, falls to IDLE.
                val workStatus = when (deployStatus) {
                    "active", "completed" -> TeamAgentWorkStatus.WORKING
                    "creating" -> TeamAgentWorkStatus.WAITING
                    else -> TeamAgentWorkStatus.IDLE
                }
                // Here failed, inactive and deleted each get their own text, while "completed"
                // shares the running text with "active".
                val currentTask = when (deployStatus) {
                    "active", "completed" -> L10n.text(R.string.common_deploy_status_running)
                    "failed" -> L10n.text(R.string.common_deploy_status_failed)
                    "inactive" -> L10n.text(R.string.common_deploy_status_inactive)
                    "deleted" -> L10n.text(R.string.common_deploy_status_deleted)
                    "creating" -> L10n.text(R.string.common_deploy_status_creating)
                    else -> L10n.text(R.string.common_deploy_status_unknown)
                }
                // This call never fills usage or activity, so they stay fixed at zero or empty.
                TeamAgentMember(
                    agentId = member.userId,
                    name = member.nickname.ifBlank { member.userId },
                    avatar = member.avatar,
                    role = member.role.ifBlank { "agent" },
                    model = "",
                    conversationCount = 0,
                    status = workStatus,
                    lastActiveAt = "",
                    currentTask = currentTask,
                    activeDurationSeconds = 0,
                    todayMinutes = 0,
                    totalMinutes = 0,
                    tokenUsage = 0,
                    workContents = buildList {
                        // Lines are added only when non-blank after trimming, pipeline first, then
                        // failure reason.
                        val pipelineId = member.pipelineId.trim()
                        // The pipeline label is a literal string, while the failure line below
                        // goes through a localized format.
                        if (pipelineId.isNotBlank()) add("Pipeline: $pipelineId")
                        val deployFailureReason = member.deployFailureReason.trim()
                        if (deployFailureReason.isNotBlank()) {
                            add(L10n.text(R.string.common_deploy_failure_reason_format, deployFailureReason))
                        }
                    }
                )
            }
    }

    suspend fun removeMember(
        teamId: String,
        operatorId: String,
        userId: String,
    ): Unit = call {
        // Arguments go team, operator, user, unlike getTeam's user-first order.
        ApiProvider.apiService.removeTeamMember(teamId, operatorId, userId)
    }

    suspend fun addMember(
        teamId: String,
        operatorId: String,
        targetUserId: String,
        role: String,
    ): TeamMember = call {
        // The service result is not used. The returned member comes only from the arguments.
        ApiProvider.apiService.inviteTeamMember(
            teamId = teamId,
            operatorId = operatorId,
            targetUserId = targetUserId,
            role = role.trim(),
        )
        // For example, targetUserId "bob" with role "  " gives nickname "bob", avatar "b" and role
        // "member". An empty id gives an empty avatar.
        TeamMember(
            userId = targetUserId,
            nickname = targetUserId,
            avatar = targetUserId.take(1),
            role = role.trim().ifBlank { "member" }
        )
    }

    suspend fun updateAgent(
        teamId: String,
        operatorId: String,
        agent: TeamAgentMember,
    ): Unit = call {
        // The role is sent untrimmed.
        ApiProvider.apiService.updateTeamMemberRole(
            teamId = teamId,
            operatorId = operatorId,
            targetUserId = agent.agentId,
            role = agent.role,
        )
    }

    suspend fun removeAgent(
        teamId: String,
        operatorId: String,
        agentId: String,
    ): Unit = call {
        // Uses the same service call as removeMember, with the agent id as the target user.
        ApiProvider.apiService.removeTeamMember(teamId, operatorId, agentId)
    }
}

/**
 * A member counts as an agent if any of three tests passes: userType is "lobster", lobsterType is
 * "agent" (both compared after trim and lowercase), or userId begins with "lobster_", which is
 * case-sensitive and untrimmed.
 */
private fun TeamMember.isAgentMember(): Boolean {
    return userType.trim().lowercase() == "lobster" ||
        lobsterType.trim().lowercase() == "agent" ||
        userId.startsWith("lobster_")
}
