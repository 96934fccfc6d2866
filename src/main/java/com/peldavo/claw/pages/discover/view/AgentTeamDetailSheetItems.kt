/*
 * Builds the team detail sheet's lazy list: one header item for the team, then one item per team
 * member. The same member list is handed to the key, content-type and item-content objects, so
 * each of them reads the member at the same index.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyListScope
import com.peldavo.claw.pages.discover.model.AgentTeam

internal class AgentTeamDetailSheetItems(
    private val team: AgentTeam,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val lazyColumn = scope
        lazyColumn.item(
            content = AgentTeamDetailSheetHeader(team),
        )

        // With an empty member list, count is zero and only the header item is emitted.
        val members = team.members
        lazyColumn.items(
            count = members.size,
            key = MemberItemsKey(MemberKey, members),
            contentType = MemberItemsContentType(members),
            itemContent = MemberItemContent(members, team),
        )
    }
}
