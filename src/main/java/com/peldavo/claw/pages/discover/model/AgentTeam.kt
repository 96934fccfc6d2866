/*
 * Describes an agent team and its members; only id, name, description, slogan, tags and members
 * are required, the rest default to empty, zero or false except enabled, which defaults to true.
 */
package com.peldavo.claw.pages.discover.model

data class AgentTeam(
    val id: String,
    val name: String,
    val description: String,
    val slogan: String,
    val avatar: String = "",
    val tags: List<String>,
    val members: List<AgentTeamMember>,
    val claimedCount: Int = 0,
    val claimed: Boolean = false,
    val enabled: Boolean = true,
    val category: String = "",
    val joinedGroupId: String = "",
    val defaultQuery: String = "",
    val hostAgentName: String = "",
    val isRecommended: Boolean = false,
    val isPublicGroup: Boolean = false,
)
