/*
 * Binds a view model and a team into a no-argument callback. When called, it forwards that team to
 * the view model's onTeamPrimaryAction handler.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

internal class TeamPrimaryAction(
    private val viewModel: DiscoverViewModel,
    private val team: AgentTeam,
) : () -> Unit {
    override fun invoke() {
        viewModel.onTeamPrimaryAction(team)
    }
}
