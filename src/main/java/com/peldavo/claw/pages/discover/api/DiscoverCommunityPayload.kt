/*
 * Bundles agent teams with personal community lobsters in a single value.
 */
package com.peldavo.claw.pages.discover.api

import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.CommunityLobster

/**
 * Team total, page and page size all default to zero, so a caller may leave out paging.
 */
data class DiscoverCommunityPayload(
    val teams: List<AgentTeam>,
    val personalAgents: List<CommunityLobster>,
    val teamTotal: Int = 0,
    val teamPage: Int = 0,
    val teamPageSize: Int = 0,
)
