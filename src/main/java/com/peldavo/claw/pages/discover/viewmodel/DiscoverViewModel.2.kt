package com.peldavo.claw.pages.discover.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.peldavo.claw.pages.discover.api.DiscoverApi
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.CommunityLobster
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.google.gson.Gson
import kotlinx.coroutines.Job

class DiscoverViewModel(
    private val api: DiscoverApi = DiscoverApi()
) : BaseViewModel() {
    companion object {
        /**
         * Polls run every 2 seconds for at most 30 tries, so a team group is given about 60
         * seconds (2,000 ms × 30) to appear.
         */
        private const val TEAM_GROUP_POLL_INTERVAL_MS = 2_000L
        private const val TEAM_GROUP_POLL_MAX_RETRY_COUNT = 30
        /**
         * No retry cap is declared for personal agent polling, unlike the team and public group
         * polls.
         */
        private const val PERSONAL_AGENT_POLL_INTERVAL_MS = 2_000L
        /**
         * Public group claim polling has the same bound: 2,000 ms × 30 tries, about 60 seconds.
         */
        private const val PUBLIC_GROUP_CLAIM_POLL_INTERVAL_MS = 2_000L
        private const val PUBLIC_GROUP_CLAIM_POLL_MAX_RETRY_COUNT = 30
        /**
         * A shared agent has at most 3 quick commands of up to 40 characters each.
         */
        private const val SHARE_DESCRIPTION_MAX_LENGTH = 40
        private const val SHARE_QUICK_COMMAND_MAX_LENGTH = 40
        private const val SHARE_QUICK_COMMAND_MAX_COUNT = 3
    }

    var agentTeams by mutableStateOf<List<AgentTeam>>(emptyList())
        private set

    var personalAgents by mutableStateOf<List<CommunityLobster>>(emptyList())
        internal set

    // 发现智能体列表
    var discoverAgents by mutableStateOf<List<DiscoverAgentCard>>(emptyList())
        private set

    var visibleDiscoverAgents by mutableStateOf<List<DiscoverAgentCard>>(emptyList())
        private set

    var discoverCategories by mutableStateOf<List<String>>(emptyList())
        private set

    var selectedCategory by mutableStateOf("推荐")
        private set

    var isDiscoverLoading by mutableStateOf(false)
        internal set

    var isLoadingMoreDiscoverAgents by mutableStateOf(false)
        internal set

    var isLoadingMoreDiscoverGroups by mutableStateOf(false)
        internal set

    private var discoverCurrentPage = 0
    private var discoverTotalCount = 0
    private val discoverPageSize = 20
    private var discoverGroupCurrentPage = 0
    private var discoverGroupTotalCount = 0
    private val discoverGroupPageSize = 20
    private val discoverRecommendGroupPageSize = 8
    private var suppressPersonalAutoEnter = false
    private var discoverRefreshRequestId = 0L
    // 标记是否有更多数据
    private var hasMoreDiscoverAgents = true
    private var hasMoreDiscoverGroups = true
    private val gson = Gson()
    private var cachedDiscoverPagesByCategory: Map<String, DiscoverCategoryCacheSnapshot> = emptyMap()
    /**
     * These sets and maps are immutable values inside Compose state. An update must assign a new
     * collection, or Compose will not see the change.
     */
    private var claimingTeamIds by mutableStateOf<Set<String>>(emptySet())
    private var claimingAgentIds by mutableStateOf<Set<Int>>(emptySet())
    private var claimedAgentIds by mutableStateOf<Set<Int>>(emptySet())
    private var failedTeamClaimIds by mutableStateOf<Set<String>>(emptySet())
    private var personalAgentDeployStates by mutableStateOf<Map<Int, PersonalAgentDeployRuntimeState>>(emptyMap())
    private var teamClaimStates by mutableStateOf<Map<String, TeamClaimRuntimeState>>(emptyMap())
    private var autoEnterTeamTemplateId by mutableStateOf<String?>(null)
    /**
     * Plain collections, not Compose state. Changing them never triggers recomposition.
     */
    private val teamGroupPollingJobs = mutableMapOf<String, Job>()
    private val personalAgentPollingJobs = mutableMapOf<Int, Job>()
    private val teamAutoEnterGuardIds = mutableSetOf<String>()
    private val autoEnteredPersonalAgentIds = mutableSetOf<Int>()
    var pendingGroupChatTarget by mutableStateOf<PendingGroupChatTarget?>(null)
        private set
    var pendingPersonalChatTarget by mutableStateOf<PendingPersonalChatTarget?>(null)
        private set
    var shareDialogState by mutableStateOf(ShareAgentDialogState.Hidden)
        private set
    var submitMessage by mutableStateOf("")
        private set
    var smartPartyPrompts by mutableStateOf<List<String>>(emptyList())
        internal set
    var isSmartPartyPromptLoading by mutableStateOf(false)
        internal set
    var isSmartPartyMatching by mutableStateOf(false)
        internal set
    var isSmartPartyCreating by mutableStateOf(false)
        private set
    var smartPartyPlans by mutableStateOf<List<SmartGroupRecommendation>>(emptyList())
        internal set
    var smartPartyDialogState by mutableStateOf(SmartPartyDialogState.Hidden)
        internal set

    init {
        restoreDiscoverCacheIfNeeded(force = true, restoreSelectedCategory = false)
        observeConversationDelete()
    }

    /**
     * Every tracked polling job is cancelled and its map emptied before the base cleanup runs, so
     * no poll keeps working on a cleared view model.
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

}
