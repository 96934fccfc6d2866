package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.api.SmartGroupCreateLaunchResult
import com.peldavo.claw.pages.discover.model.AgentTeam

class DiscoverViewModel : BaseViewModel() {

    private val api = DiscoverApi()

    private var suppressPersonalAutoEnter = false

    // Team template ids whose claim is in flight; while any remain, personal auto-enter stays suppressed.
    private val teamAutoEnterGuardIds = mutableSetOf<String>()

    companion object

    fun removeSmartPartyAgent(agentId: Int) {
        // The agent list is frozen while a create request is in flight.
        if (isSmartPartyCreating) return
        val currentDialog = smartPartyDialogState
        if (!currentDialog.isPresented) return
        val plan = smartPartyPlans.getOrNull(currentDialog.planIndex) ?: return
        // The plan's host agent can never be removed.
        if (agentId == plan.hostAgentId) return
        val nextAgents = currentDialog.agents.filterNot { it.id == agentId }
        // A plan needs at least three agents, so removing one from a three-agent dialog is refused
        // with an error rather than leaving two.
        if (nextAgents.size < 3) {
            emitError(L10n.text(R.string.pages_discover_smart_party_min_agents))
            return
        }
        smartPartyDialogState = currentDialog.copy(agents = nextAgents)
    }

    fun createSmartPartyGroup() {
        val currentDialog = smartPartyDialogState
        val plan = smartPartyPlans.getOrNull(currentDialog.planIndex) ?: return
        if (!currentDialog.isPresented || isSmartPartyCreating) return
        val topic = currentDialog.topic.trim()
        // An empty custom name falls back to the plan's name. The request is refused only if both
        // are blank.
        val groupName = currentDialog.groupName.trim().ifBlank { plan.groupName.trim() }
        if (topic.isBlank()) {
            emitError(L10n.text(R.string.pages_discover_smart_party_topic_required))
            return
        }
        if (groupName.isBlank()) {
            emitError(L10n.text(R.string.pages_discover_smart_party_group_name_required))
            return
        }
        if (currentDialog.agents.isEmpty()) return
        // Set before launching so a second tap is ignored. Both callbacks clear it, so a failure
        // re-enables the dialog.
        isSmartPartyCreating = true
        launch(false, {
            api.createSmartGroup(
                topic = topic,
                groupName = groupName,
                hostAgentId = plan.hostAgentId,
                agents = currentDialog.agents
            )
        }, {
            isSmartPartyCreating = false
            // On success the dialog closes and the plans are dropped, and the result is handed on
            // for navigation.
            smartPartyDialogState = SmartPartyDialogState.hidden
            smartPartyPlans = emptyList()
            launchSmartGroupResult(it)
        }, {
            isSmartPartyCreating = false
        })
    }

    private fun launchSmartGroupResult(result: SmartGroupCreateLaunchResult) {
        val groupId = result.groupId.trim()
        // Without a group id there is no chat to open, so it is reported as a creation failure.
        if (groupId.isBlank()) {
            emitError(L10n.text(R.string.pages_discover_smart_party_create_failed))
            return
        }
        val prompt = result.prompt.trim()
        if (prompt.isNotBlank()) {
            DiscoverConversationLaunchBridge.savePrompt(prompt, groupId)
        }
        // The title falls back to the group id when the server returns no name.
        val targetTitle = result.groupName.trim().ifBlank { groupId }
        pendingGroupChatTarget = PendingGroupChatTarget(
            sessionId = groupId,
            title = targetTitle,
            sourceGroupId = groupId,
            prompt = prompt
        )
    }

    fun loadSmartPartyPromptsIfNeeded(force: Boolean = false) {
        resetSmartPartyState()
    }

    fun claimTeam(team: AgentTeam, customTeamName: String = "", customTeamDescription: String = "") {
        if (!MainAgentSupport.isReadyForDiscover()) {
            emitError("Agent正在来的路上...")
            return
        }
        val normalizedTeamId = team.id.trim()
        if (normalizedTeamId.isBlank()) return
        // Check order matters. A team already ready opens its chat, one still creating is ignored,
        // and only an unclaimed, enabled team with no claim in flight goes on to claim.
        if (teamPrimaryActionState(team) == TeamPrimaryActionState.ENTER_CHAT) {
            openTeamChat(normalizedTeamId)
            return
        }
        if (teamPrimaryActionState(team) == TeamPrimaryActionState.CREATING) return
        if (team.claimed || !team.enabled || isClaimingTeam(normalizedTeamId)) return
        if (isPublicGroupTemplate(team)) {
            claimPublicGroupTeam(team)
            return
        }

        // Creating state is shown before the request. The id is added to the guard so personal
        // auto-enter stays off until every team claim settles.
        autoEnterTeamTemplateId = normalizedTeamId
        teamAutoEnterGuardIds.add(normalizedTeamId)
        suppressPersonalAutoEnter = true
        claimingTeamIds = claimingTeamIds + normalizedTeamId
        failedTeamClaimIds = failedTeamClaimIds - normalizedTeamId
        upsertTeamClaimCreatingState(
            templateTeamId = normalizedTeamId,
            expectedTeamName = team.name
        )

        launch(false, {
            api.claimAgentTeam(
                team = team,
                customTeamName = customTeamName,
                customTeamDescription = customTeamDescription
            )
        }, {
            claimingTeamIds = claimingTeamIds - normalizedTeamId
            val resolvedTeamName = it.teamName.ifBlank { team.name }
            upsertTeamClaimCreatingState(
                templateTeamId = normalizedTeamId,
                claimedTeamId = it.teamId,
                expectedTeamName = resolvedTeamName
            )
            // A group id in the reply means the chat exists now. Otherwise group creation is
            // polled until it appears.
            if (it.groupId.trim().isNotBlank()) {
                markTeamClaimReady(normalizedTeamId, it)
            } else {
                startPollingTeamGroupCreation(normalizedTeamId, it.teamId, resolvedTeamName)
            }
            refresh()
        }, {
            claimingTeamIds = claimingTeamIds - normalizedTeamId
            failedTeamClaimIds = failedTeamClaimIds + normalizedTeamId
            // Cleared only if no later claim has taken over the auto-enter target.
            if (autoEnterTeamTemplateId == normalizedTeamId) {
                autoEnterTeamTemplateId = null
            }
            teamAutoEnterGuardIds.remove(normalizedTeamId)
            // Suppression lifts only when this was the last guarded claim.
            if (teamAutoEnterGuardIds.isEmpty()) {
                suppressPersonalAutoEnter = false
            }
            removeTeamClaimState(normalizedTeamId)
        })
    }

    private fun claimPublicGroupTeam(team: AgentTeam, retryFailed: Boolean = true) {
        if (!MainAgentSupport.isReadyForDiscover()) {
            emitError("Agent正在来的路上...")
            return
        }
        val normalizedTeamId = team.id.trim()
        if (normalizedTeamId.isBlank() || !team.enabled || isClaimingTeam(normalizedTeamId)) return

        autoEnterTeamTemplateId = normalizedTeamId
        teamAutoEnterGuardIds.add(normalizedTeamId)
        suppressPersonalAutoEnter = true
        claimingTeamIds = claimingTeamIds + normalizedTeamId
        failedTeamClaimIds = failedTeamClaimIds - normalizedTeamId
        upsertTeamClaimCreatingState(
            templateTeamId = normalizedTeamId,
            expectedTeamName = team.name
        )

        launch(false, {
            api.claimPublicGroup(team = team, retryFailed = retryFailed)
        }, {
            claimingTeamIds = claimingTeamIds - normalizedTeamId
            // A false result means the group is not ready yet, so creating state is kept and the
            // claim is polled.
            val completed = handlePublicGroupClaimResult(team, it, emitFailedToast = true)
            if (!completed) {
                val resolvedTeamName = it.teamName.ifBlank { team.name }
                upsertTeamClaimCreatingState(
                    templateTeamId = normalizedTeamId,
                    claimedTeamId = it.teamId,
                    expectedTeamName = resolvedTeamName
                )
                startPollingPublicGroupClaim(team)
                refresh()
            }
        }, {
            claimingTeamIds = claimingTeamIds - normalizedTeamId
            markPublicGroupClaimRetryable(normalizedTeamId)
        })
    }

}
