package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

// DiscoverViewModel keeps nested private data holders for discover category cache
// snapshots and the personal agent deploy and team claim states.
class DiscoverViewModel : BaseViewModel() {

    /**
     * Live paging starts at page 1, with more agents assumed and a total of 0.
     */
    private var discoverCurrentPage = 1
    private var hasMoreDiscoverAgents = true
    private var discoverTotalCount: Int = 0

    /**
     * A default snapshot holds no agents, page 0 rather than the live start of 1, and a cachedAt
     * of 0L.
     */
    private data class DiscoverCategoryCacheSnapshot(
        val discoverAgents: List<DiscoverAgentCard> = emptyList(),
        val discoverCurrentPage: Int = 0,
        val discoverTotalCount: Int = 0,
        val hasMoreDiscoverAgents: Boolean = true,
        val cachedAt: Long = 0L
    )

    /**
     * Only avatar and launchPrompt have defaults, so updatedAt must always be passed.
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
     * Unlike TeamClaimRuntimeState, every field has a default, so an empty snapshot needs no
     * arguments.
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
