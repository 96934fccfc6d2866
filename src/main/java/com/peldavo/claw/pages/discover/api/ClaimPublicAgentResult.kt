/*
 * Holds a claw id and name with an optional pipeline id and status; both deploy flags default to
 * false.
 */
package com.peldavo.claw.pages.discover.api

data class ClaimPublicAgentResult(
    val clawId: String,
    val clawName: String,
    val pipelineId: String = "",
    val lobsterStatus: String = "",
    val deployReady: Boolean = false,
    val deployFailed: Boolean = false,
)
