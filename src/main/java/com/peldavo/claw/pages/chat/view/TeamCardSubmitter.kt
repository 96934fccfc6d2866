/*
 * Forwards a team card summary to the view model together with the bound message's id, as a
 * one-argument callback.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class TeamCardSubmitter(
    private val viewModel: ChatViewModel,
    private val displayMessage: Message,
) : (String) -> Unit {
    override fun invoke(summary: String) {
        viewModel.submitTeamCardResult(displayMessage.id, summary)
    }
}
