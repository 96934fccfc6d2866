/*
 * Renders one team member row for a lazy list index. It looks up the member at that index and
 * tells TeamMemberDetailRow whether the row is the last one.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.AgentTeamMember

internal class MemberItemContent(
    private val members: List<AgentTeamMember>,
    private val team: AgentTeam,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until members.size. AgentTeamDetailSheetItems passes
        // members.size as the count, so with 3 members the indexes are 0 to 2.
        val member = members[index]
        // Every member except the last one gets a divider below it.
        TeamMemberDetailRow(
            member,
            index != team.members.lastIndex,
        )
    }
}
