/*
 * Draws the app's floating bottom tab bar and a wrapper that places it over a fading mask.
 * UniClawBottomNav gives each UniClawTab an equal-width column and marks the selected one with a
 * background and its selected icon. It reads the chat unread total from ChatTabBadgeSync as
 * Compose state, so the badge recomposes when the count changes. UniClawBottomNavWithMask spans
 * the full width, paints a gradient into the page background, pads for the system navigation bar
 * and centres the bar at its spec width. Neither keeps any selection state: the caller supplies
 * the active tab and reacts to taps.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.conversationlist.model.ChatTabBadgeSync

/**
 * The floating tab bar of the four top-level pages ([UniClawTab] in declaration order). Every tap,
 * the selected tab's included, goes to onTabClick; the caller decides where it leads.
 */
@Composable
fun UniClawBottomNav(
    selectedTab: UniClawTab,
    modifier: Modifier = Modifier,
    onTabClick: (UniClawTab) -> Unit,
) {
    // collectAsState starts from the StateFlow's current value, so the badge is right on the first
    // frame.
    val chatUnread by ChatTabBadgeSync.totalUnreadCount.collectAsState()
    val barShape = RoundedCornerShape(UniClawDesignSpec.Radius.floatingNav)
    val tabShape = RoundedCornerShape(UniClawDesignSpec.Radius.tabActive)
    // The shadow comes before the background, and both use barShape, so the shadow falls under the
    // rounded fill. The padding comes last, so the tabs sit inset inside the filled pill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(UniClawDesignSpec.Size.floatingNavHeight)
            .shadow(
                elevation = UniClawDesignSpec.Effect.floatingShadowBlur,
                shape = barShape,
                ambientColor = UniClawDesignSpec.Effect.floatingShadowColor,
                spotColor = UniClawDesignSpec.Effect.floatingShadowColor,
            )
            .background(UniClawDesignSpec.Colors.bottomTabBarBackground, barShape)
            .padding(UniClawDesignSpec.Spacing.navButtonPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs appear left to right in enum declaration order.
        UniClawTab.entries.forEach { tab ->
            val selected = tab == selectedTab
            // weight(1f) splits the row equally among the tabs. The clickable uses tabShape, the
            // same shape as the highlight, so the touch feedback matches it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(if (selected) UniClawDesignSpec.Colors.tabActiveBackground else Color.Transparent, tabShape)
                    .uniclawClickable(shape = tabShape) { onTabClick(tab) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(UniClawDesignSpec.Spacing.tabInnerGap, Alignment.CenterVertically),
            ) {
                // The Box lets the badge align to the icon's top-end corner. The offset then moves
                // it 10dp right and 4dp up, drawing past the icon without changing the layout.
                Box {
                    Icon(
                        painter = painterResource(if (selected) tab.selectedIconRes else tab.iconRes),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(UniClawDesignSpec.Size.icon),
                    )
                    // The chat tab carries the unread total of the conversation list.
                    if (tab == UniClawTab.CHAT && chatUnread > 0) {
                        // Counts above 99 are capped, e.g. 5 shows "5" and 100 shows "99+"; 0 or
                        // less shows no badge at all.
                        Text(
                            text = if (chatUnread > 99) "99+" else chatUnread.toString(),
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 10.dp, y = (-4).dp)
                                .background(UniClawDesignSpec.Colors.red500, CircleShape)
                                .padding(horizontal = 4.dp),
                            color = Color.White,
                            style = UniClawDesignSpec.Type.meta,
                        )
                    }
                }
                // maxLines = 1 keeps a long label from wrapping inside the fixed bar height.
                Text(
                    text = stringResource(tab.labelRes),
                    style = if (selected) UniClawDesignSpec.Type.navActive else UniClawDesignSpec.Type.navInactive,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * [UniClawBottomNav] at its spec width and bottom gap above the navigation bar, over a mask that
 * fades the page background in, so scrolled content fades out beneath the bar.
 */
@Composable
fun UniClawBottomNavWithMask(
    active: UniClawTab,
    modifier: Modifier = Modifier,
    onClick: (UniClawTab) -> Unit,
) {
    val background = UniClawPageStyle.pageBackground
    // The three gradient colours are spread evenly, so the mask goes from transparent at the top
    // to opaque halfway down and stays opaque below. The background comes before
    // navigationBarsPadding, so the mask also covers the system navigation bar area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(background.copy(alpha = 0f), background, background)))
            .navigationBarsPadding()
            .padding(top = UniClawDesignSpec.Spacing.navBottom, bottom = UniClawDesignSpec.Size.floatingNavBottom),
        contentAlignment = Alignment.Center,
    ) {
        // The fixed width comes before the bar's own fillMaxWidth, so the bar fills exactly that
        // width and not the whole screen.
        UniClawBottomNav(
            selectedTab = active,
            modifier = Modifier.width(UniClawDesignSpec.Size.floatingNavWidth),
            onTabClick = onClick,
        )
    }
}
