/*
 * Describes one share launch: the agent to target, whether to open its details, and any newly
 * created agent.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

data class DiscoverShareAgentLaunchRequest(
    val preferredAgentId: String = "",
    val openDetailsForPreferred: Boolean = false,
    val createdAgent: ClawProfile? = null,
)
