/*
 * Builds the Discover page's lazy list rows from view model state. The category filter row is
 * always added first. The selected category then picks the body: an agent grid for the recommend
 * or blank category, a titled team grid for the AI group category, or an agent grid for any other
 * category. When a list is empty, a message replaces it unless loading is under way. Taps go to
 * small handler objects that hide the keyboard before they act.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.peldavo.claw.pages.discover.viewmodel.DiscoverViewModel
import com.peldavo.claw.pages.discover.viewmodel.isDiscoverAiGroupCategoryForViewModel
import com.peldavo.claw.pages.discover.viewmodel.isDiscoverRecommendCategoryForViewModel

internal class DiscoverLazyListContent(
    private val viewModel: DiscoverViewModel,
    private val showDiscoverLoading: Boolean,
    private val hideDiscoverKeyboard: () -> Unit,
    private val smartPartyTopic: androidx.compose.runtime.MutableState<String>,
    private val smartPartyHint: androidx.compose.runtime.MutableState<String?>,
    private val smartPartyInputBounds: androidx.compose.runtime.MutableState<Rect?>,
    private val selectedDiscoverAgent: androidx.compose.runtime.MutableState<DiscoverAgentCard?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // DiscoverCategoryPinCheck looks up this key, "discover_categories", among the visible
        // items to decide pinning, so renaming it breaks that check.
        lazyColumn.item(key = "discover_categories") {
            DiscoverLanhuCategoryFilterRow(
                selectedCategory = viewModel.selectedCategory,
                categories = viewModel.discoverCategories,
                onCategorySelected = DiscoverCategorySelectHandler(
                    hideDiscoverKeyboard = hideDiscoverKeyboard,
                    viewModel = viewModel,
                ),
            )
        }
        // A blank selection counts as the recommend category, so an empty selectedCategory ""
        // still shows the agent grid.
        val isRecommendCategory = viewModel.selectedCategory.isBlank() ||
            viewModel.selectedCategory.isDiscoverRecommendCategoryForViewModel()
        // This result is used only when the recommend test fails. If a category matched both
        // tests, the recommend branch would win.
        val isAiGroupCategory = viewModel.selectedCategory.isDiscoverAiGroupCategoryForViewModel()
        if (isRecommendCategory) {
            if (viewModel.visibleDiscoverAgents.isEmpty()) {
                // While showDiscoverLoading is true and no agents are visible, nothing follows the
                // category row, so the empty message doesn't appear during a load.
                if (!showDiscoverLoading) {
                    lazyColumn.item(key = "discover_empty") {
                        Text(
                            text = "暂无智能体",
                            modifier = Modifier.padding(24.dp),
                            color = TextSecondaryColor,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                // Agent selection gets the keyboard hider and selectedDiscoverAgent, the same
                // state that the dismiss and prompt handlers reset to null.
                lazyColumn.discoverLanhuAgentGridItems(
                    agents = viewModel.visibleDiscoverAgents,
                    onAgentSelected = SelectDiscoverAgent(hideDiscoverKeyboard, selectedDiscoverAgent),
                )
            }
        } else if (isAiGroupCategory) {
            lazyColumn.item(key = "discover_ai_group_title") {
                Text(
                    text = "公开群聊智能体",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = TextPrimary,
                    fontSize = 20.sp,
                    lineHeight = 29.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // This check reads viewModel.isDiscoverLoading, not showDiscoverLoading. While loading
            // is true and there are no teams, the else branch runs and the team grid receives an
            // empty list.
            if (viewModel.agentTeams.isEmpty() && viewModel.isDiscoverLoading.not()) {
                lazyColumn.item(key = "discover_ai_group_empty") {
                    Text(
                        text = "暂无公开群聊智能体",
                        modifier = Modifier.padding(24.dp),
                        color = TextSecondaryColor,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // Button state and failure flags are passed as view model method references, so
                // the grid can query the view model per team instead of taking precomputed values.
                lazyColumn.discoverTeamGridItems(
                    teams = viewModel.agentTeams,
                    uiStateForTeam = viewModel::teamPrimaryActionState,
                    isFailedForIdentity = viewModel::isTeamClaimFailed,
                    onTeamPrimaryAction = DiscoverTeamActionHandler(
                        hideDiscoverKeyboard = hideDiscoverKeyboard,
                        viewModel = viewModel,
                    ),
                )
            }
        } else {
            // Any other category gets the same empty-message or agent-grid rows as the recommend
            // branch. Reusing the key "discover_empty" can't clash, because only one branch runs
            // per invoke.
            if (viewModel.visibleDiscoverAgents.isEmpty()) {
                if (!showDiscoverLoading) {
                    lazyColumn.item(key = "discover_empty") {
                        Text(
                            text = "暂无智能体",
                            modifier = Modifier.padding(24.dp),
                            color = TextSecondaryColor,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            } else {
                lazyColumn.discoverLanhuAgentGridItems(
                    agents = viewModel.visibleDiscoverAgents,
                    onAgentSelected = SelectDiscoverAgent(hideDiscoverKeyboard, selectedDiscoverAgent),
                )
            }
        }
    }
}
