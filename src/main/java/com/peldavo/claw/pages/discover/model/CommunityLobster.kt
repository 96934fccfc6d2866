/*
 * Plain data record for one community lobster: seven fields must be supplied, while the rest
 * default to empty strings, a null claimCount, enabled true and false flags.
 */
package com.peldavo.claw.pages.discover.model

data class CommunityLobster(
    val id: String,
    val publicAgentId: Int,
    val name: String,
    val avatar: String,
    val description: String,
    val model: String,
    val tags: List<String>,
    val category: String = "",
    val theme: String = "",
    val claimCount: Int? = null,
    val enabled: Boolean = true,
    val deploying: Boolean = false,
    val claimedClawId: String = "",
    val pipelineId: String = "",
    val lobsterStatus: String = "",
    val claimed: Boolean = false,
)
