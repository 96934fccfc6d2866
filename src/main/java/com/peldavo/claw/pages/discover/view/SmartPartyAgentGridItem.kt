/*
 * Grid cell content, looked up by index, that draws one SmartGroupAgent, marks the host and
 * decides whether removal is shown.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.peldavo.claw.common.network.api.SmartGroupAgent

public class SmartPartyAgentGridItem(
    private val items: List<SmartGroupAgent>,
    private val hostAgentId: Int,
    private val creating: Boolean,
    private val onRemoveAgent: (Int) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
    ) {
        val agent = items[p2]
        val isHost = agent.id == hostAgentId
        SmartPartyAgentItem(
            agent = agent,
            isHost = isHost,
            canRemove = agent.removable && agent.id != hostAgentId && !creating,
            onRemoveAgent = remember(onRemoveAgent, agent) { { onRemoveAgent(agent.id) } },
        )
    }
}
