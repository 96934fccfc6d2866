/*
 * Bundles every editable share field for one agent, with publishStatus kept as plain text.
 */
package com.peldavo.claw.common.network.api

data class UpdateShareAgentRequest(
    val agentId: String,
    val name: String,
    val description: String,
    val avatarUrl: String,
    val quickCommands: List<String>,
    val publishStatus: String,
)
