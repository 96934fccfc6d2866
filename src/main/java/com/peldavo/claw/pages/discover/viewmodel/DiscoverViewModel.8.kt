package com.peldavo.claw.pages.discover.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationDeleteSyncType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.discover.api.ClaimAgentTeamResult
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.model.AgentTeam
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DiscoverViewModel(
    private val api: DiscoverApi
) : BaseViewModel() {

    private val personalAgentPollingJobs = mutableMapOf<Int, Job>()

    private fun startPollingPersonalAgentDeploy(publicAgentId: Int) {
        if (publicAgentId <= 0) return
        // At most one active poll runs per agent. A finished or cancelled job is replaced.
        if (personalAgentPollingJobs[publicAgentId]?.isActive == true) return
        if (!AuthState.hasSession()) return

        val job = viewModelScope.launch {
            while (isActive) {
                // Removing the agent's deploy state stops the loop on its next pass.
                val current = personalAgentDeployStates[publicAgentId] ?: break
                // A failed request counts as no answer, and polling tries again after the delay.
                val resolved = runCatching {
                    api.resolvePublicAgentDeployState(current.clawId, current.pipelineId)
                }.getOrNull()
                if (resolved != null) {
                    // Blank fields in the response keep the previous values, so a partial answer
                    // never wipes known ids or status.
                    val merged = current.copy(
                        clawId = resolved.clawId.trim().ifBlank { current.clawId },
                        clawName = resolved.clawName.trim().ifBlank { current.clawName },
                        pipelineId = resolved.pipelineId.trim().ifBlank { current.pipelineId },
                        lobsterStatus = resolved.lobsterStatus.trim().ifBlank { current.lobsterStatus },
                        updatedAtMillis = System.currentTimeMillis()
                    )
                    // Poll ticks update memory only and are not written to the cache.
                    upsertPersonalAgentDeployState(merged, persist = false)
                    when {
                        resolved.ready -> {
                            markPersonalAgentClaimReady(publicAgentId, resolved)
                            refresh()
                            break
                        }
                        resolved.failed -> {
                            markPersonalAgentClaimFailed(publicAgentId)
                            break
                        }
                    }
                }
                // This 2s wait also follows a failed or unfinished check, so a stuck deploy is
                // polled until cancelled.
                delay(2_000)
            }
        }
        personalAgentPollingJobs[publicAgentId] = job
        job.invokeOnCompletion {
            // Compare by identity, because a newer job may already be stored under this id, and a
            // finishing old job must not remove it.
            if (personalAgentPollingJobs[publicAgentId] === job) {
                personalAgentPollingJobs.remove(publicAgentId)
            }
        }
    }

    internal fun normalizeTeamClaimStates(teams: List<AgentTeam>) {
        val teamMap = teams.mapNotNull { item ->
            val id = item.id.trim()
            if (id.isBlank()) null else id to item
        }.toMap()
        // An empty or all-blank list leaves every claim state alone, so an empty load cannot clear
        // them.
        if (teamMap.keys.isEmpty()) return

        // Only teams in the list that are not claimed and not being created are dropped. Ids
        // missing from the list are kept.
        val staleIds = teamClaimStates.keys.filter { id ->
            val team = teamMap[id] ?: return@filter false
            !team.claimed && teamClaimStates[id]?.creating != true
        }.toSet()
        if (staleIds.isEmpty()) return

        val nextClaimStates = teamClaimStates.toMutableMap()
        staleIds.forEach { id ->
            nextClaimStates.remove(id)
            teamGroupPollingJobs.remove(id)?.cancel()
        }
        teamClaimStates = nextClaimStates
        failedTeamClaimIds = failedTeamClaimIds - staleIds
    }

    private fun observeConversationDelete() {
        viewModelScope.launch {
            ConversationUiSync.observeDeleteUpdates().collect { update ->
                // Drop claim state for team groups that were deleted
                if (update.kind != ConversationDeleteSyncType.DELETE_UPDATED) return@collect
                update.groupDeleted.forEach { groupState ->
                    val groupId = groupState.groupId?.trim().orEmpty()
                    val deleted = groupState.deleted == true
                    if (groupId.isNotBlank() && deleted) {
                        removeTeamClaimState(groupId)
                    }
                }
            }
        }
    }

    private fun upsertTeamClaimCreatingState(
        templateTeamId: String,
        claimedTeamId: String = "",
        expectedTeamName: String = ""
    ) {
        val teamId = templateTeamId.trim()
        if (teamId.isBlank()) return
        val existed = teamClaimStates[teamId]
        // A blank argument keeps the stored value. The group fields always come from the stored
        // state.
        val resolvedClaimedTeamId = claimedTeamId.trim().ifBlank { existed?.claimedTeamId.orEmpty() }
        val resolvedExpectedTeamName = expectedTeamName.trim().ifBlank { existed?.expectedTeamName.orEmpty() }
        // Name order: the argument, then the stored state, then the listed team's name, else
        // empty.
        val fallbackExpectedTeamName = resolvedExpectedTeamName.ifBlank {
            agentTeams.firstOrNull { it.id.trim() == teamId }?.name.orEmpty()
        }
        teamClaimStates = teamClaimStates.plus(
            teamId to TeamClaimRuntimeState(
                templateTeamId = teamId,
                claimedTeamId = resolvedClaimedTeamId,
                expectedTeamName = fallbackExpectedTeamName,
                creating = true,
                groupId = existed?.groupId.orEmpty(),
                groupName = existed?.groupName.orEmpty(),
                updatedAtMillis = System.currentTimeMillis()
            )
        )
        persistDiscoverCache()
    }

    private fun markTeamClaimReady(templateTeamId: String, result: ClaimAgentTeamResult) {
        val teamId = templateTeamId.trim()
        if (teamId.isBlank()) return
        val groupId = result.groupId.trim()
        // Without a group id nothing changes, and the state stays creating.
        if (groupId.isBlank()) return
        val existed = teamClaimStates[teamId]
        val claimedTeamId = result.teamId.trim().ifBlank { existed?.claimedTeamId.orEmpty() }
        val expectedTeamName = result.teamName.trim().ifBlank { existed?.expectedTeamName.orEmpty() }
        val fallbackExpectedTeamName = expectedTeamName.ifBlank {
            agentTeams.firstOrNull { it.id.trim() == teamId }?.name.orEmpty()
        }
        // When the group name is blank, the result's team name is used as given.
        val resolvedGroupName = result.groupName.trim().ifBlank { result.teamName }
        teamClaimStates = teamClaimStates.plus(
            teamId to TeamClaimRuntimeState(
                templateTeamId = teamId,
                claimedTeamId = claimedTeamId,
                expectedTeamName = fallbackExpectedTeamName,
                creating = false,
                groupId = groupId,
                groupName = resolvedGroupName,
                updatedAtMillis = System.currentTimeMillis()
            )
        )
        failedTeamClaimIds = failedTeamClaimIds - teamId
        teamGroupPollingJobs.remove(teamId)?.cancel()
        // Only the team waiting for auto-entry opens its chat. Clearing the id makes this happen
        // once.
        if (autoEnterTeamTemplateId == teamId) {
            val enterTeam = agentTeams.firstOrNull { it.id.trim() == teamId }
            enqueueGroupChatTarget(
                groupId = groupId,
                groupName = teamClaimStates[teamId]?.let { state ->
                    state.groupName.ifBlank { state.expectedTeamName }
                }.orEmpty(),
                rawGroupId = result.imGroupId.trim().ifBlank { teamClaimStates[teamId]?.groupId.orEmpty() },
                avatar = enterTeam?.avatar.orEmpty(),
                lastMessage = enterTeam?.description.orEmpty()
            )
            autoEnterTeamTemplateId = null
        }
        persistDiscoverCache()
    }

    companion object

    private val teamGroupPollingJobs = mutableMapOf<String, Job>()
}
