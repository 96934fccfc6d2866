/*
 * Holds one deployment's identifiers, raw status text and separate ready and failed flags.
 */
package com.peldavo.claw.pages.discover.api

data class PublicAgentDeployState(
    val clawId: String,
    val clawName: String,
    val pipelineId: String,
    val lobsterStatus: String,
    val ready: Boolean,
    val failed: Boolean,
)
