/*
 * Holds an agent's description and quick commands, both defaulting to empty.
 */
package com.peldavo.claw.common.network.api

data class ShareAgentDetail(
    val description: String = "",
    val quickCommands: List<String> = emptyList()
)
