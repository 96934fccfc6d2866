package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.discover.api.PublicAgentDeployState
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.CommunityLobster
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.peldavo.claw.pages.discover.model.DiscoverAgentPage
import kotlinx.coroutines.Job

class DiscoverViewModel : BaseViewModel() {

    private var discoverCurrentPage = 0
    private var discoverTotalCount = 0
    private var hasMoreDiscoverAgents = true
    private var suppressPersonalAutoEnter = false
    private val teamGroupPollingJobs = mutableMapOf<String, Job>()
    private val teamAutoEnterGuardIds = mutableSetOf<String>()
    private val autoEnteredPersonalAgentIds = mutableSetOf<Int>()
    private val personalAgentPollingJobs = mutableMapOf<Int, Job>()

    private fun resolveClaimedTeamChat(team: AgentTeam) {
        val templateTeamId = team.id.trim()
        if (templateTeamId.isBlank()) return

        if (openTeamChat(templateTeamId)) {
            return
        }

        val polling = teamGroupPollingJobs[templateTeamId]
        // A live poll for this template already exists, so starting another would duplicate it.
        if (polling?.isActive == true) {
            return
        }

        autoEnterTeamTemplateId = templateTeamId
        teamAutoEnterGuardIds.add(templateTeamId)
        // While a team claim is pending, personal claims that become ready do not open their chat
        // on their own.
        suppressPersonalAutoEnter = true

        upsertTeamClaimCreatingState(templateTeamId, teamName = team.name)

        // Read after the upsert above. If no claimedTeamId is recorded, an empty id is passed.
        startPollingTeamGroupCreation(
            templateTeamId,
            teamClaimStates[templateTeamId]?.claimedTeamId.orEmpty(),
            team.name
        )
    }

    internal fun applyClaimedFlags(source: List<CommunityLobster>): List<CommunityLobster> {
        return source.map { agent ->
            val isClaimed = agent.claimed || claimedAgentIds.contains(agent.publicAgentId)
            agent.copy(
                claimed = isClaimed,
                deploying = if (isClaimed) false else agent.deploying
            )
        }
    }

    internal fun applyDiscoverPage(
        page: DiscoverAgentPage,
        append: Boolean
    ) {
        val merged = if (append) {
            // Appending keeps the existing order and skips incoming items whose id is already
            // held.
            val existingIds = discoverAgents.asSequence().map { it.id }.toHashSet()
            discoverAgents + page.items.filter { it.id !in existingIds }
        } else {
            page.items
        }
        discoverAgents = merged
        visibleDiscoverAgents = discoverAgents
        discoverCategories = normalizeDiscoverCategories(page.categories)
        discoverCurrentPage = page.page
        discoverTotalCount = page.total
        // True if fewer items are held than the server total, or if the last page came back full.
        // For example, 20 held of 45 gives true, and a 20-item page with pageSize 20 gives true
        // even when total is 0.
        hasMoreDiscoverAgents = discoverAgents.size < discoverTotalCount ||
            page.items.size >= page.pageSize

        cacheDiscoverPageForSelectedCategory()
    }

    internal fun applyDiscoverTeamPage(
        teams: List<AgentTeam>,
        total: Int,
        page: Int,
        pageSize: Int,
        append: Boolean
    ) {
        clearDiscoverAiGroupState(cancelPolling = true)
    }

    private fun makeCommunityLobster(agent: DiscoverAgentCard): CommunityLobster? {
        // Non-positive public ids are rejected here, as every deploy-state helper does.
        if (agent.publicAgentId <= 0) return null

        return CommunityLobster(
            id = agent.id,
            publicAgentId = agent.publicAgentId,
            name = agent.name,
            avatar = agent.avatar,
            publicDescription = agent.description,
            modelId = agent.model,
            openingQuestions = agent.prompts.take(3),
            category = agent.category,
            claimCount = agent.claimCount,
            personalConfigAllowed = agent.enabled,
            claimedClawId = agent.claimedLobsterId,
            lobsterStatus = agent.claimedLobsterStatus,
            claimed = agent.claimedLobsterId.trim().isNotBlank()
        )
    }

    internal fun syncPersonalAgentDeployStates(source: List<CommunityLobster>) {
        val sourceById = source.associateBy { it.publicAgentId }
        // Deploy states whose agent is gone from the list or already claimed are dropped. That
        // removal also cancels their polling.
        val staleAgentIds = personalAgentDeployStates.keys.filter { publicAgentId ->
            val item = sourceById[publicAgentId]
            item == null || item.claimed
        }
        staleAgentIds.forEach { publicAgentId ->
            removePersonalAgentDeployState(
                publicAgentId = publicAgentId,
                persist = false
            )
        }

        source.forEach { item ->
            if (item.publicAgentId <= 0 || item.claimed || !item.deploying) return@forEach
            val clawId = item.claimedClawId.trim()
            if (clawId.isBlank()) return@forEach

            upsertPersonalAgentDeployState(
                runtimeState = PersonalAgentDeployRuntimeState(
                    publicAgentId = item.publicAgentId,
                    clawId = clawId,
                    clawName = item.name.trim(),
                    avatar = item.avatar.trim(),
                    pipelineId = item.pipelineId.trim(),
                    lobsterStatus = item.lobsterStatus.trim(),
                    launchPrompt = "",
                    updatedAt = System.currentTimeMillis()
                ),
                persist = false
            )
            startPollingPersonalAgentDeploy(item.publicAgentId)
        }
    }

    private fun upsertPersonalAgentDeployState(
        runtimeState: PersonalAgentDeployRuntimeState,
        persist: Boolean = true
    ) {
        val publicAgentId = runtimeState.publicAgentId
        if (publicAgentId <= 0) return

        // Blank fields fall back to the previous state, then to the listed agent.
        val previous = personalAgentDeployStates[publicAgentId]
        // updatedAt is always restamped here, whatever the caller passed.
        val normalized = runtimeState.copy(
            clawName = runtimeState.clawName
                .ifBlank { previous?.clawName.orEmpty() }
                .ifBlank { personalAgents.firstOrNull { it.publicAgentId == publicAgentId }?.name.orEmpty() },
            pipelineId = runtimeState.pipelineId
                .ifBlank { previous?.pipelineId.orEmpty() },
            lobsterStatus = runtimeState.lobsterStatus
                .ifBlank { previous?.lobsterStatus.orEmpty() },
            launchPrompt = runtimeState.launchPrompt
                .ifBlank { previous?.launchPrompt.orEmpty() },
            avatar = runtimeState.avatar
                .ifBlank { previous?.avatar.orEmpty() }
                .ifBlank { personalAgents.firstOrNull { it.publicAgentId == publicAgentId }?.avatar.orEmpty() },
            updatedAt = System.currentTimeMillis()
        )
        // The map is replaced rather than mutated, so each upsert yields a new instance.
        personalAgentDeployStates = personalAgentDeployStates + (publicAgentId to normalized)

        personalAgents = personalAgents.map { item ->
            if (item.publicAgentId != publicAgentId) return@map item
            item.copy(
                claimed = false,
                deploying = true,
                claimedClawId = normalized.clawId,
                pipelineId = normalized.pipelineId,
                lobsterStatus = normalized.lobsterStatus
            )
        }

        if (persist) {
            persistDiscoverCache()
        }
    }

    private fun removePersonalAgentDeployState(
        publicAgentId: Int,
        persist: Boolean = true
    ) {
        if (publicAgentId <= 0) return
        if (personalAgentDeployStates.containsKey(publicAgentId)) {
            personalAgentDeployStates = personalAgentDeployStates - publicAgentId
        }
        // Polling is cancelled even when no deploy state was stored.
        personalAgentPollingJobs.remove(publicAgentId)?.cancel()
        if (persist) {
            persistDiscoverCache()
        }
    }

    private fun markPersonalAgentClaimReady(
        publicAgentId: Int,
        deployState: PublicAgentDeployState
    ) {
        val clawId = deployState.clawId.trim()
        if (publicAgentId <= 0 || clawId.isBlank()) return
        // Read before removePersonalAgentDeployState below, which drops this entry; afterwards the
        // prompt and avatar would be lost.
        val launchPrompt = personalAgentDeployStates[publicAgentId]?.launchPrompt.orEmpty()
        val lobsterAvatar = personalAgentDeployStates[publicAgentId]?.avatar.orEmpty()

        // Adding to claimedAgentIds makes applyClaimedFlags mark this agent claimed in later
        // lists.
        claimingAgentIds = claimingAgentIds - publicAgentId
        claimedAgentIds = claimedAgentIds + publicAgentId
        removePersonalAgentDeployState(
            publicAgentId = publicAgentId,
            persist = false
        )

        personalAgents = personalAgents.map { item ->
            if (item.publicAgentId != publicAgentId) return@map item
            item.copy(
                claimed = true,
                deploying = false,
                claimedClawId = clawId,
                pipelineId = deployState.pipelineId.trim(),
                lobsterStatus = deployState.lobsterStatus.trim()
            )
        }

        // Open the personal chat unless auto-enter is suppressed or was already done for this agent.
        val shouldAutoEnter = !suppressPersonalAutoEnter &&
            autoEnteredPersonalAgentIds.remove(publicAgentId).not()
        if (shouldAutoEnter) {
            val lobsterName = deployState.clawName.trim()
                .ifBlank { personalAgents.firstOrNull { it.publicAgentId == publicAgentId }?.name.orEmpty() }
            pendingPersonalChatTarget = PendingPersonalChatTarget(
                clawId,
                lobsterName.ifBlank { L10n.text(R.string.common_lobster_name_fallback) },
                lobsterAvatar
                    .ifBlank { personalAgents.firstOrNull { it.publicAgentId == publicAgentId }?.avatar.orEmpty() },
                launchPrompt,
                publicAgentId,
                deployState.pipelineId,
                deployState.lobsterStatus
            )
        } else {
            autoEnteredPersonalAgentIds.remove(publicAgentId)
        }
        // Removal above skips persisting so the cache is written once, after the row update.
        persistDiscoverCache()
    }

    /**
     * Resets the row to unclaimed with cleared ids, and drops the auto-enter marker so a later
     * claim can auto-enter again.
     */
    private fun markPersonalAgentClaimFailed(publicAgentId: Int) {
        if (publicAgentId <= 0) return
        claimingAgentIds = claimingAgentIds - publicAgentId
        claimedAgentIds = claimedAgentIds - publicAgentId
        autoEnteredPersonalAgentIds.remove(publicAgentId)
        removePersonalAgentDeployState(
            publicAgentId = publicAgentId,
            persist = false
        )
        personalAgents = personalAgents.map { item ->
            if (item.publicAgentId != publicAgentId) return@map item
            item.copy(
                claimed = false,
                deploying = false,
                claimedClawId = "",
                pipelineId = "",
                lobsterStatus = ""
            )
        }
        persistDiscoverCache()
    }

}
