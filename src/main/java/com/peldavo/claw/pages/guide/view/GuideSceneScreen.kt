/*
 * Shows a guide screen where the user picks scenes from a scrollable list, then either skips the
 * step or runs the chosen scenes. The screen reads visibleScenes, allScenes and selectedSceneIds
 * from GuideSceneViewModel and sends taps back to it as toggle, refresh, skip and execute calls. A
 * separate finishToConversation flag moves the user to the conversation list, and the flag is then
 * consumed. The layout is a column with a fixed top bar, a weighted lazy list and a fixed 65 dp
 * bottom bar, and SceneRow draws one selectable card per scene.
 */
package com.peldavo.claw.pages.guide.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.PageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.guide.viewmodel.GuideSceneViewModel

/**
 * Colour of the divider drawn under the top bar, which separates it from the scrolling list.
 */
private val TaskSceneTopDividerColor = Color(0xFFE5E5E5)
/**
 * Background of the fixed bottom bar that holds the skip and execute buttons.
 */
private val TaskSceneBottomBarColor = Color(0xFFF0F0F0)
/**
 * One shape is shared by clip, background and border in SceneRow, so the card's fill, outline and
 * touch ripple all follow the same 20 dp corners.
 */
private val SceneCardShape = RoundedCornerShape(20.dp)
/**
 * A 99 dp radius is more than half of the 48 dp button height, so the corners clamp to a full pill
 * shape.
 */
private val ActionButtonShape = RoundedCornerShape(99.dp)

/**
 * The default viewModel() ties the model to the nearest ViewModelStoreOwner, so the selection
 * survives recomposition; model state read here recomposes the screen when it changes.
 */
@Composable
fun GuideSceneScreen(model: GuideSceneViewModel = viewModel()) {
    // Leave the guide for the conversation list once the view model asks for it.
    if (model.finishToConversation) {
        // The effect is keyed on the flag, so it starts once when the flag turns true. Navigation
        // runs first and the flag is cleared after it; if the flag were never cleared, it would
        // stay true and the screen would keep requesting the exit.
        LaunchedEffect(model.finishToConversation) {
            RouterManager.navigate(
                "pages/conversationlist",
                "pages/conversationlist",
                true
            )
            model.consumeFinishToConversation()
        }
    }

    PageWrapper(model) {
        // Because the list below takes weight(1f), it fills only the height left between the top
        // bar and the bottom bar, which keeps both bars fixed while the list scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            // Fixed top area: top bar 禁止滑动.
            PageTopBar(
                title = stringResource(R.string.pages_guide_scene_title),
                onBackClick = { RouterManager.back() },
                backgroundColor = UniClawPageStyle.pageBackground,
                showBottomDivider = true,
                dividerColor = TaskSceneTopDividerColor
            )

            // Scrollable middle area with weight(1f).
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(
                    start = pageHorizontalPadding,
                    top = 20.dp,
                    end = pageHorizontalPadding,
                    bottom = 20.dp
                ),
                // List gap 12.
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows are keyed by scene id, so a row keeps its identity and state when a refresh
                // changes the visible list. LazyColumn throws if two items share a key, so ids
                // must be unique within visibleScenes.
                items(items = model.visibleScenes, key = { it.id }) { item ->
                    SceneRow(item, model.selectedSceneIds.contains(item.id), { model.toggleScene(item.id) })
                }
                // The refresh row appears only when some scenes are hidden. For example, with 8
                // scenes in all and 5 visible, 8 > 5 and the row shows; once all 8 are visible, it
                // is left out.
                if (model.allScenes.size > model.visibleScenes.size) {
                    // A fixed key keeps this footer item stable across recompositions, apart from
                    // the id-keyed scene rows.
                    item(key = "refresh_scenes") {
                        // A remembered interaction source combined with indication = null makes
                        // the refresh row respond to taps without drawing a ripple.
                        val interaction = remember { MutableInteractionSource() }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    interactionSource = interaction,
                                    indication = null,
                                    onClick = { model.refreshVisibleScenes() }
                                )
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon is decorative, so contentDescription is null and
                            // accessibility services read only the text next to it.
                            Image(
                                painter = painterResource(R.drawable.uniclaw_guide_scene_refresh_vector),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Text(
                                text = stringResource(R.string.pages_guide_scene_refresh),
                                modifier = Modifier.padding(start = 5.dp),
                                color = Color(0xFF1977F3),
                                style = TextStyle(
                                    fontSize = getDpText(14),
                                    fontWeight = FontWeight.W400,
                                    lineHeight = getDpText(18),
                                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                                )
                            )
                        }
                    }
                }
            }

            // Fixed bottom area: button group 65 高.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(65.dp)
                    .background(TaskSceneBottomBarColor)
            ) {
                // The -7 dp offset moves the 48 dp buttons up inside the 65 dp bar. Offset changes
                // only where the row is drawn, not its measured size, so the bar's height stays
                // the same.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = (-7).dp)
                        .padding(horizontal = pageHorizontalPadding),
                    // Button gap 8.
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The skip button and the execute button each take weight(1f), so they split
                    // the row width equally after the 8 dp gap. Skip stays clickable whatever is
                    // selected.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .background(Color.White, ActionButtonShape)
                            .clickable(onClick = model::skipScenes),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.pages_guide_scene_skip),
                            color = Color(0xFF4D4D4D),
                            style = TextStyle(
                                fontSize = getDpText(16),
                                fontWeight = FontWeight.W600,
                                lineHeight = getDpText(16),
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                    // Execute is enabled only while at least one scene is selected. With an empty
                    // selection it cannot be tapped, which leaves skip as the only way forward.
                    UniClawActionButton(
                        text = stringResource(R.string.pages_guide_scene_execute_now),
                        onClick = model::executeSelectedScenes,
                        modifier = Modifier.weight(1f),
                        enabled = model.selectedSceneIds.isNotEmpty()
                    )
                }
            }
        }
    }
}

/**
 * Draws one scene as a 72 dp card from its title, description and avatar. The row holds no state
 * of its own: the caller passes in whether it is selected and what a tap does, and the screen
 * toggles the scene id in the model.
 */
@Composable
private fun SceneRow(item: GuideQueryItem, selected: Boolean, onClick: () -> Unit) {
    val cardStroke = UniClawPageStyle.cardStroke
    val cardBackground = UniClawPageStyle.cardBackground
    // The clip comes before clickable, so the tap ripple stays inside the rounded card and does
    // not spill into the square corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clip(SceneCardShape)
            .background(cardBackground, SceneCardShape)
            .border(0.5.dp, cardStroke, SceneCardShape)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 18.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The avatar is built from the scene's title and avatar URL, with the claw flag and
            // lobster role fixed for every scene card.
            AvatarView(
                label = item.title,
                isClaw = true,
                size = 36.dp,
                avatarUrl = item.avatar,
                avatarRole = AvatarRole.LOBSTER
            )
            // weight(1f) gives the text column all the width left between the avatar and the
            // checkbox, so a long title or description is cut off with an ellipsis instead of
            // pushing the checkbox out of the card.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp, end = 12.dp)
            ) {
                Text(
                    text = item.title,
                    color = Color(0xFF191919),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = getDpText(16),
                        fontWeight = FontWeight.W500,
                        lineHeight = getDpText(16),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                Text(
                    modifier = Modifier.padding(top = 2.dp),
                    text = item.description,
                    color = Color(0xFF717171),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = getDpText(12),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(18),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
            // Checkbox 20x20.
            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                // The checked drawable is used when the scene id is in the model's selection, and
                // the unchecked one otherwise; this is the row's only visual sign of being
                // selected.
                val icon = if (selected) {
                    R.drawable.uniclaw_guide_scene_checkbox_checked_vector
                } else {
                    R.drawable.uniclaw_guide_scene_checkbox_unchecked_vector
                }
                Image(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
