/*
 * Binds one team to a callback, so invoking it without arguments passes that team on.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.AgentTeam

internal class DiscoverTeamFirstClick(
    private val onTeamClick: (AgentTeam) -> Unit,
    private val first: AgentTeam,
): () -> Unit {
    override fun invoke() {
        onTeamClick(first)
    }
}
