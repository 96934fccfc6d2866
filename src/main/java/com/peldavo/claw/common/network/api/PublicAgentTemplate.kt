/*
 * Describes one public agent template; only id and name lack defaults, so an instance can be built
 * from partial data.
 */
package com.peldavo.claw.common.network.api

data class PublicAgentTemplate(
    val id: Int,
    val name: String,
    val description: String = "",
    val enabled: Boolean = true,
    val agentId: String = "",
    val model: String = "",
    val category: String = "",
    val identity: PublicAgentIdentity = PublicAgentIdentity(),
    val avatarUrl: String = "",
    val avatar: String = "",
    val ownerUserId: String = "",
    val userCreated: Boolean = false,
    val claimCount: Int = 0,
    val byUserId: String = "",
    val byNickname: String = "",
    val quickCommands: List<String> = emptyList()
)
