/*
 * Describes a public team template with its members; enabled defaults to true.
 */
package com.peldavo.claw.common.network.api

data class PublicTeamTemplate(
    val id: String,
    val name: String,
    val description: String = "",
    val enabled: Boolean = true,
    val avatar: String = "",
    val memberAgents: List<PublicTeamTemplateMember> = emptyList(),
)
