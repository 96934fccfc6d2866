/*
 * Draws the AI-group cards of the Discover list, the team detail header and member rows, and the
 * agents of a smart-party plan. The callers supply each team's action state and claim-failure
 * flag; teamPrimaryActionText turns them into the button text that both the grid cards and the
 * detail page show. The grid packs teams two to a row under stable item keys. The member key and
 * content type classes give the team detail list stable, unique keys.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.network.api.SmartGroupAgent
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.AgentTeamMember
import com.peldavo.claw.pages.discover.viewmodel.TeamPrimaryActionState

private val TeamCardShape = RoundedCornerShape(16.dp)
private val TeamButtonShape = RoundedCornerShape(999.dp)
private val TeamActionColor = Color(0xFF46C11B)

/** The text of a team's primary action; a failed claim offers a retry. */
@Composable
internal fun teamPrimaryActionText(state: TeamPrimaryActionState, claimFailed: Boolean): String = stringResource(
    when {
        claimFailed && state == TeamPrimaryActionState.CLAIM -> R.string.pages_discover_retry_group_chat
        state == TeamPrimaryActionState.CLAIM -> R.string.pages_discover_claim_team
        state == TeamPrimaryActionState.CREATING -> R.string.pages_discover_team_creating
        state == TeamPrimaryActionState.ENTER_CHAT -> R.string.pages_discover_enter_group_chat
        else -> R.string.pages_discover_start_group_chat
    },
)

/** The AI-group cards, two to a row; a tap runs the team's primary action. */
internal fun LazyListScope.discoverTeamGridItems(
    teams: List<AgentTeam>,
    uiStateForTeam: (AgentTeam) -> TeamPrimaryActionState,
    isFailedForIdentity: (String) -> Boolean,
    onTeamPrimaryAction: (AgentTeam) -> Unit,
) {
    // Pairs the teams: 5 teams give rows of 2, 2 and 1; an empty list gives no rows.
    val rows = teams.chunked(2)
    // The key joins the row's first team id with the row index, so keys stay unique even if one
    // team id appears in more than one row.
    items(count = rows.size, key = { index -> "discover_team_row_${rows[index].first().id}_$index" }, contentType = DiscoverTeamRowKey) { index ->
        val row = rows[index]
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            val first = row[0]
            // chunked never yields an empty chunk, so index 0 always exists.
            DiscoverAiGroupCard(first, uiStateForTeam(first), isFailedForIdentity(first.id), Modifier.weight(1f), DiscoverTeamFirstClick(onTeamPrimaryAction, first))
            val second = row.getOrNull(1)
            if (second != null) {
                DiscoverAiGroupCard(second, uiStateForTeam(second), isFailedForIdentity(second.id), Modifier.weight(1f), DiscoverTeamSecondClick(onTeamPrimaryAction, second))
            } else {
                // The spacer takes the second half so a lone last card keeps the same width as the
                // cards above it.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** One AI group or team template: avatar, name, description, members count and its action. */
@Composable
internal fun DiscoverAiGroupCard(
    team: AgentTeam,
    actionState: TeamPrimaryActionState,
    claimFailed: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.uniclawClickable(enabled = team.enabled, shape = TeamCardShape, onClick = onClick),
        shape = TeamCardShape,
        color = UniClawPageStyle.cardBackground,
    ) {
        Column(Modifier.padding(12.dp)) {
            AvatarView(team.name, false, 40.dp, avatarUrl = team.avatar, avatarRole = AvatarRole.GROUP)
            Text(
                text = team.name,
                modifier = Modifier.padding(top = 8.dp),
                color = TextPrimary,
                style = discoverTextStyle(15, 22, FontWeight.W500),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = team.description,
                modifier = Modifier.padding(top = 4.dp).height(40.dp),
                color = TextSecondaryColor,
                style = discoverTextStyle(13, 20),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Box(
                Modifier.padding(top = 8.dp).background(
                    if (team.enabled) TeamActionColor else UniClawPageStyle.cardStroke,
                    TeamButtonShape,
                ),
            ) {
                AgentButtonLabel(teamPrimaryActionText(actionState, claimFailed), Color.White).Label()
            }
        }
    }
}

/** The head of the team detail list: the team, its host and what it is for. */
internal class AgentTeamDetailSheetHeader(
    private val team: AgentTeam,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AvatarView(team.name, false, 64.dp, avatarUrl = team.avatar, avatarRole = AvatarRole.GROUP)
            Text(
                text = team.name,
                modifier = Modifier.padding(top = 8.dp),
                color = TextPrimary,
                style = discoverTextStyle(18, 26, FontWeight.W600),
            )
            // The host line is left out entirely when the name is blank rather than leaving an
            // empty gap.
            if (team.hostAgentName.isNotBlank()) {
                Text(text = team.hostAgentName, color = TextSecondaryColor, style = discoverTextStyle(13, 20))
            }
            Text(
                text = team.description,
                modifier = Modifier.padding(top = 8.dp),
                color = TextSecondaryColor,
                style = discoverTextStyle(14, 22),
            )
            // The members heading closes the header; the member rows come next in the list.
            SectionTitle(stringResource(R.string.pages_discover_team_members_title))
        }
    }
}

/** One member row of the team detail; all but the last row end with a divider. */
@Composable
internal fun TeamMemberDetailRow(member: AgentTeamMember, showDivider: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            AvatarView(member.name, true, 40.dp, avatarUrl = member.avatar, avatarRole = AvatarRole.LOBSTER)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(text = member.name, color = TextPrimary, style = discoverTextStyle(15, 22, FontWeight.W500))
                Text(
                    text = member.responsibility,
                    color = TextSecondaryColor,
                    style = discoverTextStyle(13, 20),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Surface(shape = TeamButtonShape, color = DiscoverTagBackgroundColor) {
                Text(
                    text = member.role,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    color = DiscoverTagTextColor,
                    style = discoverTextStyle(12, 18),
                )
            }
        }
        // The caller decides the divider, so the last row can omit it.
        if (showDivider) HorizontalDivider(color = UniClawPageStyle.cardItemDivider)
    }
}

/** A member's key: its agent id, else its name. */
internal val MemberKey: (AgentTeamMember) -> Any = { member -> member.agentId.ifBlank { member.name } }

/** The key of the member at an index; the index keeps repeated agent ids apart. */
internal class MemberItemsKey(
    private val key: (AgentTeamMember) -> Any,
    private val members: List<AgentTeamMember>,
) : (Int) -> Any {
    /**
     * The index prefix keeps keys unique when two members share an agent id: index 2 with id ""
     * and name "scout" gives "member_2_scout".
     */
    override fun invoke(index: Int): Any = "member_${index}_${key(members[index])}"
}

/** Every member row shares one content type. */
internal class MemberItemsContentType(
    private val members: List<AgentTeamMember>,
) : (Int) -> Any? {
    /**
     * Indices outside the member list get no content type.
     */
    override fun invoke(index: Int): Any? = if (index in members.indices) "team_member" else null
}

/** One agent of a smart-party plan; the host is marked, others may be removed. */
@Composable
internal fun SmartPartyAgentItem(
    agent: SmartGroupAgent,
    isHost: Boolean,
    canRemove: Boolean,
    onRemoveAgent: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            AvatarView(agent.name, true, 48.dp, avatarUrl = agent.avatarUrl, avatarRole = AvatarRole.LOBSTER)
            // The small round remove badge sits over the avatar's top-right corner and appears
            // only when removal is allowed.
            if (canRemove) {
                Box(
                    Modifier.align(Alignment.TopEnd).size(18.dp).background(Color(0xFF9CA3AF), CircleShape)
                        .uniclawClickable(shape = CircleShape, onClick = onRemoveAgent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.pages_discover_smart_party_remove_symbol), color = Color.White, style = discoverTextStyle(12, 12))
                }
            }
        }
        Text(
            text = agent.name,
            modifier = Modifier.padding(top = 4.dp),
            color = TextPrimary,
            style = discoverTextStyle(12, 18, if (isHost) FontWeight.W600 else FontWeight.W400),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = agent.tag.ifBlank { agent.role },
            color = if (isHost) TeamActionColor else TextSecondaryColor,
            style = discoverTextStyle(11, 16),
            maxLines = 1,
        )
    }
}
