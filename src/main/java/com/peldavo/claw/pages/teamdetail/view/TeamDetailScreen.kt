/*
 * Renders one team's detail page. A screen-level effect asks the view model to load the team by
 * id. A top-bar layout then hosts a scrolling body with two cards: the agents' latest work and the
 * member directory. A bottom navigation bar floats over the body. Data flows one way, from the
 * view model's `team` and `agents` into stateless row composables. The single mutable flag here
 * opens a work-progress sheet, which flattens every agent's task and work lines into a timeline.
 * Tapping a member builds JSON route parameters and navigates to a friend detail page.
 */
package com.peldavo.claw.pages.teamdetail.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.SecondaryEntryRow
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.common.ui.UniClawBottomNav
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.teamdetail.viewmodel.TeamDetailViewModel
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamAgentMember
import com.peldavo.claw.pages.teams.model.TeamMember

import java.util.Locale
import org.json.JSONObject

/**
 * With the default argument, `viewModel()` returns the instance scoped to the current
 * ViewModelStoreOwner. `TeamDetailTopBarContent` makes the same default call from the same owner,
 * so both read one shared view model.
 */
@Composable
fun TeamDetailScreen(
    teamId: String,
    viewModel: TeamDetailViewModel = viewModel()
) {
    // Keyed on `teamId`, so `load` runs on first composition and again only when the id changes,
    // not on every recomposition. A new id cancels the previous effect's coroutine before starting
    // the next one.
    LaunchedEffect(teamId) {
        viewModel.load(teamId)
    }
    PageWrapper(viewModel = viewModel) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // `team` may be null, either before loading finishes or when no team matches. The
                // body composable handles that case, so the title and bottom bar still draw.
                val team = viewModel.team
                // The trimmed name is used when it has text. A null, empty or whitespace-only name
                // falls back to the generic page title. For example, "  Alpha " becomes "Alpha",
                // and "   " becomes the resource string.
                val title = team?.name?.trim().orEmpty()
                    .ifBlank { stringResource(R.string.pages_team_detail_title) }
                // Emitted before the bottom nav inside the same full-size Box, so the nav,
                // declared later, is drawn on top of the page content.
                GroupStyleTopBarPageLayout(
                    title = title,
                    onBackClick = {},
                    dividerColor = UniClawPageStyle.topBarDivider,
                    content = { TeamDetailTopBarContent(team) }
                )
                // The selected tab is fixed to CONTACTS. The bar sits at the bottom center with
                // its own padding plus the system navigation-bar inset. The list's 110.dp bottom
                // content padding reserves space beneath it.
                UniClawBottomNav(
                    selectedTab = UniClawTab.CONTACTS,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = pageHorizontalPadding, vertical = 14.dp)
                        .navigationBarsPadding(),
                    onTabClick = {}
                )
            }
        }
    }
}

/**
 * The page body: the agents' work (its "more" row opens the progress sheet), then the member
 * directory, whose rows open the member's detail page.
 */
@Composable
private fun TeamDetailTopBarContent(team: Team?, viewModel: TeamDetailViewModel = viewModel()) {
    // `remember` keeps the flag across recompositions but not across configuration changes, so an
    // open sheet closes after, for example, a rotation.
    var showWorkProgress by remember { mutableStateOf(false) }
    // A null team shows only a centred not-found message. The early return skips the list and the
    // sheet, so the sheet cannot open without a team.
    if (team == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.pages_team_detail_not_found), color = UniClawDesignSpec.Colors.textSecondary)
        }
        return
    }
    // The bottom padding keeps the last card clear of the floating tab bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = pageHorizontalPadding, end = pageHorizontalPadding, top = 14.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Title, spacer and card form one lazy item, so they scroll as a unit. The gap between
        // items comes from `spacedBy(12.dp)`.
        item {
            TeamSectionTitle(stringResource(R.string.pages_team_detail_work_progress_title))
            Spacer(Modifier.height(12.dp))
            // Agents come from `viewModel.agents`, not from `team`, so this card and the member
            // card below can show different populations.
            TeamDetailCard { TeamWorkContent(viewModel.agents, onMoreWork = { showWorkProgress = true }) }
        }
        item(content = `ComposableSingletons$TeamDetailScreenKt`.lambda_1)
        item {
            TeamDetailCard {
                // The callback receives the tapped member. With org.json, putting a null value
                // removes that key, so any null field is absent from the payload rather than
                // written as null.
                TeamMembersContent(team.members) { member ->
                    val params = JSONObject()
                        .put("friendId", member.userId)
                        .put("groupId", team.linkedGroupId)
                        .put("memberName", member.nickname)
                        .put("memberAvatar", member.avatar)
                    // The serialized JSON string is handed to the router together with the
                    // friend-detail path. Navigation happens immediately on tap, with no result
                    // expected back.
                    RouterManager.navigate(RouterManager.buildRouteForNative("pages/friend/detail", params.toString()))
                }
            }
        }
    }
    // Emitted after the LazyColumn, so the sheet draws over the list in the same slot. Its scrim
    // tap resets the flag, which removes it from composition.
    if (showWorkProgress) {
        TeamWorkProgressBottomSheet(viewModel.agents, onDismiss = { showWorkProgress = false })
    }
}

/**
 * Shared header style for the section titles. It is internal, so other files in the module can
 * reuse it.
 */
@Composable
internal fun TeamSectionTitle(text: String) {
    Text(
        text = text,
        color = UniClawDesignSpec.Colors.textListTitle,
        style = TextStyle(
            fontSize = com.peldavo.claw.common.ui.theme.getDpText(16),
            fontWeight = FontWeight.W600,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    )
}

/**
 * Shows the agents card body, or a placeholder when there are no agents.
 */
@Composable
private fun TeamWorkContent(
    agents: List<TeamAgentMember>,
    onMoreWork: () -> Unit
) {
    // The empty case returns before the "more" row is built, so the progress sheet cannot be
    // opened when there are no agents.
    if (agents.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.pages_team_detail_work_empty),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = com.peldavo.claw.common.ui.theme.getDpText(13),
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
        return
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // A divider follows every row except the last. For example, three agents get dividers
        // after indices 0 and 1.
        agents.forEachIndexed { index, member ->
            TeamWorkItem(member)
            if (index != agents.lastIndex) {
                HorizontalDivider(
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardItemDivider
                )
            }
        }
        // This trailing divider separates the last agent from the "more" entry. As a result, every
        // agent row ends up followed by exactly one divider.
        HorizontalDivider(
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardItemDivider
        )
        SecondaryEntryRow(
            label = stringResource(R.string.pages_team_detail_work_more),
            onClick = onMoreWork
        )
    }
}

@Composable
private fun TeamWorkItem(member: TeamAgentMember) {
    // Prefers the last entry of `workContents` if it is non-blank after trimming, then the trimmed
    // `currentTask`, then a syncing string. Only the last work entry is checked. With `["a", "
    // "]`, the blank last entry makes it fall to `currentTask`, never back to "a".
    val workLine = member.workContents.lastOrNull()
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: member.currentTask.trim().ifBlank { stringResource(R.string.pages_team_detail_work_syncing) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The label falls back from avatar to name to the literal "A". `avatarUrl` still receives
        // the raw avatar even when it is blank. Every agent row uses the claw flag and the LOBSTER
        // role.
        AvatarView(
            label = member.avatar.ifBlank { member.name.ifBlank { "A" } },
            isClaw = true,
            size = 32.dp,
            avatarUrl = member.avatar,
            avatarRole = AvatarRole.LOBSTER
        )
        // `weight(1f)` gives the text column all the width left after the 32.dp avatar and its
        // 8.dp gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = member.name,
                    color = UniClawDesignSpec.Colors.textListTitle,
                    style = TextStyle(
                        fontSize = com.peldavo.claw.common.ui.theme.getDpText(14),
                        fontWeight = FontWeight.W500,
                        lineHeight = com.peldavo.claw.common.ui.theme.getDpText(22),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The badge is always shown here, because every row in this list is an agent. In
                // member rows the badge is conditional.
                Box(
                    modifier = Modifier
                        .padding(start = 6.dp, top = 4.dp)
                        .background(Color(0x1A1977F3), RoundedCornerShape(8.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = "AI",
                        color = Color(0xFF1977F3),
                        style = TextStyle(
                            fontSize = com.peldavo.claw.common.ui.theme.getDpText(10),
                            fontWeight = FontWeight.W400,
                            lineHeight = com.peldavo.claw.common.ui.theme.getDpText(10),
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            }
            // Shows the chosen work line on a single line, ellipsized when it overflows.
            Text(
                text = workLine,
                modifier = Modifier.padding(top = 4.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = com.peldavo.claw.common.ui.theme.getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = com.peldavo.claw.common.ui.theme.getDpText(18),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Same empty-state pattern as the work card. Here there is no trailing divider and no "more" row,
 * and each row reports its member through `onMemberClick`.
 */
@Composable
internal fun TeamMembersContent(
    members: List<TeamMember>,
    onMemberClick: (TeamMember) -> Unit
) {
    if (members.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(82.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.pages_team_detail_members_empty),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = com.peldavo.claw.common.ui.theme.getDpText(13),
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
        return
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Each row's lambda captures its own `member`, so the callback receives exactly the tapped
        // entry.
        members.forEachIndexed { index, member ->
            TeamMemberItem(
                member = member,
                onClick = { onMemberClick(member) }
            )
            if (index != members.lastIndex) {
                HorizontalDivider(
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardItemDivider
                )
            }
        }
    }
}

@Composable
private fun TeamMemberItem(
    member: TeamMember,
    onClick: () -> Unit
) {
    // Computed once per row and reused for the role fallback, the avatar role, the claw flag and
    // the badge, so all four always agree.
    val agentMember = member.isAgentMember()
    // Uses the trimmed role when it has text. A blank role becomes the literal "Agent" for agent
    // members and a localized default for everyone else.
    val roleText = member.role.trim().ifBlank {
        if (agentMember) "Agent" else stringResource(R.string.pages_team_detail_member_role)
    }
    // Fixed 64.dp height. `clickable` is applied before the horizontal padding, so the whole row,
    // padding included, is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label falls back from avatar to nickname to userId. The avatar role switches between
        // LOBSTER and USER using the same agent test as the badge.
        AvatarView(
            label = member.avatar.ifBlank { member.nickname.ifBlank { member.userId } },
            isClaw = agentMember,
            size = 32.dp,
            avatarUrl = member.avatar,
            avatarRole = if (agentMember) AvatarRole.LOBSTER else AvatarRole.USER
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the trimmed nickname, or the userId when the nickname is blank, so a row
                // never shows an empty name.
                Text(
                    text = member.nickname.trim().ifBlank { member.userId },
                    color = UniClawDesignSpec.Colors.textListTitle,
                    style = TextStyle(
                        fontSize = com.peldavo.claw.common.ui.theme.getDpText(14),
                        fontWeight = FontWeight.W500,
                        lineHeight = com.peldavo.claw.common.ui.theme.getDpText(22),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (agentMember) {
                    Box(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .background(Color(0x1A1977F3), RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(
                            text = "Agent",
                            color = Color(0xFF1977F3),
                            style = TextStyle(
                                fontSize = com.peldavo.claw.common.ui.theme.getDpText(10),
                                fontWeight = FontWeight.W400,
                                lineHeight = com.peldavo.claw.common.ui.theme.getDpText(10),
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                }
            }
            Text(
                text = roleText,
                modifier = Modifier.padding(top = 2.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = com.peldavo.claw.common.ui.theme.getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = com.peldavo.claw.common.ui.theme.getDpText(18),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
        // A trailing text glyph marks the row as navigable. It has no click handler of its own;
        // taps go to the row.
        Text(
            text = "\u203a",
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = com.peldavo.claw.common.ui.theme.getDpText(18),
                fontWeight = FontWeight.W400,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

/**
 * Background and border share one `RoundedCornerShape(corner)`, so the 0.5.dp stroke follows the
 * filled shape. Callers here always use the 20.dp default. Content stacks vertically in
 * ColumnScope.
 */
@Composable
private fun TeamDetailCard(
    corner: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(corner))
            .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(corner))
    ) {
        content()
    }
}

@Composable
private fun TeamWorkProgressBottomSheet(
    agents: List<TeamAgentMember>,
    onDismiss: () -> Unit
) {
    // Two separate interaction sources with `indication = null` below let both layers accept taps
    // without showing a ripple.
    val dismissInteractionSource = remember { MutableInteractionSource() }
    val contentInteractionSource = remember { MutableInteractionSource() }
    // Keyed on `agents`, so the entry list is rebuilt only when a different or unequal list
    // arrives, not on every recomposition.
    val progressEntries = remember(agents) {
        buildTeamWorkProgressEntries(agents)
    }

    // The full-screen scrim calls `onDismiss` for any tap that reaches it, meaning any tap outside
    // the inner column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x33000000))
            .clickable(
                interactionSource = dismissInteractionSource,
                indication = null,
                onClick = onDismiss
            )
    ) {
        // Anchored at the bottom center. Its no-op click handler consumes taps inside the sheet so
        // they do not fall through to the scrim.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(
                    start = 17.dp,
                    end = 18.dp,
                    bottom = 32.dp
                )
                .clickable(
                    interactionSource = contentInteractionSource,
                    indication = null,
                    onClick = {
                        // Intercept clicks on the card so the dismiss overlay does not close the sheet.
                    }
                )
        ) {
            Text(
                text = stringResource(R.string.pages_team_detail_work_progress_title),
                modifier = Modifier.padding(start = 15.dp),
                color = Color(0xFF191919),
                style = TextStyle(
                    fontSize = com.peldavo.claw.common.ui.theme.getDpText(14),
                    fontWeight = FontWeight.W500,
                    lineHeight = com.peldavo.claw.common.ui.theme.getDpText(22),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            // The background and border are applied before `verticalScroll`, so the 476.dp card
            // stays fixed while rows scroll inside it. The bottom padding comes after the scroll,
            // so it adds space after the last row inside the scrolled content.
            Column(
                modifier = Modifier
                    .padding(top = 14.dp)
                    .fillMaxWidth()
                    .height(476.dp)
                    .background(
                        color = Color.White.copy(alpha = 0.6f),
                        shape = RoundedCornerShape(20.dp)
                    )
                    .border(
                        0.5.dp,
                        Color.White.copy(alpha = 0.6f),
                        RoundedCornerShape(20.dp)
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp)
            ) {
                // `showConnector` is true for every entry but the last, so the vertical line joins
                // consecutive rows and stops at the final one.
                progressEntries.forEachIndexed { index, entry ->
                    TeamWorkProgressRow(
                        entry = entry,
                        showConnector = index < progressEntries.lastIndex,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                start = 16.dp,
                                top = 16.dp,
                                end = 16.dp
                            )
                    )
                }
            }
        }
    }
}

/**
 * A non-composable builder, so it resolves strings through `L10n.text` instead of
 * `stringResource`. For each agent it takes the trimmed `currentTask` and then each trimmed
 * `workContents` entry, skipping blanks, and formats each with the agent's name. An agent with
 * nothing yields one syncing line. The first resulting line is marked current and later lines are
 * completed.
 */
private fun buildTeamWorkProgressEntries(agents: List<TeamAgentMember>): List<TeamWorkProgressEntry> {
    // An insertion-ordered set keeps agent order and drops exact duplicate formatted lines. For
    // example, agent A with task "Plan" and work `["Plan", "Draft"]` yields "Plan" once, then
    // "Draft".
    val lines = linkedSetOf<String>()
    agents.forEach { member ->
        val name = member.name.trim().ifBlank {
            L10n.text(R.string.pages_team_detail_agent_name_fallback)
        }
        val memberLines = buildList {
            member.currentTask.trim().takeIf { it.isNotBlank() }?.let(::add)
            member.workContents.forEach { content ->
                content.trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }
        // An agent with no usable lines still contributes one line, so every agent appears in the
        // timeline.
        if (memberLines.isEmpty()) {
            lines.add(L10n.text(R.string.pages_team_detail_work_syncing_line_format, name))
        } else {
            memberLines.forEach { content ->
                lines.add(L10n.text(R.string.pages_team_detail_work_line_format, name, content))
            }
        }
    }
    // This placeholder applies only when there are no agents at all. After this step
    // `resolvedLines` is never empty.
    val resolvedLines = lines.ifEmpty {
        listOf(L10n.text(R.string.pages_team_detail_work_progress_current_placeholder))
    }.toList()
    // Because of the step above, the current line is the first agent's first line. The blank
    // fallback is a guard in case the formatted line is blank.
    val currentLine = resolvedLines.firstOrNull()
        .orEmpty()
        .ifBlank { L10n.text(R.string.pages_team_detail_work_progress_current_placeholder) }
    // Everything after the first line counts as completed. A single line yields one completed
    // placeholder, and `take(18)` caps the rest. The result therefore always has between 2 and 19
    // entries.
    val completedLines = resolvedLines.drop(1)
        .ifEmpty { listOf(L10n.text(R.string.pages_team_detail_work_progress_completed_placeholder)) }
        .take(18)
    return buildList {
        add(TeamWorkProgressEntry(content = currentLine, current = true))
        completedLines.forEach { line ->
            add(TeamWorkProgressEntry(content = line, current = false))
        }
    }
}

@Composable
private fun TeamWorkProgressRow(
    entry: TeamWorkProgressEntry,
    showConnector: Boolean,
    modifier: Modifier = Modifier
) {
    // `IntrinsicSize.Min` sizes the row to its tallest child's minimum intrinsic height, usually
    // the one- or two-line text. This gives the indicator's `fillMaxHeight` and weighted connector
    // a bounded height to fill.
    Row(
        modifier = modifier.height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top
    ) {
        TeamWorkProgressTimelineIndicator(
            current = entry.current,
            showConnector = showConnector
        )
        // The current entry gets darker text limited to one line. Completed entries use grey text
        // and may wrap to two lines before ellipsizing.
        Text(
            text = entry.content,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = Color(if (entry.current) 0xFF191919 else 0xFF717171),
            style = TextStyle(
                fontSize = com.peldavo.claw.common.ui.theme.getDpText(12),
                fontWeight = FontWeight.W400,
                lineHeight = com.peldavo.claw.common.ui.theme.getDpText(18),
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            maxLines = if (entry.current) 1 else 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun TeamWorkProgressTimelineIndicator(
    current: Boolean,
    showConnector: Boolean,
    modifier: Modifier = Modifier
) {
    // The 18.dp column width fits the larger completed icon. `fillMaxHeight` takes the height
    // fixed by the parent row's intrinsic measurement.
    Column(
        modifier = modifier
            .width(18.dp)
            .fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (current) {
            CurrentProgressIcon()
        } else {
            CompletedProgressIcon()
        }
        // The connector's `weight(1f)` stretches it from 4.dp below the icon to the bottom of the
        // row. Without a connector, a non-filling weighted Spacer takes its place and draws
        // nothing.
        if (showConnector) {
            Box(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .width(1.dp)
                    .weight(1f)
                    .background(
                        color = Color(0xFFE4E4E4),
                        shape = RoundedCornerShape(99.dp)
                    )
            )
        } else {
            Spacer(modifier = Modifier.weight(1f, fill = false))
        }
    }
}

/**
 * 16.dp with a 1.dp top inset. A null content description keeps the decorative icon out of
 * accessibility announcements.
 */
@Composable
private fun CurrentProgressIcon() {
    Image(
        painter = painterResource(R.drawable.uniclaw_team_work_progress_current_icon),
        contentDescription = null,
        modifier = Modifier
            .padding(top = 1.dp)
            .size(16.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * 18.dp, two larger than the current icon, with the same 1.dp top inset and no content
 * description.
 */
@Composable
private fun CompletedProgressIcon() {
    Image(
        painter = painterResource(R.drawable.uniclaw_team_work_progress_done_icon),
        contentDescription = null,
        modifier = Modifier
            .padding(top = 1.dp)
            .size(18.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * Decides whether a member is an agent. Both type fields are trimmed and lowercased with
 * `Locale.ROOT`, so the result does not depend on the device language. It returns true if any one
 * of three tests holds. `userType` need only contain "lobster", so " Lobster_Bot " matches.
 * `lobsterType` must equal "agent" exactly, so "Agents" fails. The `userId` prefix check is
 * case-sensitive and untrimmed.
 */
private fun TeamMember.isAgentMember(): Boolean {
    val type = userType.trim().lowercase(Locale.ROOT)
    val lobsterKind = lobsterType.trim().lowercase(Locale.ROOT)
    return type.contains("lobster") || lobsterKind == "agent" || userId.startsWith("lobster_")
}
