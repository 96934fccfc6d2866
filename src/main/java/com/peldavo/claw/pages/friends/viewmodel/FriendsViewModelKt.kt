/*
 * Turns team members into agent entries. It keeps only members that look like agents, then fills
 * each entry with localized work steps, a waiting status, and zero or empty activity figures.
 */
package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.teams.model.TeamAgentMember
import com.peldavo.claw.pages.teams.model.TeamAgentWorkStatus
import com.peldavo.claw.pages.teams.model.TeamMember

internal fun List<TeamMember>.toAgentMembers(): List<TeamAgentMember> = filter { member ->
    val userType = member.userType.trim().lowercase()
    val lobsterType = member.lobsterType.trim().lowercase()
    // Both type checks compare trimmed, lower-cased text. The prefix check on userId is
    // case-sensitive and untrimmed, so "Lobster_1" passes only through its type fields.
    userType.contains("lobster") ||
        lobsterType == "agent" ||
        member.userId.startsWith(prefix = "lobster_")
}.map { member ->
    val steps = listOf(
        L10n.text(R.string.pages_friends_team_work_context_sync),
        L10n.text(R.string.pages_friends_team_work_scope_confirm),
        L10n.text(R.string.pages_friends_team_work_current_task)
    )
    // The name falls back to userId when the nickname is blank, and the role falls back to a
    // localized default.
    TeamAgentMember(
        agentId = member.userId,
        name = member.nickname.ifBlank {
            member.userId
        },
        avatar = member.avatar,
        role = member.role.ifBlank { L10n.text(R.string.pages_friends_team_agent_role) },
        model = "",
        conversationCount = 0,
        status = TeamAgentWorkStatus.WAITING,
        lastActiveAt = "",
        currentTask = "",
        activeDurationSeconds = 0,
        todayMinutes = 0,
        totalMinutes = 0,
        tokenUsage = 0,
        workContents = steps
    )
}
