/*
 * Adopted claw profile returned by adopt; fields past id, name, avatarUrl and createdAt default to
 * empty, false or null.
 */
package com.peldavo.claw.pages.adoptclaw.model

data class ClawProfile(
    val id: String,
    val name: String,
    val avatarUrl: String,
    val createdAt: Long,
    val status: String = "",
    val botId: String = "",
    val pipelineId: String = "",
    val lobsterType: String = "",
    val publicAgentId: Int? = null,
    val isShareable: Boolean? = null,
    val isShared: Boolean = false,
    val ownerPublicAgentId: String = "",
    val description: String = ""
)
