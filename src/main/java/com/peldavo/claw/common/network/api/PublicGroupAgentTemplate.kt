/*
 * Describes one agent of a public group template; text fields other than name default to empty.
 */
package com.peldavo.claw.common.network.api

data class PublicGroupAgentTemplate(
    val id: Int,
    val agentId: String = "",
    val name: String,
    val description: String = "",
    val avatarUrl: String = "",
    val isGroupChatHost: Boolean = false,
)
