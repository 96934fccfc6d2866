/*
 * Handles a team button tap: it hides the keyboard, then hands the tapped team to the view model's
 * primary action.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

internal class DiscoverTeamActionHandler(
    private val hideDiscoverKeyboard: () -> Unit,
    private val viewModel: DiscoverViewModel,
) : (AgentTeam) -> Unit {
    override fun invoke(team: AgentTeam) {
        hideDiscoverKeyboard()
        viewModel.onTeamPrimaryAction(team)
    }
}
