/*
 * Key function that returns a team's id as its key.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.AgentTeam

private object TeamIdKey : (AgentTeam) -> Any {
    override fun invoke(team: AgentTeam): Any =
        team.id
}
