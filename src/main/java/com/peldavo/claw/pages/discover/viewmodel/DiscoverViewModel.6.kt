package com.peldavo.claw.pages.discover.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ShareAgentDetail
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.discover.api.DiscoverApi
import kotlinx.coroutines.launch

/**
 * Drives the share-agent dialog and opening a team's group chat; the API is a constructor
 * parameter so another instance can be passed in.
 */
class DiscoverViewModel @JvmOverloads constructor(internal val api: DiscoverApi = DiscoverApi()) : BaseViewModel() {

    fun openShareAgentDetails(agentId: String) {
        if (!canOpenShareAgent()) return

        // Ids are compared trimmed on both sides, so surrounding spaces in the argument or the
        // profile still match.
        val requestedAgentId = agentId.trim()
        if (requestedAgentId.isBlank()) {
            shareDialogState = ShareAgentDialogState.hidden
            return
        }

        // Show the details step right away while the owned agents are loaded.
        shareDialogState = ShareAgentDialogState(
            isPresented = true,
            step = ShareAgentStep.DETAILS,
            isLoadingAgents = false,
            isLoadingDetail = true,
            submittingAgentId = "",
            agents = emptyList(),
            allAgents = emptyList(),
            selectedAgentId = requestedAgentId,
            description = "",
            quickCommands = emptyList(),
            emptyStateKind = ShareAgentEmptyStateKind.NO_SHAREABLE_AGENTS,
            closeOnDetailsBack = true,
        )
        // The owned agents are fetched again, so the checks below use fresh data.
        launch(
            showLoading = false,
            operation = { api.getOwnedAgents() },
            onSuccess = { agents: List<ClawProfile> ->
                val selectedAgent = agents.firstOrNull { it.id.trim() == requestedAgentId }
                if (selectedAgent == null) {
                    // The checks run in order: unknown agent, main agent not ready, then agent not
                    // shareable. Each one hides the dialog and shows its own message.
                    shareDialogState = ShareAgentDialogState.hidden
                    emitError(L10n.text(R.string.pages_discover_unavailable))
                    return@launch
                }

                if (!hasReadyMainAgent(agents)) {
                    shareDialogState = ShareAgentDialogState.hidden
                    emitError(
                        L10n.text(R.string.pages_discover_share_main_not_ready),
                    )
                    return@launch
                }

                if (!canShareAgent(selectedAgent) || !isShareAgentReady(selectedAgent)) {
                    shareDialogState = ShareAgentDialogState.hidden
                    emitError(
                        L10n.text(R.string.pages_discover_share_empty_shareable),
                    )
                    return@launch
                }

                shareDialogState = shareDialogState.copy(
                    isPresented = true,
                    step = ShareAgentStep.DETAILS,
                    isLoadingAgents = false,
                    isLoadingDetail = true,
                    submittingAgentId = "",
                    agents = listOf(selectedAgent),
                    allAgents = agents,
                    selectedAgentId = selectedAgent.id,
                    description = selectedAgent.description.orEmpty(),
                    quickCommands = emptyList(),
                    closeOnDetailsBack = true,
                )
                loadShareAgentDetail(selectedAgent)
            },
            onError = {
                shareDialogState = ShareAgentDialogState.hidden
            },
        )
    }

    fun selectShareAgent(agentId: String) {
        // Ids that are not in the current list are ignored, so selectedAgentId always names a
        // listed agent.
        if (shareDialogState.agents.none { it.id == agentId }) {
            return
        }

        val selectedAgent = shareDialogState.agents.firstOrNull { it.id == agentId }
        // The detail is not fetched here, so loading stops and quick commands start empty.
        shareDialogState = shareDialogState.copy(
            isLoadingDetail = false,
            submittingAgentId = "",
            selectedAgentId = agentId,
            description = selectedAgent?.description.orEmpty(),
            quickCommands = emptyList(),
        )
    }

    /**
     * closeOnBack defaults to false, so back returns to the selection step unless the caller asks
     * otherwise.
     */
    fun goToShareAgentDetails(closeOnBack: Boolean = false) {
        val selectedAgent = selectedShareAgent()
            ?: selectFallbackShareAgentForDetails()
            ?: return
        shareDialogState = shareDialogState.copy(
            step = ShareAgentStep.DETAILS,
            isLoadingDetail = true,
            submittingAgentId = "",
            agents = if (shareDialogState.agents.any { it.id == selectedAgent.id }) {
                shareDialogState.agents
            } else {
                listOf(selectedAgent)
            },
            selectedAgentId = selectedAgent.id,
            description = selectedAgent.description,
            quickCommands = emptyList(),
            closeOnDetailsBack = closeOnBack,
        )
        loadShareAgentDetail(selectedAgent)
    }

    /**
     * If the detail request fails, the profile's own description is used and there are no quick
     * commands.
     */
    private fun loadShareAgentDetail(agent: ClawProfile) {
        launch(
            showLoading = false,
            operation = { api.getShareAgentDetail(agent.id) },
            onSuccess = { detail: ShareAgentDetail ->
                shareDialogState = shareDialogState.copy(
                    step = ShareAgentStep.DETAILS,
                    isLoadingDetail = false,
                    description = detail.description.ifBlank { agent.description },
                    quickCommands = detail.quickCommands,
                )
            },
            onError = {
                shareDialogState = shareDialogState.copy(
                    step = ShareAgentStep.DETAILS,
                    isLoadingDetail = false,
                    description = agent.description,
                    quickCommands = emptyList(),
                )
            },
        )
    }

    fun backToShareAgentSelection() {
        if (!shareDialogState.isPresented) return
        // Dialogs opened straight on the details step close on back, because they have no
        // selection step to return to.
        if (shareDialogState.closeOnDetailsBack) {
            closeShareAgentDialog()
            return
        }
        shareDialogState = shareDialogState.copy(
            step = ShareAgentStep.SELECT,
            isLoadingDetail = false,
            submittingAgentId = "",
            closeOnDetailsBack = false,
        )
    }

    fun updateShareDescription(value: String) {
        if (!shareDialogState.isPresented) return
        // Input is capped at 40 characters; a 50-character paste keeps the first 40.
        shareDialogState = shareDialogState.copy(description = value.take(40))
    }

    fun updateShareQuickCommand(index: Int, value: String) {
        // There are only three quick-command slots, at indexes 0 to 2.
        if (index !in 0 until 3) return
        // Pads the list to three entries, so editing index 2 of ["a"] gives ["a", "", value].
        val nextCommands = MutableList(3) { quickIndex ->
            shareDialogState.quickCommands.getOrNull(quickIndex).orEmpty()
        }
        nextCommands[index] = value.take(40)
        shareDialogState = shareDialogState.copy(quickCommands = nextCommands)
    }

    fun submitShareAgent() {
        val agent = selectedShareAgent() ?: return
        val description = shareDialogState.description.trim()
        val nextQuickCommands = normalizeQuickCommands(shareDialogState.quickCommands)
        // The description is checked before the quick commands, so only one error shows at a time.
        if (description.isBlank()) {
            emitError(L10n.text(R.string.pages_discover_share_description_required))
            return
        }
        if (nextQuickCommands.isEmpty()) {
            emitError(L10n.text(R.string.pages_discover_share_quick_command_required))
            return
        }
        val shareRuntimeAgentId = agent.id.trim()
        // A blank id stops the submit without any message.
        if (shareRuntimeAgentId.isBlank()) return

        val ownerPublicAgentId = agent.ownerPublicAgentId.trim()
        // A non-blank public id means the agent is already published, so the submit updates it
        // instead of sharing it again.
        val isPublished = ownerPublicAgentId.isNotBlank()
        // Marks which agent is being submitted; the error path clears the mark.
        shareDialogState = shareDialogState.copy(
            submittingAgentId = shareRuntimeAgentId,
        )

        launch(
            showLoading = false,
            operation = {
                if (isPublished) {
                    api.updateSharedAgent(
                        ownerPublicAgentId = agent.ownerPublicAgentId.trim(),
                        description = description,
                        quickCommands = nextQuickCommands,
                    )
                } else {
                    api.shareAgent(
                        ownerRuntimeAgentId = agent.id.trim(),
                        title = agent.name,
                        ownerRuntimeAgentName = agent.name,
                        description = description,
                        quickCommands = nextQuickCommands,
                    )
                }
            },
            onSuccess = {
                shareDialogState = ShareAgentDialogState.hidden
                submitMessage = L10n.text(
                    if (isPublished) {
                        R.string.pages_discover_share_update_success
                    } else {
                        R.string.pages_discover_share_submit_success
                    },
                )
                refresh()
                viewModelScope.launch {
                    refreshShareAgentSubmission(this@DiscoverViewModel)
                }
            },
            onError = {
                shareDialogState = shareDialogState.copy(
                    submittingAgentId = "",
                )
            },
        )
    }

    /**
     * Returns false when no group id can be found, and true once the chat target is queued.
     */
    fun openTeamChat(teamTemplateId: String): Boolean {
        val id = teamTemplateId.trim()
        if (id.isBlank()) return false
        val team = agentTeams.firstOrNull { it.id.trim() == id }
        val state = teamClaimStates[id]
        // The claim state's group id is used first, then the team's joinedGroupId.
        val groupId = state?.groupId?.trim().orEmpty().ifBlank {
            team?.joinedGroupId?.trim().orEmpty()
        }
        if (groupId.isBlank()) return false
        // The name falls back from the claimed group name to the expected team name, then to the
        // team's own name.
        val groupName = state?.groupName?.trim().orEmpty()
            .ifBlank { state?.expectedTeamName?.trim().orEmpty() }
            .ifBlank { team?.name.orEmpty() }
        enqueueGroupChatTarget(groupId, groupName)
        return true
    }

    companion object
}
