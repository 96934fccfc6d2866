package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.CommunityLobster
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

class DiscoverViewModel : BaseViewModel() {
    /**
     * Cached copy of the discover state. Its hasMore flags default to true, so a snapshot without
     * paging data reads as more pages remaining. The per-category map is nullable despite its
     * empty default, so readers must handle null.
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

    private var discoverTotalCount: Int = 0
    /**
     * Starts false here, unlike the snapshot default of true.
     */
    private var hasMoreDiscoverAgents: Boolean = false
    private var discoverCurrentPage: Int = 0
    private var discoverGroupCurrentPage: Int = 0
    private var discoverGroupTotalCount: Int = 0
    private var hasMoreDiscoverGroups: Boolean = false
}
