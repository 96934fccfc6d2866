/*
 * Holds one page of agent teams with the overall total and this page's number and size.
 */
package com.peldavo.claw.pages.discover.api

import com.peldavo.claw.pages.discover.model.AgentTeam

internal data class DiscoverAgentTeamPage(
    val items: List<AgentTeam>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
)
