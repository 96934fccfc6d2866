/*
 * Binds a view model and an agent card into a no-argument callback. When called, it asks the view
 * model to start a discover conversation with that agent, passing null as the second argument.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel

internal class StartDiscoverConversationAction(
    private val viewModel: DiscoverViewModel,
    private val agent: DiscoverAgentCard,
) : () -> Unit {
    override fun invoke() {
        viewModel.startDiscoverConversation(agent, null)
    }
}
