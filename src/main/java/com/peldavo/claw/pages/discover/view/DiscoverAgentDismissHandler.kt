/*
 * Closes the agent detail by clearing the shared selected-agent state, so anything observing it
 * sees null.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

internal class DiscoverAgentDismissHandler(
    private val selectedDiscoverAgent: androidx.compose.runtime.MutableState<DiscoverAgentCard?>,
) : () -> Unit {
    override fun invoke() {
        selectedDiscoverAgent.value = null
    }
}
