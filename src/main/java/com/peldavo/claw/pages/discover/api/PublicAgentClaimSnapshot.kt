/*
 * Claim state sorted by statusRank, then by createdAtKey; every field defaults to empty, false or
 * zero.
 */
package com.peldavo.claw.pages.discover.api

internal data class PublicAgentClaimSnapshot(
    val normalizedName: String = "",
    val clawId: String = "",
    val pipelineId: String = "",
    val lobsterStatus: String = "",
    val ready: Boolean = false,
    val deploying: Boolean = false,
    val createdAt: Long = 0L,
)
