/*
 * Carries an agent's ID, name, description, avatar URL and quick commands, none with a default
 * value.
 */
package com.peldavo.claw.common.network.api

data class ShareAgentSubmitRequest(
    val agentId: String,
    val name: String,
    val description: String,
    val avatarUrl: String,
    val quickCommands: List<String>
)
