/*
 * Holds the Compose state behind the discover page: per-category pages of agent cards, team
 * templates with their claim progress, personal agent claims with deploy tracking, the share-agent
 * dialog and the smart party dialog. refresh() reloads the selected category and is called again
 * after category switches, finished claims and share submits; without a session it wipes the page
 * and claim state and cancels polling. A claim marks ids in Compose-observed sets and maps, starts
 * coroutines in viewModelScope that poll the api, and ends by setting pendingGroupChatTarget or
 * pendingPersonalChatTarget for the UI to consume. Page and personal-agent state is written to a
 * per-user Gson JSON cache and read back from init, and from refresh when the lists are empty.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.discover.model.AgentTeam
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.model.CommunityLobster
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import kotlinx.coroutines.Job
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ShareAgentDetail
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.discover.api.ClaimAgentTeamResult
import com.peldavo.claw.pages.discover.api.PublicAgentDeployState
import com.peldavo.claw.pages.discover.api.SmartGroupCreateLaunchResult
import com.peldavo.claw.pages.discover.model.DiscoverAgentPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val DISCOVER_AI_GROUPS_ENABLED = false

private const val DISCOVER_AI_GROUP_CATEGORY = "AI 群聊"

private const val DISCOVER_RECOMMENDED_CATEGORY = "推荐"

/**
 * With this false, loadSmartPartyPromptsIfNeeded only resets the smart party state and
 * startSmartParty returns at once.
 */
private const val DISCOVER_SMART_PARTY_ENABLED = false

/**
 * Picks the claim path in onTeamPrimaryAction and claimTeam: true routes to claimPublicGroupTeam
 * and its polling of claimPublicGroup, false to claimAgentTeam and group resolution polling.
 */
internal fun AgentTeam.isPublicGroupTemplate(): Boolean {
    return this.isPublicGroup
}

/**
 * Trims and lowercases before matching, so blank text and "  Recommended " both count as the
 * recommended category. discoverGroupPageSizeForCategory uses it to pick a group page size of 8
 * instead of 20.
 */
internal fun String.isDiscoverRecommendCategoryForViewModel(): Boolean {
    return this.trim().lowercase() in setOf(
        "",
        "推荐",
        "recommended",
        "recommend",
    )
}

/**
 * Matches after trim and lowercase, so "AI-Group" and " GroupChat " are treated as the AI group
 * tab. For such a category refresh skips the agent page request, agent load-more stops, and
 * category normalization turns the name into an empty string.
 */
internal fun String.isDiscoverAiGroupCategoryForViewModel(): Boolean {
    return this.trim().lowercase() in setOf(
        "ai 群聊",
        "ai群聊",
        "ai_group",
        "ai-group",
        "group_chat",
        "groupchat",
    )
}

/**
 * Returns six fixed topic suggestions, built as a new list on every call.
 */
internal fun defaultSmartPartyPrompts(): List<String> {
    return listOf(
        "孩子高考志愿怎么报",
        "让古人聊聊该不该裸辞",
        "小红书账号怎么起步",
        "两个 offer 怎么选",
        "帮我评审 AI 群聊创建流程",
        "复盘这段暧昧是不是我想多了",
    )
}

// DiscoverViewModel keeps nested private data holders for discover category cache
// snapshots and the personal agent deploy and team claim states.
class DiscoverViewModel(
    internal val api: DiscoverApi = DiscoverApi()
) : BaseViewModel() {
    /**
     * The two bounded polls wait only between attempts: 30 attempts with 29 gaps of 2 s give about
     * 58 s of delay plus request time before giving up. Personal agent deploy polling uses the
     * same 2 s interval but has no attempt limit.
     */
    companion object {
        private const val DEFAULT_DISCOVER_CATEGORY = "推荐"
        private const val TEAM_GROUP_POLL_INTERVAL_MS = 2_000L
        private const val TEAM_GROUP_POLL_MAX_RETRY_COUNT = 30
        private const val PERSONAL_AGENT_POLL_INTERVAL_MS = 2_000L
        private const val PUBLIC_GROUP_CLAIM_POLL_INTERVAL_MS = 2_000L
        private const val PUBLIC_GROUP_CLAIM_POLL_MAX_RETRY_COUNT = 30
        /**
         * Share limits count chars through take(): the description and each quick command are cut
         * to 40, and at most 3 quick command slots are kept.
         */
        private const val SHARE_DESCRIPTION_MAX_LENGTH = 40
        private const val SHARE_QUICK_COMMAND_MAX_LENGTH = 40
        private const val SHARE_QUICK_COMMAND_MAX_COUNT = 3
    }

    /**
     * Team templates for the AI group tab; emptied by clearDiscoverGroupPageState, and
     * removeTeamClaimStateByGroup resets claimed on templates whose group was deleted.
     * teamPrimaryActionState and openTeamChat look teams up here by trimmed id.
     */
    var agentTeams by mutableStateOf<List<AgentTeam>>(emptyList())
        private set

    /**
     * Personal agents as listed to the user; claim and deploy steps rewrite the matching entry's
     * claimed, deploying, claimedClawId, pipelineId and lobsterStatus, and the list is part of the
     * persisted cache.
     */
    var personalAgents by mutableStateOf<List<CommunityLobster>>(emptyList())
        internal set

    // 发现智能体列表
    var discoverAgents by mutableStateOf<List<DiscoverAgentCard>>(emptyList())
        private set

    /**
     * Set to the same list as discoverAgents wherever agent pages are applied or restored; its
     * last card's id is what loadMoreDiscoverAgentsIfNeeded waits for.
     */
    var visibleDiscoverAgents by mutableStateOf<List<DiscoverAgentCard>>(emptyList())
        private set

    /**
     * Tab names after normalizeDiscoverCategories: trimmed, deduplicated, with blank names, the
     * English recommend aliases and AI group names removed.
     */
    var discoverCategories by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Starts at the same literal as DEFAULT_DISCOVER_CATEGORY; later values come through
     * normalizeDiscoverCategory, so it can become an empty string for the recommend aliases.
     */
    var selectedCategory by mutableStateOf("推荐")
        private set

    /**
     * Set true when refresh() launches its request; the sign-out branch resets it to false.
     */
    var isDiscoverLoading by mutableStateOf(false)
        internal set

    /**
     * Guards loadMoreDiscoverAgentsIfNeeded against overlapping requests; a category switch clears
     * it so the new category can page.
     */
    var isLoadingMoreDiscoverAgents by mutableStateOf(false)
        internal set

    /**
     * Same guard for team group paging, also cleared on category switch and by
     * clearDiscoverAiGroupState.
     */
    var isLoadingMoreDiscoverGroups by mutableStateOf(false)
        internal set

    /**
     * Number of the last agent page applied, 0 before any; load-more requests this plus one, and
     * applyDiscoverPage stores the page number the response reports.
     */
    private var discoverCurrentPage = 0
    /**
     * Total reported by the last agent page; compared with the merged list size when deciding
     * hasMoreDiscoverAgents.
     */
    private var discoverTotalCount = 0
    private val discoverPageSize = 20
    /**
     * Group paging counters mirror the agent ones; loadMoreDiscoverGroupsIfNeeded requests
     * discoverGroupCurrentPage + 1 with the page size for the selected category.
     */
    private var discoverGroupCurrentPage = 0
    private var discoverGroupTotalCount = 0
    private val discoverGroupPageSize = 20
    /**
     * Smaller page size for team groups on the recommended tab, as chosen by
     * discoverGroupPageSizeForCategory.
     */
    private val discoverRecommendGroupPageSize = 8
    /**
     * Set true when a team claim or group resolution starts; markPersonalAgentClaimReady then does
     * not set a personal chat target. It is released when teamAutoEnterGuardIds empties on a
     * failure path, by popPendingGroupChatTarget, or by a state reset.
     */
    private var suppressPersonalAutoEnter = false
    /**
     * Incremented on each signed-in refresh and on sign-out. The new value is handed to
     * RefreshSuccess and RefreshFailure along with the request, so earlier requests carry smaller
     * ids than the field holds.
     */
    internal var discoverRefreshRequestId = 0L
    // 标记是否有更多数据
    private var hasMoreDiscoverAgents = true
    private var hasMoreDiscoverGroups = true
    /**
     * Shared Gson instance for writing and reading the discover cache snapshot.
     */
    private val gson = Gson()
    /**
     * Per-category page snapshots keyed by normalizeDiscoverCategory output; replaced as a whole
     * on each write, filled by applyDiscoverPage and by restore, and saved inside the persisted
     * snapshot.
     */
    private var cachedDiscoverPagesByCategory: Map<String, DiscoverCategoryCacheSnapshot> = emptyMap()
    /**
     * Trimmed template ids whose claimAgentTeam or claimPublicGroup request is in flight; entries
     * are removed in both the success and the error callback.
     */
    private var claimingTeamIds by mutableStateOf<Set<String>>(emptySet())
    /**
     * Public agent ids with a claimPublicAgent request in flight, removed once the request returns
     * either way.
     */
    private var claimingAgentIds by mutableStateOf<Set<Int>>(emptySet())
    /**
     * Ids known to be claimed in this session or restored from the cache; applyClaimedFlags forces
     * claimed on matching personal agents even when the listed data still shows them unclaimed.
     */
    private var claimedAgentIds by mutableStateOf<Set<Int>>(emptySet())
    /**
     * Template ids whose last claim or group resolution failed; teamPrimaryActionState shows CLAIM
     * for them unless a group id is already known.
     */
    private var failedTeamClaimIds by mutableStateOf<Set<String>>(emptySet())
    /**
     * One entry per public agent id whose deploy is being tracked; its presence makes
     * isClaimingAgent return true and keeps the polling loop for that id running.
     */
    private var personalAgentDeployStates by mutableStateOf<Map<Int, PersonalAgentDeployRuntimeState>>(emptyMap())
    /**
     * Claim progress per trimmed template id: creating while waiting for a group, then the
     * resolved group id and name once ready.
     */
    private var teamClaimStates by mutableStateOf<Map<String, TeamClaimRuntimeState>>(emptyMap())
    /**
     * Template id whose claim should open its group chat when ready; markTeamClaimReady compares
     * against it and clears it after queuing the target. A newer claim overwrites it, so only the
     * latest claim auto-enters.
     */
    private var autoEnterTeamTemplateId by mutableStateOf<String?>(null)
    /**
     * Plain collections, not Compose state. Changing them never triggers recomposition.
     * Polling jobs keyed by trimmed team id and by public agent id. Sign-out cancels and empties
     * both maps.
     */
    private val teamGroupPollingJobs = mutableMapOf<String, Job>()
    /**
     * A job removes its own entry on completion only if the map still holds that same instance, so
     * a newer job for the same id stays registered.
     */
    private val personalAgentPollingJobs = mutableMapOf<Int, Job>()
    // Team template ids whose claim is in flight; while any remain, personal auto-enter stays suppressed.
    private val teamAutoEnterGuardIds = mutableSetOf<String>()
    /**
     * Public agent ids whose chat target was already set at claim time;
     * markPersonalAgentClaimReady removes the id and skips setting the target a second time.
     */
    private val autoEnteredPersonalAgentIds = mutableSetOf<Int>()
    /**
     * One-shot navigation request for a group chat; consumePendingGroupChatTarget or
     * popPendingGroupChatTarget clears it, and enqueueGroupChatTarget ignores a repeat of the same
     * group id.
     */
    var pendingGroupChatTarget by mutableStateOf<PendingGroupChatTarget?>(null)
        private set
    /**
     * One-shot navigation request for a personal chat, set when a claim succeeds or a claimed card
     * is opened, and cleared by consumePendingPersonalChatTarget.
     */
    var pendingPersonalChatTarget by mutableStateOf<PendingPersonalChatTarget?>(null)
        private set
    /**
     * Whole share-dialog state, replaced by a new value or copy() rather than mutated; Hidden
     * closes the dialog.
     */
    var shareDialogState by mutableStateOf(ShareAgentDialogState.Hidden)
        private set
    /**
     * Success text after a share submit; an empty string means nothing to show, and
     * consumeSubmitMessage resets it.
     */
    var submitMessage by mutableStateOf("")
        private set
    /**
     * The smart party fields are reset together by resetSmartPartyState, which refresh() calls in
     * both branches, so a refresh also hides an open smart party dialog.
     */
    var smartPartyPrompts by mutableStateOf<List<String>>(emptyList())
        internal set
    var isSmartPartyPromptLoading by mutableStateOf(false)
        internal set
    var isSmartPartyMatching by mutableStateOf(false)
        internal set
    /**
     * While true the dialog can't be closed, renamed, switched or trimmed of agents, and a second
     * create is refused.
     */
    var isSmartPartyCreating by mutableStateOf(false)
        private set
    var smartPartyPlans by mutableStateOf<List<SmartGroupRecommendation>>(emptyList())
        internal set
    var smartPartyDialogState by mutableStateOf(SmartPartyDialogState.Hidden)
        internal set

    /**
     * force makes the restore run even with lists present, while restoreSelectedCategory false
     * keeps the initial category instead of the cached one.
     */
    init {
        restoreDiscoverCacheIfNeeded(force = true, restoreSelectedCategory = false)
        // Starts collecting conversation deletes for the view model's lifetime; done once here.
        observeConversationDelete()
    }

    /**
     * Cancels the polling jobs of both kinds and empties their maps before the base class clears
     * itself.
     */
    override fun onCleared() {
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
        super.onCleared()
    }


    /**
     * Without a session, bumps the request id and resets the page, claim, polling and smart party
     * fields. With one, restores the cache if the lists are empty, then loads page 1 of the
     * selected category's team groups and agent cards in one background block.
     */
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
            isDiscoverLoading = false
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
            // Jobs are cancelled before the maps are cleared, since nothing references them
            // afterwards.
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
        // Without force this restores only when discoverAgents, agentTeams and personalAgents are
        // all empty.
        restoreDiscoverCacheIfNeeded()
        // The category is captured now, so the request and the callbacks keep the value from this
        // call even if the user switches tabs meanwhile.
        val currentCategory = selectedCategory
        // For example the recommended literal or an empty category gives 8 groups per page, a
        // named tab such as "Music" gives 20.
        val groupPageSize = discoverGroupPageSizeForCategory(currentCategory)
        val requestId = discoverRefreshRequestId + 1
        discoverRefreshRequestId = requestId
        isDiscoverLoading = true
        // The leading false is the showLoading argument, named that way in other launch calls
        // below.
        launch(
            false,
            block = {
                val payload =
                    runCatching {
                        // A failure of the community payload is swallowed into null, so the agent
                        // page can still arrive; getDiscoverAgentPage is not wrapped and its
                        // exception leaves the block.
                        api.getCommunityPayload(
                            categoryName = currentCategory,
                            groupPage = 1,
                            groupPageSize = groupPageSize,
                        )
                    }.getOrNull()
                val pagePayload =
                    if (currentCategory.isDiscoverAiGroupCategoryForViewModel()) {
                        // The AI group tab has no agent cards, so a blank page is built locally,
                        // keeping the current categories, instead of calling the api.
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
                            categoryName = currentCategory,
                        )
                    }
                payload to pagePayload
            },
            onSuccess = RefreshSuccess(requestId, this, currentCategory),
            onError = RefreshFailure(requestId, this, currentCategory),
        )
    }

    /**
     * Normalizes first, so blank names, the English recommend aliases and AI group names all map
     * to an empty string; picking the current value is a no-op. Otherwise clears the load-more
     * flags and the team list, shows this category's cached page or empty lists, then refreshes.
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
        // clearIfMissing empties the agent list when this category has no cached page, so cards
        // from the previous tab are not left on screen.
        applyCachedDiscoverPageForSelectedCategory(clearIfMissing = true)
        refresh()
    }

    /**
     * Called as cards appear; acts only when the card is the last visible one, more pages exist
     * and no load is running. With page 2 loaded it requests page 3 of the category captured here.
     */
    fun loadMoreDiscoverAgentsIfNeeded(currentAgentId: String) {
        if (selectedCategory.isDiscoverAiGroupCategoryForViewModel()) {
            return
        }
        if (visibleDiscoverAgents.lastOrNull()?.id != currentAgentId) {
            return
        }
        if (!hasMoreDiscoverAgents || isLoadingMoreDiscoverAgents) {
            return
        }
        val currentCategory = selectedCategory
        isLoadingMoreDiscoverAgents = true
        launch(
            false,
            block = {
                api.getDiscoverAgentPage(
                    page = discoverCurrentPage + 1,
                    pageSize = discoverPageSize,
                    categoryName = currentCategory,
                )
            },
            onSuccess = LoadMoreAgentsSuccess(currentCategory, this),
            onError = LoadMoreAgentsFailure(currentCategory, this),
        )
    }

    /**
     * Group counterpart of agent load-more, on the AI group tab only; ids are compared trimmed,
     * and a blank last id stops paging.
     */
    fun loadMoreDiscoverGroupsIfNeeded(currentTeamId: String) {
        if (!selectedCategory.isDiscoverAiGroupCategoryForViewModel()) {
            return
        }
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
            block = {
                api.getCommunityPayload(
                    categoryName = currentCategory,
                    groupPage = discoverGroupCurrentPage + 1,
                    groupPageSize = discoverGroupPageSizeForCategory(currentCategory),
                )
            },
            onSuccess = LoadMoreGroupsSuccess(currentCategory, this),
            onError = LoadMoreGroupsFailure(currentCategory, this),
        )
    }

    /**
     * Exact-string lookup; callers in this class pass trimmed ids, the form stored in
     * claimingTeamIds.
     */
    fun isClaimingTeam(teamId: String) = teamId in claimingTeamIds

    /**
     * Blank ids report false instead of matching anything.
     */
    fun isTeamClaimFailed(teamId: String): Boolean {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isBlank()) {
            return false
        }
        return normalizedTeamId in failedTeamClaimIds
    }

    /**
     * True while the claim request runs, while a deploy state is tracked, or while the listed
     * agent is deploying and not yet claimed.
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
     * Branches are checked in order, so a known group id wins: a team with joinedGroupId whose id
     * is in failedTeamClaimIds still gets ENTER_CHAT. A failure mark beats team.claimed and gives
     * CLAIM again; claimed without a group gives CREATE_GROUP_CHAT.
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

    /**
     * Disabled teams do nothing, and CREATING ignores taps while a claim or poll is running.
     */
    fun onTeamPrimaryAction(team: AgentTeam) {
        if (!team.enabled) {
            return
        }
        when (teamPrimaryActionState(team)) {
            TeamPrimaryActionState.ENTER_CHAT -> openTeamChat(team.id)
            TeamPrimaryActionState.CLAIM -> {
                if (team.isPublicGroupTemplate()) {
                    claimPublicGroupTeam(team)
                } else {
                    claimTeam(team)
                }
            }
            TeamPrimaryActionState.CREATE_GROUP_CHAT -> {
                if (team.isPublicGroupTemplate()) {
                    // For a public template with no known group id yet, opening fails and the
                    // claim is sent again to obtain one.
                    if (!openTeamChat(team.id)) {
                        claimPublicGroupTeam(team)
                    }
                } else {
                    // Regular claimed teams poll for their group instead of claiming again.
                    resolveClaimedTeamChat(team)
                }
            }
            TeamPrimaryActionState.CREATING -> Unit
        }
    }

    /**
     * Refused while a create request runs, so the dialog stays until that request's callback hides
     * it.
     */
    fun closeSmartPartyDialog() {
        if (isSmartPartyCreating) {
            return
        }
        smartPartyDialogState = SmartPartyDialogState.Hidden
    }

    /**
     * Cycles through the plans with wrap-around: with 3 plans, index 2 moves to 0. Needs at least
     * two plans, an open dialog and no create in flight. The topic is kept; name, recommendation,
     * host and agents come from the next plan, so earlier edits are dropped.
     */
    fun switchSmartPartyPlan() {
        if (isSmartPartyCreating || smartPartyPlans.size <= 1) {
            return
        }
        val state = smartPartyDialogState
        if (!state.isPresented) {
            return
        }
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
        // Names are cut to 30 chars as typed.
        smartPartyDialogState = state.copy(groupName = value.take(30))
    }

    /**
     * The host of the current plan can't be removed, and a removal that would leave fewer than 3
     * agents shows an error instead: with 3 agents, removing one is refused.
     */
    fun removeSmartPartyAgent(agentId: Int) {
        if (isSmartPartyCreating) return
        val currentDialog = smartPartyDialogState
        if (!currentDialog.isPresented) return
        val plan = smartPartyPlans.getOrNull(currentDialog.planIndex) ?: return
        if (agentId == plan.hostAgentId) return
        val nextAgents = currentDialog.agents.filterNot { it.id == agentId }
        if (nextAgents.size < 3) {
            emitError(L10n.text(R.string.pages_discover_smart_party_min_agents))
            return
        }
        smartPartyDialogState = currentDialog.copy(agents = nextAgents)
    }

    /**
     * Validates the trimmed topic and a group name, then creates the group. An empty agent list
     * returns silently. On success the dialog and plans are cleared before launchSmartGroupResult
     * queues navigation; on failure only the creating flag is reset.
     */
    fun createSmartPartyGroup() {
        val currentDialog = smartPartyDialogState
        // The plan is looked up before the presented check, so a missing plan for the current
        // index also stops here.
        val plan = smartPartyPlans.getOrNull(currentDialog.planIndex) ?: return
        if (!currentDialog.isPresented || isSmartPartyCreating) return
        val topic = currentDialog.topic.trim()
        // An edited name of only spaces falls back to the plan's name; when both are blank the
        // error below fires.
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
        isSmartPartyCreating = true
        launch(false, {
            api.createSmartGroup(
                query = topic,
                groupName = groupName,
                hostAgentId = plan.hostAgentId,
                agents = currentDialog.agents
            )
        }, {
            isSmartPartyCreating = false
            smartPartyDialogState = SmartPartyDialogState.Hidden
            smartPartyPlans = emptyList()
            launchSmartGroupResult(it)
        }, {
            isSmartPartyCreating = false
        })
    }

    /**
     * A blank group id counts as failure. A non-blank prompt is stored for the group through
     * DiscoverConversationLaunchBridge, and the chat target uses the returned name or, if blank,
     * the group id as title.
     */
    private fun launchSmartGroupResult(result: SmartGroupCreateLaunchResult) {
        val groupId = result.groupId.trim()
        if (groupId.isBlank()) {
            emitError(L10n.text(R.string.pages_discover_smart_party_create_failed))
            return
        }
        val prompt = result.prompt.trim()
        if (prompt.isNotBlank()) {
            DiscoverConversationLaunchBridge.savePrompt(prompt, groupId)
        }
        val targetTitle = result.groupName.trim().ifBlank { groupId }
        pendingGroupChatTarget = PendingGroupChatTarget(
            groupId = groupId,
            groupName = targetTitle,
            rawGroupId = groupId
        )
    }

    /**
     * With the feature flag off this just resets; otherwise it loads once, or again when force is
     * set, skipping while a load runs or while prompts exist without force.
     */
    fun loadSmartPartyPromptsIfNeeded(force: Boolean = false) {
        if (!DISCOVER_SMART_PARTY_ENABLED) {
            resetSmartPartyState()
            return
        }
        if (isSmartPartyPromptLoading || (!force && smartPartyPrompts.isNotEmpty())) return
        isSmartPartyPromptLoading = true
        launch(false, { loadSmartPartyPromptsRequest(api) }, SmartPartyPromptsSuccess(this), SmartPartyPromptsFailure(this))
    }

    /**
     * Claims a regular team template. Checks in order: main agent readiness, a non-blank id, a
     * known group (opens it), a claim already creating, then claimed, disabled or in-flight teams;
     * public templates are handed to claimPublicGroupTeam.
     */
    fun claimTeam(team: AgentTeam, customTeamName: String = "", customTeamDescription: String = "") {
        if (!MainAgentSupport.isReadyForDiscover()) {
            emitError("Agent正在来的路上...")
            return
        }
        val normalizedTeamId = team.id.trim()
        if (normalizedTeamId.isBlank()) return
        // A known group id opens the chat instead of claiming.
        if (teamPrimaryActionState(team) == TeamPrimaryActionState.ENTER_CHAT) {
            openTeamChat(normalizedTeamId)
            return
        }
        if (teamPrimaryActionState(team) == TeamPrimaryActionState.CREATING) return
        // team.claimed stops here, so claimed regular teams reach their group through
        // resolveClaimedTeamChat instead.
        if (team.claimed || !team.enabled || isClaimingTeam(normalizedTeamId)) return
        if (team.isPublicGroupTemplate()) {
            claimPublicGroupTeam(team)
            return
        }

        // Before the request: mark this template for auto-enter, hold back personal auto-enter,
        // mark it claiming, clear an earlier failure and record a creating state, so the button
        // shows CREATING at once.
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
            // On success the claiming mark goes away but the creating state stays, now with the
            // claimed team id, until a group id is known.
            claimingTeamIds = claimingTeamIds - normalizedTeamId
            val resolvedTeamName = it.teamName.ifBlank { team.name }
            upsertTeamClaimCreatingState(
                templateTeamId = normalizedTeamId,
                claimedTeamId = it.teamId,
                expectedTeamName = resolvedTeamName
            )
            // A group id in the response finishes the claim right away; otherwise the group is
            // polled for up to 30 attempts.
            if (it.groupId.trim().isNotBlank()) {
                markTeamClaimReady(normalizedTeamId, it)
            } else {
                startPollingTeamGroupCreation(normalizedTeamId, it.teamId, resolvedTeamName)
            }
            // refresh runs whether the group is ready or still being polled.
            refresh()
        }, {
            // On error the template is marked failed, its auto-enter and guard are released, and
            // its runtime state is dropped while the failure mark is kept.
            claimingTeamIds = claimingTeamIds - normalizedTeamId
            failedTeamClaimIds = failedTeamClaimIds + normalizedTeamId
            if (autoEnterTeamTemplateId == normalizedTeamId) {
                autoEnterTeamTemplateId = null
            }
            teamAutoEnterGuardIds.remove(normalizedTeamId)
            if (teamAutoEnterGuardIds.isEmpty()) {
                suppressPersonalAutoEnter = false
            }
            removeTeamClaimState(normalizedTeamId, clearFailure = false)
        })
    }

    /**
     * Unlike claimTeam this does not check team.claimed, so a claimed public template without a
     * known group can be claimed again. retryFailed is true for user taps; the poller sends false.
     */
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
            // handlePublicGroupClaimResult returns false only while the group is still pending;
            // then the state records the claimed team id and polling starts.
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
            // A request error is treated like a failed group: failure mark set, state and guards
            // released.
            claimingTeamIds = claimingTeamIds - normalizedTeamId
            markPublicGroupClaimRetryable(normalizedTeamId)
        })
    }

    /**
     * Claims a public agent as a personal one. Refused when the main agent isn't ready, when the
     * agent is claimed or explicitly disabled, when its id is not positive, or when
     * isClaimingAgent already reports it.
     */
    fun claimPersonalAgent(agent: CommunityLobster, prompt: String? = null) {
        if (!MainAgentSupport.isReadyForDiscover()) {
            emitError("Agent正在来的路上...")
            return
        }
        if (agent.claimed || agent.enabled == false) return
        val id = agent.publicAgentId
        if (id <= 0 || isClaimingAgent(id)) return

        claimingAgentIds = claimingAgentIds + id
        launch(
            false,
            block = { api.claimPublicAgent(agent) },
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
                    updatedAt = System.currentTimeMillis()
                )
                if (pending.clawId.isBlank()) {
                    // A response without a claw id can't be opened or polled, so it is handled as
                    // a failed claim.
                    markPersonalAgentClaimFailed(id)
                    return@launch
                }
                autoEnteredPersonalAgentIds.add(id)
                pendingPersonalChatTarget = PendingPersonalChatTarget(
                    clawId = pending.clawId,
                    clawName = pending.clawName.ifBlank { agent.name },
                    avatar = pending.avatar,
                    prompt = pending.launchPrompt,
                    publicAgentId = pending.publicAgentId,
                    pipelineId = pending.pipelineId,
                    lobsterStatus = pending.lobsterStatus,
                )
                upsertPersonalAgentDeployState(pending)
                if (result.deployReady) {
                    // The chat target was set just above and the id added to
                    // autoEnteredPersonalAgentIds, so marking ready here does not set a second
                    // target. A ready deploy is finished at once from the claim result, a failed
                    // one is rolled back, and anything else is polled.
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
                    // Polling continues until the deploy reports ready or failed, or its tracked
                    // state is removed.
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
        // Disabled cards are ignored before the main-agent check. A non-blank claimedLobsterId
        // means the card is already claimed: its prompt is stored for that claw and the chat opens
        // directly, with the claw id as fallback name.
        if (!agent.enabled) return
        if (!MainAgentSupport.isReadyForDiscover()) {
            emitError("Agent正在来的路上...")
            return
        }
        val clawId = agent.claimedLobsterId.trim()
        if (clawId.isNotBlank()) {
            val launchPrompt = prompt?.trim().orEmpty()
            if (launchPrompt.isNotBlank()) {
                DiscoverConversationLaunchBridge.savePrompt(launchPrompt, clawId)
            }
            pendingPersonalChatTarget = PendingPersonalChatTarget(
                clawId = clawId,
                clawName = agent.name.trim().ifBlank { clawId },
                avatar = agent.avatar.trim(),
                prompt = launchPrompt,
                publicAgentId = agent.publicAgentId,
                lobsterStatus = agent.claimedLobsterStatus,
            )
            return
        }
        // Prefers the listed personal agent for this public id, else builds one from the card; a
        // card with a non-positive public id does nothing.
        val lobster = personalAgents.firstOrNull { it.publicAgentId == agent.publicAgentId }
            ?: makeCommunityLobster(agent)
            ?: return
        claimPersonalAgent(lobster, prompt)
    }

    fun consumePendingGroupChatTarget() {
        pendingGroupChatTarget = null
    }

    /**
     * Unlike consumePendingGroupChatTarget, taking a target also clears every team auto-enter
     * guard and lifts the personal auto-enter suppression; with nothing pending it returns null
     * and changes nothing.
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
        shareDialogState = ShareAgentDialogState.Hidden
    }

    /**
     * Reopens with a default request, so a preferred agent id or created agent from the first open
     * is not carried over.
     */
    fun reloadShareAgentDialogIfNeeded() {
        if (!shareDialogState.isPresented) return
        openShareAgentDialog()
    }

    fun openShareAgentDialog() {
        openShareAgentDialog(DiscoverShareAgentLaunchRequest())
    }

    /**
     * A created agent skips the list and opens its details directly. Otherwise the select step
     * shows with agents loading, then: no profiles gives the no-owned-agents empty state, no ready
     * main agent hides the dialog with an error, else shareable ready agents are listed with the
     * preferred or first one selected.
     */
    fun openShareAgentDialog(request: DiscoverShareAgentLaunchRequest) {
        if (!canOpenShareAgent()) return
        request.createdAgent?.let {
            openShareAgentDetailsForCreatedAgent(it)
            return
        }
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
            block = { api.getOwnedAgents() },
            onSuccess = { profiles ->
                val hasReadyMain = hasReadyMainAgent(profiles)
                val shareable = profiles.filter { canShareAgent(it) && isShareAgentReady(it) }
                val preferredId = request.preferredAgentId.trim()
                if (profiles.isEmpty()) {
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
                    shareDialogState = ShareAgentDialogState.Hidden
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
                    // Jumps straight to details when asked and an agent was selected;
                    // goToShareAgentDetails then loads its detail.
                    goToShareAgentDetails()
                }
            },
            onError = {
                shareDialogState = ShareAgentDialogState.Hidden
            }
        )
    }

    /**
     * Opens details for one agent id without the list step. Blank ids hide the dialog. The details
     * step shows immediately while owned agents load; the dialog is then hidden with an error if
     * the agent is missing, no main agent is ready, or the agent is not shareable and ready. Back
     * from here closes the dialog.
     */
    fun openShareAgentDetails(agentId: String) {
        if (!canOpenShareAgent()) return

        val requestedAgentId = agentId.trim()
        if (requestedAgentId.isBlank()) {
            shareDialogState = ShareAgentDialogState.Hidden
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
        launch(
            showLoading = false,
            block = { api.getOwnedAgents() },
            onSuccess = { agents: List<ClawProfile> ->
                val selectedAgent = agents.firstOrNull { it.id.trim() == requestedAgentId }
                if (selectedAgent == null) {
                    shareDialogState = ShareAgentDialogState.Hidden
                    emitError(L10n.text(R.string.pages_discover_unavailable))
                    return@launch
                }

                if (!hasReadyMainAgent(agents)) {
                    shareDialogState = ShareAgentDialogState.Hidden
                    emitError(
                        L10n.text(R.string.pages_discover_share_main_not_ready),
                    )
                    return@launch
                }

                if (!canShareAgent(selectedAgent) || !isShareAgentReady(selectedAgent)) {
                    shareDialogState = ShareAgentDialogState.Hidden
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
                shareDialogState = ShareAgentDialogState.Hidden
            },
        )
    }

    /**
     * Ignores ids not in the shareable list; a new selection takes that agent's description and
     * clears the quick commands.
     */
    fun selectShareAgent(agentId: String) {
        if (shareDialogState.agents.none { it.id == agentId }) {
            return
        }

        val selectedAgent = shareDialogState.agents.firstOrNull { it.id == agentId }
        shareDialogState = shareDialogState.copy(
            isLoadingDetail = false,
            submittingAgentId = "",
            selectedAgentId = agentId,
            description = selectedAgent?.description.orEmpty(),
            quickCommands = emptyList(),
        )
    }

    /**
     * Uses the selected agent, else a fallback from allAgents; nothing happens when both are
     * missing. A fallback outside the shareable list replaces that list with just itself, so later
     * selection lookups find it.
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
     * Both outcomes end the detail loading on the details step. The server description is used
     * only when non-blank; on error the profile description is kept and quick commands are
     * emptied.
     */
    private fun loadShareAgentDetail(agent: ClawProfile) {
        launch(
            showLoading = false,
            block = { api.getShareAgentDetail(agent.id) },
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

    /**
     * Details opened directly close the whole dialog on back; otherwise it returns to the
     * selection step and resets the submit marker.
     */
    fun backToShareAgentSelection() {
        if (!shareDialogState.isPresented) return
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
        shareDialogState = shareDialogState.copy(description = value.take(SHARE_DESCRIPTION_MAX_LENGTH))
    }

    /**
     * Rebuilds three fixed slots, padding missing ones with empty strings, then writes one slot:
     * existing ["a"], index 2 and "c" give ["a", "", "c"]. Indexes outside 0..2 are ignored.
     */
    fun updateShareQuickCommand(index: Int, value: String) {
        if (index !in 0 until SHARE_QUICK_COMMAND_MAX_COUNT) return
        val nextCommands = MutableList(SHARE_QUICK_COMMAND_MAX_COUNT) { quickIndex ->
            shareDialogState.quickCommands.getOrNull(quickIndex).orEmpty()
        }
        nextCommands[index] = value.take(SHARE_QUICK_COMMAND_MAX_LENGTH)
        shareDialogState = shareDialogState.copy(quickCommands = nextCommands)
    }

    /**
     * Requires a selected agent, a non-blank description and at least one non-blank quick command.
     * A non-blank ownerPublicAgentId marks the agent as already published, which selects an update
     * over a first submit and picks the success text. On success the dialog hides, refresh runs at
     * once and again through RefreshAfterShareAction after its 1.5 s delay.
     */
    fun submitShareAgent() {
        val agent = selectedShareAgent() ?: return
        val description = shareDialogState.description.trim()
        val nextQuickCommands = normalizeQuickCommands(shareDialogState.quickCommands)
        if (description.isBlank()) {
            emitError(L10n.text(R.string.pages_discover_share_description_required))
            return
        }
        if (nextQuickCommands.isEmpty()) {
            emitError(L10n.text(R.string.pages_discover_share_quick_command_required))
            return
        }
        val shareRuntimeAgentId = agent.id.trim()
        if (shareRuntimeAgentId.isBlank()) return

        val ownerPublicAgentId = agent.ownerPublicAgentId.trim()
        val isPublished = ownerPublicAgentId.isNotBlank()
        // submittingAgentId marks the submit in progress and is cleared again on error.
        shareDialogState = shareDialogState.copy(
            submittingAgentId = shareRuntimeAgentId,
        )

        launch(
            showLoading = false,
            block = SubmitShareAgentAction(isPublished, this, agent, description, nextQuickCommands),
            onSuccess = {
                shareDialogState = ShareAgentDialogState.Hidden
                submitMessage = L10n.text(
                    if (isPublished) {
                        R.string.pages_discover_share_update_success
                    } else {
                        R.string.pages_discover_share_submit_success
                    },
                )
                refresh()
                viewModelScope.launch {
                    RefreshAfterShareAction(this@DiscoverViewModel)(this)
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
     * Takes the group id from the runtime claim state, else from the template's joinedGroupId, and
     * queues it with the first non-blank of group name, expected team name and template name.
     * Returns false, queuing nothing, when no group id is known.
     */
    fun openTeamChat(teamTemplateId: String): Boolean {
        val id = teamTemplateId.trim()
        if (id.isBlank()) return false
        val team = agentTeams.firstOrNull { it.id.trim() == id }
        val state = teamClaimStates[id]
        val groupId = state?.groupId?.trim().orEmpty().ifBlank {
            team?.joinedGroupId?.trim().orEmpty()
        }
        if (groupId.isBlank()) return false
        val groupName = state?.groupName?.trim().orEmpty()
            .ifBlank { state?.expectedTeamName?.trim().orEmpty() }
            .ifBlank { team?.name.orEmpty() }
        enqueueGroupChatTarget(groupId, groupName)
        return true
    }

    /**
     * Opens the group if known; otherwise starts polling for it unless a poll for this template is
     * active. The claimed team id comes from the runtime state and may be blank when none was
     * recorded.
     */
    private fun resolveClaimedTeamChat(team: AgentTeam) {
        val templateTeamId = team.id.trim()
        if (templateTeamId.isBlank()) return

        if (openTeamChat(templateTeamId)) {
            return
        }

        val polling = teamGroupPollingJobs[templateTeamId]
        if (polling?.isActive == true) {
            return
        }

        autoEnterTeamTemplateId = templateTeamId
        teamAutoEnterGuardIds.add(templateTeamId)
        suppressPersonalAutoEnter = true

        // Recorded before polling so the button shows CREATING and the state exists for the lookup
        // below.
        upsertTeamClaimCreatingState(templateTeamId, expectedTeamName = team.name)

        startPollingTeamGroupCreation(
            templateTeamId,
            teamClaimStates[templateTeamId]?.claimedTeamId.orEmpty(),
            team.name
        )
    }

    /**
     * Forces claimed on agents whose id is in claimedAgentIds and clears deploying for claimed
     * ones: an entry with claimed false, deploying true and its id in the set comes back claimed
     * true, deploying false.
     */
    internal fun applyClaimedFlags(source: List<CommunityLobster>): List<CommunityLobster> {
        return source.map { agent ->
            val isClaimed = agent.claimed || claimedAgentIds.contains(agent.publicAgentId)
            agent.copy(
                claimed = isClaimed,
                deploying = if (isClaimed) false else agent.deploying
            )
        }
    }

    /**
     * Appending keeps existing cards in order and adds only new ids; a first page replaces the
     * list. More pages are assumed while the list is shorter than the total or the page came back
     * full: 20 cards of total 45 gives true, a full page of 20 gives true even with total 0, and
     * 12 of 12 with page size 20 gives false. The result is cached for the selected category.
     */
    internal fun applyDiscoverPage(
        page: DiscoverAgentPage,
        append: Boolean
    ) {
        val merged = if (append) {
            // Ids go into a hash set once, so the filter below is linear in the page size.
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
        hasMoreDiscoverAgents = discoverAgents.size < discoverTotalCount ||
            page.items.size >= page.pageSize

        cacheDiscoverPageForSelectedCategory()
    }

    internal fun applyDiscoverTeamPage(
        teams: List<AgentTeam>,
        teamTotal: Int,
        teamPage: Int,
        teamPageSize: Int,
        append: Boolean
    ) {
        clearDiscoverAiGroupState(cancelPolling = true)
    }

    /**
     * Builds a personal agent from a card; non-positive public ids give null. Tags are the first
     * three prompts, and claimed follows whether claimedLobsterId is non-blank.
     */
    private fun makeCommunityLobster(agent: DiscoverAgentCard): CommunityLobster? {
        if (agent.publicAgentId <= 0) return null

        return CommunityLobster(
            id = agent.id,
            publicAgentId = agent.publicAgentId,
            name = agent.name,
            avatar = agent.avatar,
            description = agent.description,
            model = agent.model,
            tags = agent.prompts.take(3),
            category = agent.category,
            claimCount = agent.claimCount,
            enabled = agent.enabled,
            claimedClawId = agent.claimedLobsterId,
            lobsterStatus = agent.claimedLobsterStatus,
            claimed = agent.claimedLobsterId.trim().isNotBlank()
        )
    }

    /**
     * Drops tracked deploys whose agent is missing from the list or now claimed, then tracks and
     * polls each unclaimed deploying agent that has a claw id. Neither step persists;
     * startPollingPersonalAgentDeploy ignores ids already being polled.
     */
    internal fun syncPersonalAgentDeployStates(source: List<CommunityLobster>) {
        val sourceById = source.associateBy { it.publicAgentId }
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

    /**
     * Merges with the previous entry field by field, but clawId is taken as given. The matching
     * personal agent is switched to deploying and unclaimed with the merged ids and status.
     * Non-positive ids are ignored; persist is false on the polling and sync paths.
     */
    private fun upsertPersonalAgentDeployState(
        runtimeState: PersonalAgentDeployRuntimeState,
        persist: Boolean = true
    ) {
        val publicAgentId = runtimeState.publicAgentId
        if (publicAgentId <= 0) return

        // Blank fields fall back to the previous state, then to the listed agent.
        val previous = personalAgentDeployStates[publicAgentId]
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

    /**
     * Also cancels that id's polling job. From inside the poll loop this is the running job
     * itself; the loop breaks right after without suspending.
     */
    private fun removePersonalAgentDeployState(
        publicAgentId: Int,
        persist: Boolean = true
    ) {
        if (publicAgentId <= 0) return
        if (personalAgentDeployStates.containsKey(publicAgentId)) {
            personalAgentDeployStates = personalAgentDeployStates - publicAgentId
        }
        personalAgentPollingJobs.remove(publicAgentId)?.cancel()
        if (persist) {
            persistDiscoverCache()
        }
    }

    /**
     * Finishes a personal claim: the id moves from claiming to claimed, deploy tracking ends, and
     * the listed agent is marked claimed with the final claw id, pipeline and status. Then the
     * chat opens unless suppressed or already opened at claim time.
     */
    private fun markPersonalAgentClaimReady(
        publicAgentId: Int,
        deployState: PublicAgentDeployState
    ) {
        val clawId = deployState.clawId.trim()
        if (publicAgentId <= 0 || clawId.isBlank()) return
        // Prompt and avatar are read before the deploy state is removed below, since that removal
        // discards them.
        val launchPrompt = personalAgentDeployStates[publicAgentId]?.launchPrompt.orEmpty()
        val lobsterAvatar = personalAgentDeployStates[publicAgentId]?.avatar.orEmpty()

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
        // remove() returns true when the id was present, so an agent opened at claim time is
        // cleared from the set and not opened again. With suppression on, && skips that remove, so
        // the else branch clears the id instead.
        if (shouldAutoEnter) {
            val lobsterName = deployState.clawName.trim()
                .ifBlank { personalAgents.firstOrNull { it.publicAgentId == publicAgentId }?.name.orEmpty() }
            // The name falls back to the listed agent's, then to a localized default; the avatar
            // to the listed agent's.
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
        persistDiscoverCache()
    }

    /**
     * Rolls a personal claim back: clears the claiming, claimed and auto-enter marks, ends deploy
     * tracking, and empties the listed agent's claim fields.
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

    /**
     * Needs a positive id, no active poll for it and a session. The loop has no attempt cap: it
     * stops when the tracked state disappears, the deploy is ready (then refresh) or failed, or
     * the job is cancelled. A failed resolve call yields null and the loop retries after 2 s.
     */
    private fun startPollingPersonalAgentDeploy(publicAgentId: Int) {
        if (publicAgentId <= 0) return
        if (personalAgentPollingJobs[publicAgentId]?.isActive == true) return
        if (!AuthState.hasSession()) return

        val job = viewModelScope.launch {
            while (isActive) {
                // No tracked state means the deploy was finished, rolled back or cleared
                // elsewhere, so the loop ends.
                val current = personalAgentDeployStates[publicAgentId] ?: break
                val resolved = runCatching {
                    api.resolvePublicAgentDeployState(current.clawId, current.pipelineId)
                }.getOrNull()
                if (resolved != null) {
                    // Blank fields in the response keep the current values, so a partial status
                    // does not wipe the claw id or pipeline.
                    val merged = current.copy(
                        clawId = resolved.clawId.trim().ifBlank { current.clawId },
                        clawName = resolved.clawName.trim().ifBlank { current.clawName },
                        pipelineId = resolved.pipelineId.trim().ifBlank { current.pipelineId },
                        lobsterStatus = resolved.lobsterStatus.trim().ifBlank { current.lobsterStatus },
                        updatedAt = System.currentTimeMillis()
                    )
                    // The merged state is stored before the ready check, so the listed agent shows
                    // the latest status even while still deploying.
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
                delay(PERSONAL_AGENT_POLL_INTERVAL_MS)
            }
        }
        personalAgentPollingJobs[publicAgentId] = job
        job.invokeOnCompletion {
            if (personalAgentPollingJobs[publicAgentId] === job) {
                personalAgentPollingJobs.remove(publicAgentId)
            }
        }
    }

    /**
     * Drops runtime state, polls and failure marks for templates the server lists as unclaimed
     * while no creation is running. Templates absent from the list keep their state, and an empty
     * or all-blank list changes nothing.
     */
    internal fun normalizeTeamClaimStates(teams: List<AgentTeam>) {
        val teamMap = teams.mapNotNull { item ->
            val id = item.id.trim()
            if (id.isBlank()) null else id to item
        }.toMap()
        if (teamMap.keys.isEmpty()) return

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

    /**
     * Collection runs in viewModelScope, so it ends when the view model is cleared.
     */
    private fun observeConversationDelete() {
        viewModelScope.launch {
            // Drop claim state for team groups that were deleted
            ConversationUiSync.observeDeleteUpdates().collect(ConversationDeleteCollector(this@DiscoverViewModel))
        }
    }

    /**
     * Marks a template as creating while keeping any group id and name already known. Blank
     * claimed id or name keep the previous values, and the name falls back to the listed
     * template's name. Persists the cache.
     */
    private fun upsertTeamClaimCreatingState(
        templateTeamId: String,
        claimedTeamId: String = "",
        expectedTeamName: String = ""
    ) {
        val teamId = templateTeamId.trim()
        if (teamId.isBlank()) return
        val existed = teamClaimStates[teamId]
        val resolvedClaimedTeamId = claimedTeamId.trim().ifBlank { existed?.claimedTeamId.orEmpty() }
        val resolvedExpectedTeamName = expectedTeamName.trim().ifBlank { existed?.expectedTeamName.orEmpty() }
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
                updatedAt = System.currentTimeMillis()
            )
        )
        persistDiscoverCache()
    }

    /**
     * Ready needs a non-blank group id. Stores it with creating false, clears the failure mark and
     * cancels the template's poll, which is the caller's own job when a poller calls this. If this
     * template is the auto-enter one, queues its group chat with the template's avatar and
     * description, then clears the auto-enter id.
     */
    private fun markTeamClaimReady(templateTeamId: String, result: ClaimAgentTeamResult) {
        val teamId = templateTeamId.trim()
        if (teamId.isBlank()) return
        val groupId = result.groupId.trim()
        if (groupId.isBlank()) return
        val existed = teamClaimStates[teamId]
        val claimedTeamId = result.teamId.trim().ifBlank { existed?.claimedTeamId.orEmpty() }
        val expectedTeamName = result.teamName.trim().ifBlank { existed?.expectedTeamName.orEmpty() }
        val fallbackExpectedTeamName = expectedTeamName.ifBlank {
            agentTeams.firstOrNull { it.id.trim() == teamId }?.name.orEmpty()
        }
        // The group name falls back to the team name from the result as it came back.
        val resolvedGroupName = result.groupName.trim().ifBlank { result.teamName }
        teamClaimStates = teamClaimStates.plus(
            teamId to TeamClaimRuntimeState(
                templateTeamId = teamId,
                claimedTeamId = claimedTeamId,
                expectedTeamName = fallbackExpectedTeamName,
                creating = false,
                groupId = groupId,
                groupName = resolvedGroupName,
                updatedAt = System.currentTimeMillis()
            )
        )
        failedTeamClaimIds = failedTeamClaimIds - teamId
        teamGroupPollingJobs.remove(teamId)?.cancel()
        if (autoEnterTeamTemplateId == teamId) {
            val enterTeam = agentTeams.firstOrNull { it.id.trim() == teamId }
            // The title is the group name, else the expected team name; rawGroupId prefers
            // imGroupId, otherwise the group id stored just above.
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
    // The comparison uses the trimmed id; a different group replaces a target not yet consumed.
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
                    // A blank template id reports handled, which also stops the poller.
                    val normalizedTeamId = team.id.trim()
                    if (normalizedTeamId.isBlank()) return true
                    val createdGroupId = result.groupId.trim()
                    val normalizedStatus = result.groupStatus.trim().lowercase()
                    // Status is compared trimmed and lowercased, so " Completed " counts, and a
                    // group id alone also counts as ready.
                    val finalPublicGroupReady = normalizedStatus == "completed" || createdGroupId.isNotBlank()
                    // A failed status is checked first and wins even when a group id came back.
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
                    // Completed without a group id leaves nothing to open, so it is handled as a
                    // failure too.
                    if (createdGroupId.isBlank()) {
                        markPublicGroupClaimRetryable(normalizedTeamId)
                        if (emitFailedToast) {
                            emitError(L10n.text(R.string.pages_discover_public_group_create_failed))
                        }
                        return true
                    }
                    // The template's default query is stored as the first prompt for the new
                    // group's conversation id.
                    val prompt = team.defaultQuery.trim()
                    if (prompt.isNotBlank()) {
                        DiscoverConversationLaunchBridge.savePrompt(
                            prompt = prompt,
                            conversationId = createdGroupId,
                        )
                    }
                    // Blank names fall back to the template name, and a missing IM group id to the
                    // created group id.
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
                    // clearFailure is false so the failure mark just added survives; this also
                    // cancels the template's poll job when state exists.
                    removeTeamClaimState(normalizedTeamId, clearFailure = false)
                    if (autoEnterTeamTemplateId == normalizedTeamId) {
                        autoEnterTeamTemplateId = null
                    }
                    teamAutoEnterGuardIds.remove(normalizedTeamId)
                    if (teamAutoEnterGuardIds.isEmpty()) {
                        suppressPersonalAutoEnter = false
                    }
                }
    
                /**
                 * Returns early, touching neither polls nor failure marks, when no state exists
                 * for the id. Otherwise removes the state, cancels the poll, clears the failure
                 * mark if asked and persists.
                 */
                private fun removeTeamClaimState(templateTeamId: String, clearFailure: Boolean = true) {
                    val normalizedTeamId = templateTeamId.trim()
                    if (normalizedTeamId.isBlank()) return
    
                    val removed = teamClaimStates.containsKey(normalizedTeamId)
                    if (!removed) return
    
                    val nextMap = teamClaimStates - normalizedTeamId
                    teamClaimStates = nextMap
                    if (clearFailure) {
                        failedTeamClaimIds = failedTeamClaimIds - normalizedTeamId
                    }
                    teamGroupPollingJobs.remove(normalizedTeamId)?.cancel()
                    persistDiscoverCache()
                }
            
            
                /**
                 * Group ids are compared after normalizeGroupConversationId, so "GROUP_Ab12" and
                 * "ab12" match. Matching templates lose their state, poll and failure mark, are
                 * shown as unclaimed again, and release auto-enter and guards.
                 */
                internal fun removeTeamClaimStateByGroup(groupId: String) {
                    val normalizedGroupId = normalizeGroupConversationId(groupId)
                    if (normalizedGroupId.isBlank()) return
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
                // One job per template id, shared with public group polling in the same map.
                if (teamGroupPollingJobs[normalizedTemplateTeamId]?.isActive == true) return
                if (!AuthState.hasSession()) return
        
                val job = viewModelScope.launch {
                    // A null result, an exception or a blank group id moves on to the next
                    // attempt.
                    repeat(TEAM_GROUP_POLL_MAX_RETRY_COUNT) { attempt ->
                        val resolved = runCatching {
                            api.resolveClaimedTeamGroup(
                                templateTeamId = normalizedTemplateTeamId,
                                claimedTeamId = claimedTeamId,
                                expectedTeamName = expectedTeamName,
                            )
                        }.getOrNull()
                        if (resolved?.groupId?.trim()?.isNotBlank() == true) {
                            markTeamClaimReady(normalizedTemplateTeamId, resolved)
                            refresh()
                            return@launch
                        }
                        if (attempt < TEAM_GROUP_POLL_MAX_RETRY_COUNT - 1) delay(TEAM_GROUP_POLL_INTERVAL_MS)
                    }
                    // Reached only when no attempt found a group: the template is marked failed
                    // and released like a failed claim.
                    if (autoEnterTeamTemplateId == normalizedTemplateTeamId) {
                        autoEnterTeamTemplateId = null
                    }
                    failedTeamClaimIds = failedTeamClaimIds + normalizedTemplateTeamId
                    // This may cancel the running job itself; the lines after it have no
                    // suspension point, so they still run.
                    removeTeamClaimState(normalizedTemplateTeamId, clearFailure = false)
                    teamAutoEnterGuardIds.remove(normalizedTemplateTeamId)
                    if (teamAutoEnterGuardIds.isEmpty()) {
                        suppressPersonalAutoEnter = false
                    }
                }
        
                teamGroupPollingJobs[normalizedTemplateTeamId] = job
                job.invokeOnCompletion {
                    if (teamGroupPollingJobs[normalizedTemplateTeamId] === job) {
                        teamGroupPollingJobs.remove(normalizedTemplateTeamId)
                    }
                }
            }
    

    /**
     * Re-sends claimPublicGroup with retryFailed false until handlePublicGroupClaimResult reports
     * the result handled, up to 30 attempts. The first attempt runs without delay, right after the
     * claim that started the poll. A thrown call gives null and counts as still pending. After the
     * last attempt the template is marked failed and the creating hint is shown.
     */
    private fun startPollingPublicGroupClaim(team: AgentTeam) {
        val templateTeamId = team.id.trim()
        if (templateTeamId.isBlank()) {
            return
        }
        if (teamGroupPollingJobs[templateTeamId]?.isActive == true) {
            return
        }
        if (!AuthState.hasSession()) {
            return
        }
        val existingJob = viewModelScope.launch {
            for (attempt in 0 until PUBLIC_GROUP_CLAIM_POLL_MAX_RETRY_COUNT) {
                if (attempt > 0) {
                    delay(PUBLIC_GROUP_CLAIM_POLL_INTERVAL_MS)
                }
                val claim = runCatching { api.claimPublicGroup(team = team, retryFailed = false) }.getOrNull()
                if (claim != null && handlePublicGroupClaimResult(team = team, result = claim, emitFailedToast = true)) {
                    return@launch
                }
            }
            if (autoEnterTeamTemplateId == templateTeamId) {
                autoEnterTeamTemplateId = null
            }
            // This may cancel this job's own entry; the following lines do not suspend, so they
            // still run.
            removeTeamClaimState(templateTeamId, false)
            teamAutoEnterGuardIds.remove(templateTeamId)
            if (teamAutoEnterGuardIds.isEmpty()) {
                suppressPersonalAutoEnter = false
            }
            failedTeamClaimIds = failedTeamClaimIds + templateTeamId
            emitError(L10n.text(R.string.pages_discover_public_group_creating_hint))
        }
        teamGroupPollingJobs[templateTeamId] = existingJob
        existingJob.invokeOnCompletion {
            if (teamGroupPollingJobs[templateTeamId] === existingJob) {
                teamGroupPollingJobs.remove(templateTeamId)
            }
        }
    }

    /**
     * Reads the user's cached snapshot into memory. Needs a session and a non-blank user id;
     * without force it runs only when the agent, team and personal lists are all empty. An
     * exception while applying it overwrites the stored cache with an empty string, which the
     * blank check below then skips.
     */
    private fun restoreDiscoverCacheIfNeeded(
        force: Boolean = false,
        restoreSelectedCategory: Boolean = force
    ) {
        if (!AuthState.hasSession()) {
            return
        }
        if (!force && (discoverAgents.isNotEmpty() || agentTeams.isNotEmpty() || personalAgents.isNotEmpty())) {
            return
        }
        val user = AuthState.userId().trim()
        if (user.isBlank()) {
            return
        }
        val cachedValue = ApiCacheManager.getDiscoverCache(user)
        if (cachedValue.isBlank()) {
            return
        }

        runCatching {
            // A null parse result leaves state untouched.
            val snapshot = gson.fromJson(cachedValue, DiscoverCacheSnapshot::class.java) ?: return@runCatching
            // A cache written in the other mock mode is ignored.
            if (snapshot.mockMode != AppConfig.isMockMode) {
                return@runCatching
            }
            cachedDiscoverPagesByCategory = normalizeDiscoverPageCache(snapshot)
            // Elements are read as Number and converted, and anything else is dropped.
            val cachedClaimedIds = snapshot.claimedAgentIds.orEmpty()
                .mapNotNull { id -> (id as? Number)?.toInt() }
            if (cachedClaimedIds.isNotEmpty()) {
                claimedAgentIds = claimedAgentIds + cachedClaimedIds
            }
            // Restoring also clears team lists and claim state, cancels team polling and drops a
            // pending group chat target.
            clearDiscoverAiGroupState(cancelPolling = true)
            val cachedCategories = snapshot.discoverCategories.orEmpty()
                .mapNotNull { (it as? String)?.trim() }
                .filter { it.isNotBlank() }
            // With force the cached categories replace the current ones; otherwise only an empty
            // list is filled.
            if ((force || discoverCategories.isEmpty()) && cachedCategories.isNotEmpty()) {
                discoverCategories = normalizeDiscoverCategories(cachedCategories)
            }
            if (restoreSelectedCategory) {
                selectedCategory = normalizeDiscoverCategory(snapshot.selectedCategory)
            }
            // clearIfMissing is false, so a category without a cached page keeps its current
            // cards.
            if (force || discoverAgents.isEmpty()) {
                applyCachedDiscoverPageForSelectedCategory(clearIfMissing = false)
            }
            // Only entries that cast to CommunityLobster are kept, and restored agents get claimed
            // flags reapplied.
            val restoredPersonalAgents = snapshot.personalAgents.orEmpty()
                .mapNotNull { it as? CommunityLobster }
            if ((force || personalAgents.isEmpty()) && restoredPersonalAgents.isNotEmpty()) {
                personalAgents = applyClaimedFlags(
                    restoredPersonalAgents
                )
            }
            // Deploying agents from the cache resume their deploy polling.
            if (personalAgents.isNotEmpty()) {
                syncPersonalAgentDeployStates(personalAgents)
            }
        }.getOrElse {
            ApiCacheManager.saveDiscoverCache(user, "")
        }
    }

    /**
     * Keys are normalized and AI group keys dropped; keys that normalize to an empty string,
     * including the English recommend aliases, are dropped as well. A flat discoverAgents list in
     * the snapshot is added under the snapshot's selected category when that key has no nested
     * entry.
     */
    private fun normalizeDiscoverPageCache(snapshot: DiscoverCacheSnapshot): Map<String, DiscoverCategoryCacheSnapshot> {
        val nestedCache = snapshot.discoverPagesByCategory.orEmpty()
            .filterKeys { category -> !category.isDiscoverAiGroupCategoryForViewModel() }
            .mapNotNull { (category, pageCache) ->
                val key = normalizeDiscoverCategory(category)
                if (key.isBlank()) null else key to pageCache
            }
            .toMap()
        val legacyAgents = snapshot.discoverAgents.orEmpty()
            .mapNotNull { it as? DiscoverAgentCard }
        if (legacyAgents.isEmpty()) {
            return nestedCache
        }
        val legacyCategory = normalizeDiscoverCategory(snapshot.selectedCategory)
        if (nestedCache.containsKey(legacyCategory)) {
            return nestedCache
        }
        return nestedCache + (
            legacyCategory to DiscoverCategoryCacheSnapshot(
                discoverAgents = legacyAgents,
                discoverCurrentPage = snapshot.discoverCurrentPage,
                discoverTotalCount = snapshot.discoverTotalCount,
                hasMoreDiscoverAgents = snapshot.hasMoreDiscoverAgents,
                cachedAt = snapshot.cachedAt
            )
            )
    }

    /**
     * Copies the cached page for the selected category into the live fields and returns true; with
     * no entry it returns false and clears the page only when clearIfMissing is set.
     */
    private fun applyCachedDiscoverPageForSelectedCategory(clearIfMissing: Boolean): Boolean {
        val key = normalizeDiscoverCategory(selectedCategory)
        val cached = cachedDiscoverPagesByCategory[key]
        if (cached == null) {
            if (clearIfMissing) {
                clearDiscoverPageState()
            }
            return false
        }
        discoverAgents = cached.discoverAgents
        visibleDiscoverAgents = cached.discoverAgents
        discoverCurrentPage = cached.discoverCurrentPage
        discoverTotalCount = cached.discoverTotalCount
        hasMoreDiscoverAgents = cached.hasMoreDiscoverAgents
        return true
    }

    /**
     * hasMoreDiscoverAgents goes back to true, the same start value as the field.
     */
    private fun clearDiscoverPageState() {
        discoverAgents = emptyList()
        visibleDiscoverAgents = emptyList()
        discoverCurrentPage = 0
        discoverTotalCount = 0
        hasMoreDiscoverAgents = true
    }

    private fun clearDiscoverGroupPageState() {
        agentTeams = emptyList()
        discoverGroupCurrentPage = 0
        discoverGroupTotalCount = 0
        hasMoreDiscoverGroups = true
    }

    /**
     * Clears team paging, claim states, failure marks, auto-enter and guards, and any pending
     * group chat target; team polls are cancelled only when cancelPolling is true. Personal deploy
     * polling keeps running.
     */
    internal fun clearDiscoverAiGroupState(cancelPolling: Boolean) {
        clearDiscoverGroupPageState()
        isLoadingMoreDiscoverGroups = false
        failedTeamClaimIds = emptySet()
        teamClaimStates = emptyMap()
        autoEnterTeamTemplateId = null
        teamAutoEnterGuardIds.clear()
        suppressPersonalAutoEnter = false
        pendingGroupChatTarget = null
        if (cancelPolling) {
            teamGroupPollingJobs.values.forEach { job ->
                if (job.isActive) {
                    job.cancel()
                }
            }
            teamGroupPollingJobs.clear()
        }
    }

    private fun resetSmartPartyState() {
        smartPartyPrompts = emptyList()
        isSmartPartyPromptLoading = false
        isSmartPartyMatching = false
        isSmartPartyCreating = false
        smartPartyPlans = emptyList()
        smartPartyDialogState = SmartPartyDialogState.Hidden
    }

    /**
     * Stores the live page under the normalized selected category with the current time; memory
     * only, written to disk by persistDiscoverCache.
     */
    private fun cacheDiscoverPageForSelectedCategory() {
        val key = normalizeDiscoverCategory(selectedCategory)
        cachedDiscoverPagesByCategory = cachedDiscoverPagesByCategory + (
            key to DiscoverCategoryCacheSnapshot(
                discoverAgents = discoverAgents,
                discoverCurrentPage = discoverCurrentPage,
                discoverTotalCount = discoverTotalCount,
                hasMoreDiscoverAgents = hasMoreDiscoverAgents,
                cachedAt = System.currentTimeMillis()
            )
            )
    }

    private fun safeCacheText(value: String?): String {
        return value?.trim().orEmpty()
    }

    /**
     * Example: [" Travel ", "recommended", "ai_group", "Travel", "Music"] becomes ["Travel",
     * "Music"]; order of first appearance is kept.
     */
    private fun normalizeDiscoverCategories(categories: List<String>): List<String> {
        return categories
            .map { category -> normalizeDiscoverCategory(category) }
            .filter { it.isNotBlank() }
            .filterNot { it.isDiscoverAiGroupCategoryForViewModel() }
            .distinct()
    }

    /**
     * Null, blank, "recommended" or "recommend" in any case, and AI group names become an empty
     * string; other names are only trimmed and keep their case, so " Music " gives "Music".
     */
    private fun normalizeDiscoverCategory(category: String?): String {
        val value = category?.trim() ?: ""
        return if (value.isBlank() || value.lowercase() in setOf("", "recommended", "recommend") || value.isDiscoverAiGroupCategoryForViewModel()) {
            ""
        } else {
            value
        }
    }

    private fun discoverGroupPageSizeForCategory(category: String): Int {
        return if (category.isDiscoverRecommendCategoryForViewModel()) discoverRecommendGroupPageSize else discoverGroupPageSize
    }

    // Strips at most four leading "group"/"group_" prefixes (any case), one per pass.
    private fun normalizeGroupConversationId(value: String): String {
        var current = value.trim()
        if (current.isBlank()) return ""
        // Example: "GROUP_ group_Xy" loses "GROUP_", then "group_", the third pass finds no prefix
        // and "xy" is returned.
        repeat(4) {
            val next = when {
                current.startsWith("GROUP_", ignoreCase = true) -> current.substring(6).trim()
                current.startsWith("GROUP", ignoreCase = true) -> current.substring(5).trimStart().trim()
                current.startsWith("group_", ignoreCase = true) -> current.substring(6).trim()
                current.startsWith("group", ignoreCase = true) -> current.substring(5).trimStart().trim()
                else -> current
            }
            if (next == current) {
                return current.lowercase()
            }
            current = next
        }
        return current.lowercase()
    }

    // Serializes the discover state and stores it for the signed-in user off the main thread.
    internal fun persistDiscoverCache() {
        if (!AuthState.hasSession()) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        // When the per-category cache is still empty but a page is loaded, it is seeded from the
        // live page before saving.
        if (cachedDiscoverPagesByCategory.isEmpty() && (discoverAgents.isNotEmpty() || discoverCurrentPage > 0)) {
            cacheDiscoverPageForSelectedCategory()
        }
        // Teams, failed team ids and team claim states are written as empty lists, so team claim
        // progress is not restored from disk. A serialization failure skips the save.
        val snapshot = runCatching {
            gson.toJson(
                DiscoverCacheSnapshot(
                    emptyList<AgentTeam>(),
                    personalAgents,
                    discoverAgents,
                    discoverCategories,
                    normalizeDiscoverCategory(selectedCategory),
                    discoverCurrentPage,
                    discoverTotalCount,
                    hasMoreDiscoverAgents,
                    discoverGroupCurrentPage,
                    discoverGroupTotalCount,
                    hasMoreDiscoverGroups,
                    cachedDiscoverPagesByCategory,
                    claimedAgentIds.toList(),
                    emptyList<String>(),
                    emptyList<TeamClaimStateSnapshot>(),
                    AppConfig.isMockMode(),
                    System.currentTimeMillis()
                )
            )
        }.getOrNull() ?: return
        // The JSON string is built on the calling thread; only the write through
        // persistDiscoverCacheAction runs on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) {
            persistDiscoverCacheAction(userId, snapshot)
        }
    }

    private fun canOpenShareAgent(): Boolean {
        if (!AuthState.hasSession()) {
            emitError(L10n.text(R.string.pages_conversationlist_need_login_hint))
            return false
        }
        return true
    }

    /**
     * Looks in the shareable list first, then in all owned agents, so a fallback agent outside the
     * list still resolves.
     */
    private fun selectedShareAgent(): ClawProfile? {
        return shareDialogState.agents.firstOrNull { it.id == shareDialogState.selectedAgentId }
            ?: shareDialogState.allAgents.firstOrNull { it.id == shareDialogState.selectedAgentId }
    }

    /**
     * Shows details for a freshly created agent without fetching the owned list; a blank
     * lobsterType becomes "agent". Back closes the dialog, and refresh runs alongside the detail
     * load.
     */
    private fun openShareAgentDetailsForCreatedAgent(createdAgent: ClawProfile) {
        val sharedAgent = createdAgent.copy(
            name = createdAgent.name.trim(),
            avatarUrl = createdAgent.avatarUrl.trim(),
            lobsterType = createdAgent.lobsterType.trim().ifBlank { "agent" }
        )
        shareDialogState = ShareAgentDialogState(
            true,
            ShareAgentStep.DETAILS,
            false,
            true,
            "",
            listOf(sharedAgent),
            listOf(sharedAgent),
            sharedAgent.id,
            sharedAgent.description,
            emptyList(),
            ShareAgentEmptyStateKind.NO_OWNED_AGENTS,
            true
        )
        loadShareAgentDetail(sharedAgent)
        refresh()
    }

    /**
     * Preference order: an "agent" lobsterType in any case, then a shareable profile, then the
     * first one; null for an empty list.
     */
    private fun selectFallbackShareAgentForDetails(): ClawProfile? {
        val candidates = shareDialogState.allAgents
        return candidates.firstOrNull { it.lobsterType.trim().equals("agent", ignoreCase = true) }
            ?: candidates.firstOrNull(::canShareAgent)
            ?: candidates.firstOrNull()
    }

    /**
     * A blank type counts as main. Example: type "" with status " Running" is ready, while type
     * "agent" does not count whatever its status.
     */
    private fun hasReadyMainAgent(profiles: List<ClawProfile>): Boolean = profiles.any { profile ->
        val lobsterType = profile.lobsterType.trim().lowercase()
        val status = profile.status.trim().lowercase()
        val isMainType = lobsterType.isBlank() || lobsterType == "main"
        val isReadyStatus = status in setOf("active", "completed", "ready", "running", "working", "done", "success", "succeed")
        isMainType && isReadyStatus
    }

    /**
     * Shareable when flagged so, or when it already has an owner public agent id, which
     * submitShareAgent also treats as published.
     */
    private fun canShareAgent(profile: ClawProfile): Boolean {
        return profile.isShareable == true || profile.ownerPublicAgentId.trim().isNotBlank()
    }

    /**
     * Narrower than the main-agent check: only "active" or "completed", after trim and lowercase.
     */
    private fun isShareAgentReady(profile: ClawProfile): Boolean {
        val status = profile.status.trim().lowercase()
        return status in setOf("active", "completed")
    }

    /**
     * Example: ["  a ", "", "b", "c", "d"] gives ["a", "b", "c"]: trimmed, cut to 40 chars, blanks
     * dropped, first three kept.
     */
    private fun normalizeQuickCommands(commands: List<String>): List<String> {
        return commands
            .map { it.trim().take(SHARE_QUICK_COMMAND_MAX_LENGTH) }
            .filter { it.isNotBlank() }
            .take(SHARE_QUICK_COMMAND_MAX_COUNT)
    }

    /**
     * A blank topic is not rejected here; the trimmed topic goes to the request and to the success
     * callback.
     */
    fun startSmartParty(topic: String) {
        if (!DISCOVER_SMART_PARTY_ENABLED || isSmartPartyMatching || isSmartPartyCreating) return
        val normalizedTopic = topic.trim()
        isSmartPartyMatching = true
        launch(false, { startSmartPartyRequest(api, normalizedTopic) }, StartSmartPartySuccess(this, normalizedTopic), StartSmartPartyFailure(this))
    }

    /**
     * JSON shape of the persisted cache. Gson can leave fields null despite Kotlin defaults, and
     * restore reads the lists through orEmpty(); teams, failedTeamClaimIds and teamClaimStates are
     * written empty.
     */
    private data class DiscoverCacheSnapshot(
        val teams: List<AgentTeam> = emptyList(),
        val personalAgents: List<CommunityLobster> = emptyList(),
        val discoverAgents: List<DiscoverAgentCard> = emptyList(),
        val discoverCategories: List<String> = emptyList(),
        val selectedCategory: String = "",
        val discoverCurrentPage: Int = 0,
        val discoverTotalCount: Int = 0,
        val hasMoreDiscoverAgents: Boolean = true,
        val discoverGroupCurrentPage: Int = 0,
        val discoverGroupTotalCount: Int = 0,
        val hasMoreDiscoverGroups: Boolean = true,
        val discoverPagesByCategory: Map<String, DiscoverCategoryCacheSnapshot>? = emptyMap(),
        val claimedAgentIds: List<Int> = emptyList(),
        val failedTeamClaimIds: List<String> = emptyList(),
        val teamClaimStates: List<TeamClaimStateSnapshot> = emptyList(),
        val mockMode: Boolean = false,
        val cachedAt: Long = 0L
    )

    /**
     * One tab's agent pages and paging position, as kept in memory and nested in the persisted
     * snapshot.
     */
    private data class DiscoverCategoryCacheSnapshot(
        val discoverAgents: List<DiscoverAgentCard> = emptyList(),
        val discoverCurrentPage: Int = 0,
        val discoverTotalCount: Int = 0,
        val hasMoreDiscoverAgents: Boolean = true,
        val cachedAt: Long = 0L
    )

    /**
     * Deploy tracking for one claimed public agent; launchPrompt and avatar move into the chat
     * target once the deploy is ready.
     */
    private data class PersonalAgentDeployRuntimeState(
        val publicAgentId: Int,
        val clawId: String,
        val clawName: String,
        val pipelineId: String,
        val lobsterStatus: String,
        val avatar: String = "",
        val launchPrompt: String = "",
        val updatedAt: Long
    )

    /**
     * Claim progress for one template: creating with empty group fields while waiting, then
     * groupId and groupName once resolved.
     */
    private data class TeamClaimRuntimeState(
        val templateTeamId: String,
        val claimedTeamId: String,
        val expectedTeamName: String,
        val creating: Boolean,
        val groupId: String,
        val groupName: String,
        val updatedAt: Long
    )

    /**
     * Serialized form of a team claim state with defaults; written here only as an empty list.
     */
    private data class TeamClaimStateSnapshot(
        val templateTeamId: String = "",
        val claimedTeamId: String = "",
        val expectedTeamName: String = "",
        val creating: Boolean = false,
        val groupId: String = "",
        val groupName: String = "",
        val updatedAt: Long = 0L
    )
}

