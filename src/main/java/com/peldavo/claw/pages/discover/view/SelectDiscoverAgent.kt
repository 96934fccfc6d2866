/*
 * A click handler for agent cards that hides the keyboard and then stores the tapped card in
 * shared state.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard

// 先收起输入法，再记录选中的 agent。
internal class SelectDiscoverAgent(
    private val hideDiscoverKeyboard: () -> Unit,
    private val selectedDiscoverAgent: MutableState<DiscoverAgentCard?>
) : (DiscoverAgentCard) -> Unit {
    override fun invoke(agent: DiscoverAgentCard) {
        hideDiscoverKeyboard()
        // Assigning the state recomposes whatever reads the selected agent.
        selectedDiscoverAgent.value = agent
    }
}
