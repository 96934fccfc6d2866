/*
 * Describes a public group template with its member agents and join state; other than id and name,
 * every field has a default, with enabled true.
 */
package com.peldavo.claw.common.network.api

data class PublicGroupTemplate(
    val id: String,
    val name: String,
    val description: String = "",
    val category: String = "",
    val icon: String = "",
    val avatarUrl: String = "",
    val enabled: Boolean = true,
    val isRecommended: Boolean = false,
    val joinCount: Int = 0,
    val memberAgents: List<PublicGroupAgentTemplate> = emptyList(),
    val isJoined: Boolean = false,
    val joinedGroupId: String = "",
)
