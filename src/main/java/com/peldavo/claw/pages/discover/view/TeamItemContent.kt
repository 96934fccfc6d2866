/*
 * Draws one team card for each lazy-list index. TeamItem looks up the team at that index and asks
 * the supplied functions for its action state and whether its claim failed, looked up by team id.
 * It hands clicks back to onTeamClick together with that same team.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.viewmodel.TeamPrimaryActionState

private class TeamItemContent(
    private val items: List<AgentTeam>,
    private val actionState: (AgentTeam) -> TeamPrimaryActionState,
    private val claimFailed: (String) -> Boolean,
    private val onTeamClick: (AgentTeam) -> Unit,
) {
    @Composable
    fun LazyItemScope.TeamItem(index: Int) {
        // The index must lie within items, or the lookup throws. Each card has a fixed width of
        // 164 dp.
        val team = items[index]
        DiscoverAiGroupCard(
            team = team,
            actionState = actionState(team),
            claimFailed = claimFailed(team.id),
            modifier = Modifier.width(164.dp),
            onClick = { onTeamClick(team) },
        )
    }
}
