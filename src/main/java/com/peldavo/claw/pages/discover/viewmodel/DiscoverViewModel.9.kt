package com.peldavo.claw.pages.discover.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.discover.api.ClaimAgentTeamResult
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.model.AgentTeam
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DiscoverViewModel : BaseViewModel() {
    internal val api: DiscoverApi = DiscoverApi()
    private var suppressPersonalAutoEnter = false
    private val teamGroupPollingJobs = mutableMapOf<String, Job>()
    private val teamAutoEnterGuardIds = mutableSetOf<String>()
    
/**
 * Queues a one-time group chat target for another page to consume.
 *
 * Blank ids and ids equal to the already pending target are ignored.
 */
private fun enqueueGroupChatTarget(
    groupId: String,
    groupName: String = "",
    rawGroupId: String = "",
    avatar: String = "",
    lastMessage: String = "",
) {
    val normalizedGroupId = groupId.trim()
    if (normalizedGroupId.isBlank()) return
    // A target equal to the one already pending is not queued again.
    if (pendingGroupChatTarget?.groupId == normalizedGroupId) return
    
    pendingGroupChatTarget = PendingGroupChatTarget(
        groupId = normalizedGroupId,
        groupName = groupName.trim(),
        rawGroupId = rawGroupId.trim(),
        avatar = avatar.trim(),
        lastMessage = lastMessage.trim(),
    )
}
    
                /**
                 * Handles a public group creation/claim result.
                 *
                 * Returns false while the group is still pending (not completed and no group id yet),
                 * and true once the result has been handled, either as ready or as failed.
                 */
                private fun handlePublicGroupClaimResult(
                    team: AgentTeam,
                    result: ClaimAgentTeamResult,
                    emitFailedToast: Boolean,
                ): Boolean {
                    val normalizedTeamId = team.id.trim()
                    // A blank team id reports the result as handled so callers stop waiting; no
                    // state is touched.
                    if (normalizedTeamId.isBlank()) return true
                    val createdGroupId = result.groupId.trim()
                    val normalizedStatus = result.groupStatus.trim().lowercase()
                    // A "failed" status is checked first, so it wins even when a group id came
                    // back; otherwise either "completed" or a non-blank group id counts as ready.
                    val finalPublicGroupReady = normalizedStatus == "completed" || createdGroupId.isNotBlank()
                    if (normalizedStatus == "failed") {
                        markPublicGroupClaimRetryable(normalizedTeamId)
                        if (emitFailedToast) {
                            emitError(L10n.text(R.string.pages_discover_public_group_create_failed))
                        }
                        return true
                    }
                    if (!finalPublicGroupReady) {
                        return false
                    }
                    // Completed with no group id cannot be entered, so it is treated the same as a
                    // failed status.
                    if (createdGroupId.isBlank()) {
                        markPublicGroupClaimRetryable(normalizedTeamId)
                        if (emitFailedToast) {
                            emitError(L10n.text(R.string.pages_discover_public_group_create_failed))
                        }
                        return true
                    }
                    val prompt = team.defaultQuery.trim()
                    if (prompt.isNotBlank()) {
                        // The prompt is keyed by the new group id, so the conversation opened for
                        // that group can pick it up.
                        DiscoverConversationLaunchBridge.savePrompt(
                            prompt = prompt,
                            conversationId = createdGroupId,
                        )
                    }
                    markTeamClaimReady(
                        templateTeamId = normalizedTeamId,
                        result = result.copy(
                            teamName = result.teamName.ifBlank { team.name },
                            groupName = result.groupName.ifBlank { team.name },
                            imGroupId = result.imGroupId.ifBlank { createdGroupId },
                        )
                    )
                    refresh()
                    return true
                }
    
                /**
                 * Marks a failed public group claim as retryable and releases its claim and auto-enter state.
                 */
                private fun markPublicGroupClaimRetryable(normalizedTeamId: String) {
                    if (normalizedTeamId.isBlank()) return
                    failedTeamClaimIds = failedTeamClaimIds + normalizedTeamId
                    // clearFailure is false so the failure id added just above is kept.
                    removeTeamClaimState(normalizedTeamId, clearFailure = false)
                    if (autoEnterTeamTemplateId == normalizedTeamId) {
                        autoEnterTeamTemplateId = null
                    }
                    teamAutoEnterGuardIds.remove(normalizedTeamId)
                    // Personal auto-enter stays suppressed until no team is still guarding it.
                    if (teamAutoEnterGuardIds.isEmpty()) {
                        suppressPersonalAutoEnter = false
                    }
                }
    
                private fun removeTeamClaimState(templateTeamId: String, clearFailure: Boolean = true) {
                    val normalizedTeamId = templateTeamId.trim()
                    if (normalizedTeamId.isBlank()) return
    
                    val removed = teamClaimStates.containsKey(normalizedTeamId)
                    // With no stored claim state this returns early, so the polling job is not
                    // cancelled and the cache is not written.
                    if (!removed) return
    
                    val nextMap = teamClaimStates - normalizedTeamId
                    teamClaimStates = nextMap
                    if (clearFailure) {
                        failedTeamClaimIds = failedTeamClaimIds - normalizedTeamId
                    }
                    teamGroupPollingJobs.remove(normalizedTeamId)?.cancel()
                    persistDiscoverCache()
                }
            
            
                internal fun removeTeamClaimStateByGroup(groupId: String) {
                    val normalizedGroupId = normalizeGroupConversationId(groupId)
                    if (normalizedGroupId.isBlank()) return
                    // Both sides go through normalizeGroupConversationId, so differently formatted
                    // ids for one group still match.
                    val templateIdsToRemove = teamClaimStates.values
                        .filter { normalizeGroupConversationId(it.groupId) == normalizedGroupId }
                        .map { it.templateTeamId }
                        .toSet()
                    if (templateIdsToRemove.isEmpty()) return
                    val nextMap = teamClaimStates.toMutableMap()
                    templateIdsToRemove.forEach { templateTeamId ->
                        nextMap.remove(templateTeamId)
                        teamGroupPollingJobs.remove(templateTeamId)?.cancel()
                    }
                    teamClaimStates = nextMap
                    failedTeamClaimIds = failedTeamClaimIds - templateIdsToRemove
                    // Teams whose claim was dropped show as unclaimed again.
                    agentTeams = agentTeams.map { team ->
                        if (team.id.trim() in templateIdsToRemove) {
                            team.copy(claimed = false)
                        } else {
                            team
                        }
                    }
                    if (autoEnterTeamTemplateId in templateIdsToRemove) {
                        autoEnterTeamTemplateId = null
                    }
                    teamAutoEnterGuardIds.removeAll(templateIdsToRemove)
                    if (teamAutoEnterGuardIds.isEmpty()) {
                        suppressPersonalAutoEnter = false
                    }
                    persistDiscoverCache()
                }

            /**
             * Polls up to 30 times, 2 seconds apart, for the group of a claimed team.
             * If no group appears, the claim is marked as failed and its auto-enter state is released.
             */
            private fun startPollingTeamGroupCreation(
                templateTeamId: String,
                claimedTeamId: String,
                expectedTeamName: String,
            ) {
                val normalizedTemplateTeamId = templateTeamId.trim()
                if (normalizedTemplateTeamId.isBlank()) return
                // Only one active poll per template id; a second call while one runs is a no-op.
                if (teamGroupPollingJobs[normalizedTemplateTeamId]?.isActive == true) return
                // Without a session, no polling starts and the claim stays as it is.
                if (!AuthState.hasSession()) return
        
                val job = viewModelScope.launch {
                    repeat(30) { attempt ->
                        val resolved = runCatching {
                            api.resolveClaimedTeamGroup(
                                templateTeamId = normalizedTemplateTeamId,
                                teamId = claimedTeamId,
                                expectedTeamName = expectedTeamName,
                            )
                        }.getOrNull()
                        if (resolved?.groupId?.trim()?.isNotBlank() == true) {
                            markTeamClaimReady(normalizedTemplateTeamId, resolved)
                            refresh()
                            return@launch
                        }
                        // No wait after the last attempt: 30 tries with 29 waits of 2 s, about 58
                        // s of delay in total.
                        if (attempt < 29) delay(2_000)
                    }
                    // Reached only when all 30 attempts found no group.
                    if (autoEnterTeamTemplateId == normalizedTemplateTeamId) {
                        autoEnterTeamTemplateId = null
                    }
                    failedTeamClaimIds = failedTeamClaimIds + normalizedTemplateTeamId
                    teamAutoEnterGuardIds.remove(normalizedTemplateTeamId)
                    if (teamAutoEnterGuardIds.isEmpty()) {
                        suppressPersonalAutoEnter = false
                    }
                }
        
                teamGroupPollingJobs[normalizedTemplateTeamId] = job
                job.invokeOnCompletion {
                    // The identity check keeps an older job's completion from removing a newer job
                    // stored under the same id.
                    if (teamGroupPollingJobs[normalizedTemplateTeamId] === job) {
                        teamGroupPollingJobs.remove(normalizedTemplateTeamId)
                    }
                }
            }
        companion object
    }
