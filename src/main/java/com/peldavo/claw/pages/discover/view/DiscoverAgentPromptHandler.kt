/*
 * Handles a prompt sent from the selected agent. It clears the selection first, then asks the view
 * model to start a conversation with that agent and prompt.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

internal class DiscoverAgentPromptHandler(
    private val viewModel: DiscoverViewModel,
    private val agent: DiscoverAgentCard,
    private val selectedDiscoverAgent: androidx.compose.runtime.MutableState<DiscoverAgentCard?>,
) : (String) -> Unit {
    override fun invoke(prompt: String) {
        selectedDiscoverAgent.value = null
        viewModel.startDiscoverConversation(agent, prompt)
    }
}
