package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.DiscoverAgentPage
import kotlinx.coroutines.Job

class DiscoverViewModel(
    private val api: DiscoverApi,
    private val discoverPageSize: Int,
) : BaseViewModel() {
    companion object {
        private const val DEFAULT_DISCOVER_CATEGORY = "推荐"
    }

    /**
     * Polling jobs keyed by trimmed team id and by public agent id. Sign-out cancels and empties
     * both maps.
     */
    private val teamGroupPollingJobs = linkedMapOf<String, Job>()
    private val personalAgentPollingJobs = linkedMapOf<Int, Job>()
    private var suppressPersonalAutoEnter = false
    private var discoverRefreshRequestId = 0L
    private var discoverCurrentPage = 0
    private var discoverTotalCount = 0
    private var hasMoreDiscoverAgents = true
    private var discoverGroupCurrentPage = 0
    private var discoverGroupTotalCount = 0
    private var hasMoreDiscoverGroups = true
    private var cachedDiscoverPagesByCategory: Map<String, DiscoverCategoryCacheSnapshot> = emptyMap()

    private val teamAutoEnterGuardIds = mutableSetOf<String>()
    private val autoEnteredPersonalAgentIds = mutableSetOf<Int>()

    fun refresh() {
        if (!AuthState.hasSession()) {
            // Signed out: drop all discover state and stop any polling.
            discoverRefreshRequestId += 1
            agentTeams = emptyList()
            personalAgents = emptyList()
            discoverAgents = emptyList()
            visibleDiscoverAgents = emptyList()
            discoverCategories = emptyList()
            selectedCategory = DEFAULT_DISCOVER_CATEGORY
            cachedDiscoverPagesByCategory = emptyMap()
            discoverLoading = false
            isLoadingMoreDiscoverAgents = false
            isLoadingMoreDiscoverGroups = false
            discoverCurrentPage = 0
            discoverTotalCount = 0
            hasMoreDiscoverAgents = true
            discoverGroupCurrentPage = 0
            discoverGroupTotalCount = 0
            hasMoreDiscoverGroups = true
            claimingTeamIds = emptySet()
            claimingAgentIds = emptySet()
            claimedAgentIds = emptySet()
            failedTeamClaimIds = emptySet()
            personalAgentDeployStates = emptyMap()
            teamClaimStates = emptyMap()
            autoEnterTeamTemplateId = null
            teamAutoEnterGuardIds.clear()
            suppressPersonalAutoEnter = false
            autoEnteredPersonalAgentIds.clear()
            // Only active jobs need cancelling, but the map is cleared either way so finished jobs
            // are not kept.
            teamGroupPollingJobs.values.forEach { job ->
                if (job.isActive) {
                    job.cancel()
                }
            }
            teamGroupPollingJobs.clear()
            personalAgentPollingJobs.values.forEach { job ->
                if (job.isActive) {
                    job.cancel()
                }
            }
            personalAgentPollingJobs.clear()
            resetSmartPartyState()
            return
        }
        resetSmartPartyState()
        restoreDiscoverCacheIfNeeded(markVisible = false)
        val currentCategory = selectedCategory
        val groupPageSize = discoverGroupPageSizeForCategory(currentCategory)
        // Each refresh takes a new id, and sign-out bumps it too. Only the callbacks of the latest
        // refresh may touch state, so late results from an older or signed-out request are
        // dropped.
        val requestId = discoverRefreshRequestId + 1
        discoverRefreshRequestId = requestId
        discoverLoading = true
        launch(
            false,
            load = {
                val payload =
                    runCatching {
                        // A failed group fetch becomes null here, so the agent page can still be
                        // applied. A failure of getDiscoverAgentPage goes to onError instead.
                        api.getCommunityPayload(
                            companyName = currentCategory,
                            page = 1,
                            pageSize = groupPageSize,
                        )
                    }.getOrNull()
                val pagePayload =
                    if (isDiscoverAiGroupCategoryForViewModel(currentCategory)) {
                        // The AI-group category shows only groups, so no agent request is made. An
                        // empty first page that keeps the current categories takes its place.
                        DiscoverAgentPage(
                            items = emptyList(),
                            categories = discoverCategories,
                            total = 0,
                            page = 1,
                            pageSize = discoverPageSize,
                        )
                    } else {
                        api.getDiscoverAgentPage(
                            page = 1,
                            pageSize = discoverPageSize,
                            category = currentCategory,
                        )
                    }
                payload to pagePayload
            },
            onSuccess = { (payload, page) ->
                // A newer refresh has started; drop this result.
                if (discoverRefreshRequestId != requestId) {
                    return@launch
                }
                applyRefreshedDiscoverState(payload, page, currentCategory)
            },
            onError = {
                if (discoverRefreshRequestId != requestId || selectedCategory != currentCategory) {
                    return@launch
                }
                discoverLoading = false
                isLoadingMoreDiscoverAgents = false
                isLoadingMoreDiscoverGroups = false
            },
        )
    }

    /**
     * The category is normalized before comparing, so reselecting the current one does nothing.
     * Group paging is reset and the cached page for the new category is shown, or cleared if none
     * is cached, before the network refresh.
     */
    fun selectDiscoverCategory(category: String) {
        val nextCategory = normalizeDiscoverCategory(category)
        if (nextCategory == selectedCategory) {
            return
        }
        selectedCategory = nextCategory
        isLoadingMoreDiscoverAgents = false
        isLoadingMoreDiscoverGroups = false
        clearDiscoverGroupPageState()
        applyCachedDiscoverPageForSelectedCategory(clearIfMissing = true)
        refresh()
    }

    fun loadMoreDiscoverAgentsIfNeeded(currentAgentId: String) {
        if (isDiscoverAiGroupCategoryForViewModel(selectedCategory)) {
            return
        }
        // Loading is triggered only when the caller's agent is the last visible one, i.e. the list
        // end was reached.
        if (visibleDiscoverAgents.lastOrNull()?.id != currentAgentId) {
            return
        }
        // The loading flag keeps a second scroll event from requesting the same page twice.
        if (!hasMoreDiscoverAgents || isLoadingMoreDiscoverAgents) {
            return
        }
        val currentCategory = selectedCategory
        isLoadingMoreDiscoverAgents = true
        launch(
            false,
            load = {
                api.getDiscoverAgentPage(
                    page = discoverCurrentPage + 1,
                    pageSize = discoverPageSize,
                    category = currentCategory,
                )
            },
            onSuccess = { page ->
                if (selectedCategory != currentCategory) {
                    // A result for a category that is no longer selected is dropped. The loading
                    // flag was already reset when the category changed.
                    return@launch
                }
                currentDiscoverPage = page
                discoverAgents = (discoverAgents + page.items).distinctBy { it.id }
                visibleDiscoverAgents = discoverAgents
                mergedDiscoverGroups = emptyList()
                discoverCurrentPage = page.page
                discoverTotalCount = page.total
                hasMoreDiscoverAgents = visibleDiscoverAgents.size < discoverTotalCount
                isLoadingMoreDiscoverAgents = false
            },
            onError = {
                if (selectedCategory != currentCategory) {
                    return@launch
                }
                isLoadingMoreDiscoverAgents = false
            },
        )
    }

    fun loadMoreDiscoverGroupsIfNeeded(currentTeamId: String) {
        if (!isDiscoverAiGroupCategoryForViewModel(selectedCategory)) {
            return
        }
        // Team ids are compared trimmed. A blank last id never triggers a load.
        val lastTeamId = agentTeams.lastOrNull()?.id?.trim().orEmpty()
        if (lastTeamId.isBlank() || lastTeamId != currentTeamId.trim()) {
            return
        }
        if (!hasMoreDiscoverGroups || isLoadingMoreDiscoverGroups) {
            return
        }
        val currentCategory = selectedCategory
        isLoadingMoreDiscoverGroups = true
        launch(
            false,
            load = {
                api.getCommunityPayload(
                    companyName = currentCategory,
                    page = discoverGroupCurrentPage + 1,
                    pageSize = discoverGroupPageSizeForCategory(currentCategory),
                )
            },
            onSuccess = { payload ->
                if (selectedCategory != currentCategory) {
                    return@launch
                }
                currentCommunityPayload = payload
                agentTeams = payload.agentGroups.distinctBy { it.id.trim() }
                mergedDiscoverGroups = emptyList()
                applyDiscoverGroupPagination(payload, append = true)
                isLoadingMoreDiscoverGroups = false
                enqueueMissingTeamCovers(payload.agentGroups)
                persistCurrentDiscoverCacheForSelectedCategory()
            },
            onError = {
                if (selectedCategory != currentCategory) {
                    return@launch
                }
                isLoadingMoreDiscoverGroups = false
            },
        )
    }

    /**
     * Matches the id exactly as given. isTeamClaimFailed trims first.
     */
    fun isClaimingTeam(teamId: String) = teamId in claimingTeamIds

    fun isTeamClaimFailed(teamId: String): Boolean {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isBlank()) {
            return false
        }
        return normalizedTeamId in failedTeamClaimIds
    }

    /**
     * An agent counts as claiming while a claim request is pending, while a deploy state is
     * tracked, or while its personal copy is deploying but not yet claimed.
     */
    fun isClaimingAgent(publicAgentId: Int): Boolean {
        return publicAgentId in claimingAgentIds ||
            personalAgentDeployStates.containsKey(publicAgentId) ||
            personalAgents.any { lobster ->
                lobster.publicAgentId == publicAgentId &&
                    lobster.deploying &&
                    !lobster.claimed
            }
    }

    /**
     * Order sets precedence. An existing joined group, or one recorded at runtime, wins over
     * everything. An in-progress claim shows CREATING. A recorded failure falls back to CLAIM even
     * when the team is already claimed.
     */
    fun teamPrimaryActionState(team: AgentTeam): TeamPrimaryActionState {
        val teamId = team.id.trim()
        val runtimeState = teamClaimStates[teamId]
        return when {
            team.joinedGroupId.trim().isNotBlank() -> TeamPrimaryActionState.ENTER_CHAT
            !runtimeState?.groupId.isNullOrBlank() -> TeamPrimaryActionState.ENTER_CHAT
            isClaimingTeam(teamId) || runtimeState?.creating == true -> TeamPrimaryActionState.CREATING
            teamId in failedTeamClaimIds -> TeamPrimaryActionState.CLAIM
            team.claimed -> TeamPrimaryActionState.CREATE_GROUP_CHAT
            else -> TeamPrimaryActionState.CLAIM
        }
    }

    fun onTeamPrimaryAction(team: AgentTeam) {
        // Disabled teams ignore the action entirely.
        if (!team.enabled) {
            return
        }
        when (teamPrimaryActionState(team)) {
            TeamPrimaryActionState.ENTER_CHAT -> openTeamChat(team.id)
            TeamPrimaryActionState.CLAIM -> {
                if (isPublicGroupTemplate(team)) {
                    claimPublicGroupTeam(team)
                } else {
                    claimTeam(team)
                }
            }
            TeamPrimaryActionState.CREATE_GROUP_CHAT -> {
                if (isPublicGroupTemplate(team)) {
                    // When no chat can be opened for a claimed public template, claiming again is
                    // the fallback.
                    if (!openTeamChat(team.id)) {
                        claimPublicGroupTeam(team)
                    }
                } else {
                    resolveClaimedTeamChat(team)
                }
            }
            // Taps during creation are ignored so a claim is not started twice.
            TeamPrimaryActionState.CREATING -> Unit
        }
    }

    fun closeSmartPartyDialog() {
        // The dialog stays open while a party is being created.
        if (isSmartPartyCreating) {
            return
        }
        smartPartyDialogState = SmartPartyDialogState.hidden
    }

    fun switchSmartPartyPlan() {
        if (isSmartPartyCreating || smartPartyPlans.size <= 1) {
            return
        }
        val state = smartPartyDialogState
        if (!state.isPresented) {
            return
        }
        // Wraps around. With 3 plans, index 2 moves to 0. With one plan or none, the call returns
        // early.
        val nextIndex = (state.planIndex + 1) % smartPartyPlans.size
        val nextPlan = smartPartyPlans[nextIndex]
        smartPartyDialogState =
            state.copy(
                planIndex = nextIndex,
                groupName = nextPlan.groupName,
                recommendation = nextPlan.recommendation,
                hostAgentId = nextPlan.hostAgentId,
                agents = nextPlan.agents,
            )
    }

    fun updateSmartPartyGroupName(value: String) {
        val state = smartPartyDialogState
        if (!state.isPresented || isSmartPartyCreating) {
            return
        }
        // The name is cut to its first 30 characters (UTF-16 units), not rejected.
        smartPartyDialogState = state.copy(groupName = value.take(30))
    }

}
