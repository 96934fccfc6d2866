/*
 * Keeps the team shown on the detail screen as Compose state and changes its members and agents
 * through TeamDetailApi, acting as the current AuthState user. Every public method returns early
 * without a session. Each change runs through BaseViewModel.launch without the loading indicator
 * and, on success, calls load with the same team id so the team is fetched again from the server.
 */
package com.peldavo.claw.pages.teamdetail.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.teamdetail.api.TeamDetailApi
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamAgentMember
import com.peldavo.claw.pages.teams.model.TeamMember

class TeamDetailViewModel(
    private val api: TeamDetailApi = TeamDetailApi()
) : BaseViewModel() {
    /**
     * Read by the UI as Compose state; stays null until a load succeeds, and load resets it to
     * null when there is no session.
     */
    var team: Team? by mutableStateOf(null)
        private set

    var agents: List<TeamAgentMember> by mutableStateOf(emptyList())
        private set

    init {
        ensureRealDataMode()
    }

    fun load(teamId: String) {
        ensureRealDataMode()
        // Clearing both values here means data from an earlier load is not kept once the session
        // is gone, and no request is made.
        if (!AuthState.hasSession()) {
            team = null
            agents = emptyList()
            return
        }
        // Uses launch's default loading setting, unlike the change methods; a null result from
        // getTeam is stored as is.
        launch(
            block = {
                api.getTeam(
                    userId = AuthState.userId(),
                    teamId = teamId
                )
            },
            onSuccess = { data: Team? ->
                team = data
                agents = emptyList()
            }
        )
    }

    fun removeMember(teamId: String, userId: String) {
        ensureRealDataMode()
        if (!AuthState.hasSession()) return
        // The refresh happens only in onSuccess, so the shown team changes only after the removal
        // call succeeds.
        launch(
            showLoading = false,
            block = {
                api.removeMember(
                    teamId = teamId,
                    operatorId = AuthState.userId(),
                    userId = userId
                )
            },
            onSuccess = {
                load(teamId)
            }
        )
    }

    fun addMember(teamId: String, targetUserId: String, role: String) {
        ensureRealDataMode()
        if (!AuthState.hasSession()) return
        // Input such as "  u1 " is sent as "u1"; an empty or all-whitespace id returns without a
        // request. The role is trimmed but may still be blank.
        val normalizedUserId = targetUserId.trim()
        if (normalizedUserId.isBlank()) return
        launch(
            showLoading = false,
            block = {
                api.addMember(
                    teamId = teamId,
                    operatorId = AuthState.userId(),
                    targetUserId = normalizedUserId,
                    role = role.trim()
                )
            },
            onSuccess = { _: TeamMember ->
                load(teamId)
            }
        )
    }

    fun removeAgent(teamId: String, agentId: String) {
        ensureRealDataMode()
        if (!AuthState.hasSession()) return
        launch(
            showLoading = false,
            block = {
                api.removeAgent(
                    teamId = teamId,
                    operatorId = AuthState.userId(),
                    agentId = agentId
                )
            },
            onSuccess = {
                load(teamId)
            }
        )
    }

    fun updateAgentRole(teamId: String, agent: TeamAgentMember, nextRole: String) {
        ensureRealDataMode()
        if (!AuthState.hasSession()) return
        launch(
            showLoading = false,
            block = {
                api.updateAgent(
                    teamId = teamId,
                    operatorId = AuthState.userId(),
                    agent = agent.copy(role = nextRole.trim().ifBlank { agent.role })
                )
            },
            onSuccess = {
                load(teamId)
            }
        )
    }

    private fun ensureRealDataMode() {
    }
}
