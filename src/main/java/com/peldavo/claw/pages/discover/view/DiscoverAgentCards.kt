/*
 * Builds the agent cards and category chips of the Discover page. discoverLanhuAgentGridItems
 * turns the agent list into lazy rows of two compact cards, DiscoverAgentFeedCard draws the full
 * card with quick-prompt chips and a start action, and DiscoverLanhuCategoryFilterRow draws a chip
 * bar led by the localized recommend category. Cards share one rounded shape and chips a pill
 * shape. No state is kept here; every tap is handed back through the caller's callbacks.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.discover.model.AgentCategory
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.peldavo.claw.pages.discover.viewmodel.isDiscoverRecommendCategoryForViewModel

/**
 * Passed both to the Surface and to uniclawClickable, so the card outline and its click area use
 * the same shape.
 */
private val DiscoverCardShape = RoundedCornerShape(16.dp)
/**
 * A 999 dp radius exceeds half the height of any chip here, so each chip has fully round ends.
 */
private val DiscoverChipShape = RoundedCornerShape(999.dp)

/** The card id, or its public id and position when the id is blank, so lazy keys stay unique. */
internal fun discoverAgentStableKey(index: Int, agent: DiscoverAgentCard): String =
    agent.id.trim().ifBlank { "${agent.publicAgentId}_$index" }

/** The agent cards of the Discover list, two to a row; a tap selects the card. */
internal fun LazyListScope.discoverLanhuAgentGridItems(
    agents: List<DiscoverAgentCard>,
    onAgentSelected: (DiscoverAgentCard) -> Unit,
) {
    // chunked(2) yields pairs, with a last chunk of one when the count is odd: five agents give
    // [a,b], [c,d], [e]. An empty list gives no rows, so first() in the key is never called on an
    // empty chunk.
    val rows = agents.chunked(2)
    val rowKey = DiscoverAgentKeyFactory("discover_agent_row")
    items(
        count = rows.size,
        key = { index -> rowKey(index, rows[index].first()) },
        contentType = DiscoverAgentRowKey,
    ) { index ->
        val row = rows[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // row[0] always exists because chunked never yields an empty chunk.
            DiscoverLanhuAgentCard(row[0], DiscoverLanhuAgentFirstClick(onAgentSelected, row[0]), Modifier.weight(1f))
            val second = row.getOrNull(1)
            // On the odd last row a weighted Spacer fills the right half, so the lone card keeps
            // the width of cards in full rows.
            if (second != null) {
                DiscoverLanhuAgentCard(second, DiscoverLanhuAgentSecondClick(onAgentSelected, second), Modifier.weight(1f))
            } else {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DiscoverLanhuAgentCard(agent: DiscoverAgentCard, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier carries the row weight, so surface and click area span the card's half
    // of the row.
    Surface(
        modifier = modifier.uniclawClickable(shape = DiscoverCardShape, onClick = onClick),
        shape = DiscoverCardShape,
        color = UniClawPageStyle.cardBackground,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarView(agent.name, true, 36.dp, avatarUrl = agent.avatar, avatarRole = AvatarRole.LOBSTER)
                Text(
                    text = agent.name,
                    modifier = Modifier.padding(start = 8.dp),
                    color = TextPrimary,
                    style = discoverTextStyle(15, 22, FontWeight.W500),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The fixed height with maxLines 2 keeps both cards of a row equally tall whether a
            // description takes one line or two.
            Text(
                text = agent.description,
                modifier = Modifier.padding(top = 8.dp).height(40.dp),
                color = TextSecondaryColor,
                style = discoverTextStyle(13, 20),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The official chip and its 6 dp gap appear only for official agents; otherwise
                // the usage text starts at the left edge.
                if (agent.isOfficial) {
                    Surface(shape = DiscoverChipShape, color = Color(0xFFE8F0FE)) { DiscoverOfficialTagLabel() }
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    text = agent.usageText,
                    color = TextSecondaryColor,
                    style = discoverTextStyle(11, 16),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The full card of one agent: who made it, what it does, its quick prompts and the start action.
 * A chip passes its prompt to onStart, the start action passes null.
 */
@Composable
internal fun DiscoverAgentFeedCard(
    agent: DiscoverAgentCard,
    using: Boolean,
    onStart: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier.fillMaxWidth(), shape = DiscoverCardShape, color = UniClawPageStyle.cardBackground) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AvatarView(agent.name, true, 48.dp, avatarUrl = agent.avatar, avatarRole = AvatarRole.LOBSTER)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(
                        text = agent.name,
                        color = TextPrimary,
                        style = discoverTextStyle(17, 24, FontWeight.W600),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (agent.isOfficial) {
                            Surface(shape = DiscoverChipShape, color = Color(0xFFE8F0FE)) { DiscoverOfficialTagLabel() }
                        }
                        Surface(shape = DiscoverChipShape, color = Color(0xFFF0EDFF)) { DiscoverAgentTagLabel() }
                        // Disabled agents get an extra unavailable chip; the same flag also
                        // disables the start action below.
                        if (!agent.enabled) {
                            Surface(shape = DiscoverChipShape, color = DiscoverTagBackgroundColor) { DiscoverUnavailableTagLabel() }
                        }
                    }
                }
                // The start action is clickable only while the agent is enabled and using is
                // false, so no further start can be tapped while using is true.
                Surface(
                    modifier = Modifier.uniclawClickable(
                        enabled = agent.enabled && !using,
                        shape = DiscoverChipShape,
                        onClick = DiscoverAgentStartAction(onStart),
                    ),
                    shape = DiscoverChipShape,
                    color = Color(0xFFEFFAEA),
                ) {
                    DiscoverAgentStatusLabel(using).Content()
                }
            }
            Text(
                text = agent.description,
                modifier = Modifier.padding(top = 12.dp),
                color = TextSecondaryColor,
                style = discoverTextStyle(14, 22),
            )
            // by and usageText are joined with a middle dot on one line; the dot shows even when
            // either part is empty.
            Text(
                text = "${agent.by} · ${agent.usageText}",
                modifier = Modifier.padding(top = 8.dp),
                color = TextSecondaryColor,
                style = discoverTextStyle(12, 18),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // No FlowRow is composed without prompts, so the card then ends after the meta line
            // with no extra top padding.
            if (agent.prompts.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // take(3) keeps at most the first three prompts; any further ones are not
                    // shown, and FlowRow wraps chips that do not fit on one line.
                    with(DiscoverAgentPromptChips(agent.prompts.take(3), onStart)) { Content() }
                }
            }
        }
    }
}

/**
 * The category chips: "推荐" first, then the categories of the page. The recommend chip is selected
 * while the selection is blank or a recommend alias.
 */
@Composable
internal fun DiscoverLanhuCategoryFilterRow(
    selectedCategory: String,
    categories: List<String>,
    onCategorySelected: (String) -> Unit,
) {
    // The localized recommend label is the first chip's text and its key, and selection checks
    // below compare against this string.
    val recommend = stringResource(R.string.pages_discover_category_recommended)
    // Recommend aliases and the localized label itself are dropped from the page categories, so
    // the recommend chip appears exactly once; the remaining categories must be distinct, because
    // each chip's string is its lazy key.
    val chips = listOf(recommend) + categories.filterNot { it.isDiscoverRecommendCategoryForViewModel() || it == recommend }
    LazyRow(
        modifier = Modifier.fillMaxWidth().background(UniClawPageStyle.pageBackground).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(chips, key = { it }) { category ->
            val selected = if (category == recommend) {
                // The recommend chip is selected when the selection equals the localized label or
                // passes the recommend-alias check.
                selectedCategory == recommend || selectedCategory.isDiscoverRecommendCategoryForViewModel()
            } else {
                // Other chips need an exact match, so a selection differing only in case or spaces
                // selects none of them.
                category == selectedCategory
            }
            Surface(
                modifier = Modifier.uniclawClickable(shape = DiscoverChipShape) { onCategorySelected(category) },
                shape = DiscoverChipShape,
                color = if (selected) TextPrimary else UniClawPageStyle.cardBackground,
            ) {
                Text(
                    text = discoverCategoryLabel(category),
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                    color = if (selected) Color.White else TextPrimary,
                    style = discoverTextStyle(14, 20, if (selected) FontWeight.W500 else FontWeight.W400),
                )
            }
        }
    }
}

/** Known category codes read in Chinese; any other category shows as it is. */
@Composable
private fun discoverCategoryLabel(category: String): String {
    // The category is trimmed and lowercased before it is compared with each entry's value, so
    // case and surrounding spaces in the input do not affect the match.
    val res = when (AgentCategory.entries.firstOrNull { it.value == category.trim().lowercase() }) {
        AgentCategory.DEVELOPMENT -> R.string.pages_discover_category_development
        AgentCategory.MARKETING -> R.string.pages_discover_category_marketing
        AgentCategory.LEGAL_FINANCE -> R.string.pages_discover_category_legal_finance
        AgentCategory.OPERATIONS -> R.string.pages_discover_category_operations
        else -> null
    }
    // Unmatched strings, and entries without a resource here, fall back to the category exactly as
    // given, untrimmed.
    return if (res != null) stringResource(res) else category
}
