package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.api.PublicAgentDeployState
import com.peldavo.claw.pages.discover.model.CommunityLobster
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

class DiscoverViewModel(
    private val api: DiscoverApi = AppContainer.discoverApi
) : BaseViewModel() {
    private var suppressPersonalAutoEnter = false
    private val teamAutoEnterGuardIds = mutableSetOf<String>()
    private val autoEnteredPersonalAgentIds = mutableSetOf<Int>()

    fun claimPersonalAgent(agent: CommunityLobster, prompt: String? = null) {
        if (!MainAgentSupport.isReadyForDiscover()) {
            emitError("Agent正在来的路上...")
            return
        }
        // A null enabled value does not block the claim; only an explicit false does.
        if (agent.claimed || agent.enabled == false) return
        val id = agent.publicAgentId
        // Non-positive ids are never claimed.
        if (id <= 0 || isClaimingAgent(id)) return

        // The id is added before the request starts so that repeat taps are rejected by the check
        // above. Both onSuccess and onError remove it again.
        claimingAgentIds = claimingAgentIds + id
        launch(
            false,
            action = { api.claimPublicAgent(agent) },
            onSuccess = { result ->
                claimingAgentIds = claimingAgentIds - id
                val clawId = result.clawId.trim()
                val pending = PersonalAgentDeployRuntimeState(
                    publicAgentId = id,
                    clawId = clawId,
                    clawName = result.clawName.trim().ifBlank { agent.name },
                    pipelineId = result.pipelineId.trim(),
                    lobsterStatus = result.lobsterStatus.trim(),
                    avatar = agent.avatar.trim(),
                    launchPrompt = prompt?.trim().orEmpty(),
                    timestamp = System.currentTimeMillis()
                )
                if (pending.clawId.isBlank()) {
                    // A blank claw id after trimming counts as a failed claim, so no chat target
                    // or deploy state is recorded.
                    markPersonalAgentClaimFailed(id)
                    return@launch
                }
                autoEnteredPersonalAgentIds.add(id)
                pendingPersonalChatTarget = PendingPersonalChatTarget(
                    clawId = pending.clawId,
                    clawName = pending.clawName.ifBlank { agent.name },
                    avatar = pending.avatar,
                    launchPrompt = pending.launchPrompt,
                    publicAgentId = pending.publicAgentId,
                    pipelineId = pending.pipelineId,
                    lobsterStatus = pending.lobsterStatus,
                )
                upsertPersonalAgentDeployState(pending)
                if (result.deployReady) {
                    // The ready state is built from the trimmed pending values, not from the raw
                    // result fields.
                    markPersonalAgentClaimReady(
                        id,
                        PublicAgentDeployState(
                            pending.clawId,
                            pending.clawName,
                            pending.pipelineId,
                            pending.lobsterStatus,
                            true,
                            false
                        )
                    )
                } else if (result.deployFailed) {
                    markPersonalAgentClaimFailed(id)
                } else {
                    // If the result is neither ready nor failed, the deploy is still in progress
                    // and is polled by public agent id.
                    startPollingPersonalAgentDeploy(id)
                }
            },
            onError = {
                claimingAgentIds = claimingAgentIds - id
            }
        )
    }

    /** 未 claim 则走认领流程，已 claim 则跳转聊天。 */
    fun startDiscoverConversation(agent: DiscoverAgentCard, prompt: String? = null) {
        if (!agent.enabled) return
        if (!MainAgentSupport.isReadyForDiscover()) {
            emitError("Agent正在来的路上...")
            return
        }
        // A non-blank claimed lobster id means this card was already claimed, so it opens chat
        // directly.
        val clawId = agent.claimedLobsterId.trim()
        if (clawId.isNotBlank()) {
            val launchPrompt = prompt?.trim().orEmpty()
            if (launchPrompt.isNotBlank()) {
                // The prompt is stored only when non-blank, keyed by claw id.
                DiscoverConversationLaunchBridge.savePrompt(launchPrompt, clawId)
            }
            pendingPersonalChatTarget = PendingPersonalChatTarget(
                clawId = clawId,
                clawName = agent.name.trim().ifBlank { clawId },
                avatar = agent.avatar.trim(),
                launchPrompt = launchPrompt,
                publicAgentId = agent.publicAgentId,
                lobsterStatus = agent.claimedLobsterStatus,
            )
            return
        }
        // An existing personal agent entry is reused first. If none exists and none can be built,
        // nothing is claimed.
        val lobster = personalAgents.firstOrNull { it.publicAgentId == agent.publicAgentId }
            ?: makeCommunityLobster(agent)
            ?: return
        claimPersonalAgent(lobster, prompt)
    }

    fun consumePendingGroupChatTarget() {
        pendingGroupChatTarget = null
    }

    /**
     * Unlike consumePendingGroupChatTarget, this also clears the team auto-enter guards and turns
     * personal auto-enter back on, but only when a target was actually pending.
     */
    fun popPendingGroupChatTarget(): PendingGroupChatTarget? {
        val target = pendingGroupChatTarget ?: return null
        pendingGroupChatTarget = null
        teamAutoEnterGuardIds.clear()
        suppressPersonalAutoEnter = false
        return target
    }

    fun consumePendingPersonalChatTarget() {
        pendingPersonalChatTarget = null
    }

    fun consumeSubmitMessage() {
        submitMessage = ""
    }

    fun closeShareAgentDialog() {
        shareDialogState = ShareAgentDialogState.hidden
    }

    /**
     * This refetches owned agents only while the dialog is shown.
     */
    fun reloadShareAgentDialogIfNeeded() {
        if (!shareDialogState.isPresented) return
        openShareAgentDialog()
    }

    fun openShareAgentDialog() {
        openShareAgentDialog(DiscoverShareAgentLaunchRequest())
    }

    fun openShareAgentDialog(request: DiscoverShareAgentLaunchRequest) {
        if (!canOpenShareAgent()) return
        // A just-created agent skips the select step and goes straight to its details.
        request.createdAgent?.let {
            openShareAgentDetailsForCreatedAgent(it)
            return
        }
        // The dialog appears at once with empty lists while owned agents are fetched.
        shareDialogState = ShareAgentDialogState(
            true,
            ShareAgentStep.SELECT,
            true,
            false,
            "",
            emptyList(),
            emptyList(),
            "",
            "",
            emptyList(),
            ShareAgentEmptyStateKind.NO_OWNED_AGENTS,
        )
        launch(
            false,
            action = { api.getOwnedAgents() },
            onSuccess = { profiles ->
                val hasReadyMain = hasReadyMainAgent(profiles)
                val shareable = profiles.filter { canShareAgent(it) && isShareAgentReady(it) }
                val preferredId = request.preferredAgentId.trim()
                if (profiles.isEmpty()) {
                    // No owned agents keeps the dialog open on the NO_OWNED_AGENTS empty state.
                    shareDialogState = ShareAgentDialogState(
                        true,
                        ShareAgentStep.SELECT,
                        false,
                        false,
                        "",
                        emptyList(),
                        emptyList(),
                        "",
                        "",
                        emptyList(),
                        ShareAgentEmptyStateKind.NO_OWNED_AGENTS,
                    )
                    return@launch
                }
                if (!hasReadyMain) {
                    // If agents are owned but none is a ready main agent, the dialog closes and an
                    // error is shown instead of an empty list.
                    shareDialogState = ShareAgentDialogState.hidden
                    emitError(L10n.text(R.string.pages_discover_share_main_not_ready))
                    return@launch
                }
                // 优先选中请求指定的 agent，否则选第一个可分享的
                val selected = shareable.firstOrNull { it.id == preferredId } ?: shareable.firstOrNull()
                shareDialogState = ShareAgentDialogState(
                    true,
                    ShareAgentStep.SELECT,
                    false,
                    false,
                    "",
                    shareable,
                    profiles,
                    selected?.id.orEmpty(),
                    selected?.description.orEmpty(),
                    emptyList(),
                    if (shareable.isEmpty()) ShareAgentEmptyStateKind.NO_SHAREABLE_AGENTS else ShareAgentEmptyStateKind.NO_OWNED_AGENTS,
                )
                if (request.openDetailsForPreferred && selected != null) {
                    // The selected agent may be the first shareable one rather than the preferred
                    // id, so details can open for a different agent than requested.
                    goToShareAgentDetails()
                }
            },
            onError = {
                shareDialogState = ShareAgentDialogState.hidden
            }
        )
    }

    companion object
}
