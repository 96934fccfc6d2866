/*
 * Plain data record for one discover card: only claimedLobsterId and claimedLobsterStatus have
 * defaults, both empty strings, so callers must pass every other field, including claimCount and
 * isOfficial.
 */
package com.peldavo.claw.pages.discover.model

data class DiscoverAgentCard(
    val id: String,
    val publicAgentId: Int,
    val name: String,
    val description: String,
    val prompts: List<String>,
    val usageText: String,
    val by: String,
    val avatar: String,
    val ownerUserId: String,
    val model: String,
    val enabled: Boolean,
    val source: String,
    val category: String,
    val claimCount: Int,
    val claimedLobsterId: String = "",
    val claimedLobsterStatus: String = "",
    val isOfficial: Boolean,
)
