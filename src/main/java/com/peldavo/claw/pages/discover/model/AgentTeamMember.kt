/*
 * One team member; by default userType is "lobster" and isHost is false.
 */
package com.peldavo.claw.pages.discover.model

data class AgentTeamMember(
    val agentId: String,
    val name: String,
    val avatar: String,
    val role: String,
    val responsibility: String,
    val userType: String = "lobster",
    val isHost: Boolean = false,
)
