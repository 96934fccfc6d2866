package com.peldavo.claw.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.UniClawTopBarDivider
import com.peldavo.claw.common.ui.theme.UniClawTopBarInsetRule
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.uniclawTopBarLayout

/**
 * Circular back button used by the top bars.
 *
 * @param onClick Callback when the button is clicked.
 * @param modifier Modifier to apply to the button container.
 * @param tint Tint for the back icon.
 */
@Composable
fun UniClawTopBarBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
) {
    // The fixed size sets both the touch target and the width that PageTopBar reserves on the
    // trailing side, so changing it shifts that balance too.
    Box(
        modifier = modifier
            .size(UniClawTopBarDefaults.backButtonSize)
            .uniclawClickable(
                shape = CircleShape,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // With the default Color.Unspecified tint, Icon applies no tint and the drawable's own
        // colours show.
        Icon(
            painter = painterResource(R.drawable.uniclaw_topbar_back_icon),
            contentDescription = stringResource(R.string.common_action_back),
            modifier = Modifier.size(UniClawTopBarDefaults.backIconSize),
            tint = tint,
        )
    }
}

/**
 * A unified page top bar.
 * Supports back button, optional title, optional trailing content, and
 * configurable top padding.
 *
 * @param modifier Modifier to apply to the outer Column.
 * @param title The optional title text. If null or blank, no title is shown.
 * @param onBackClick Callback when the back button is clicked.
 * @param topPadding Amount of vertical padding at the top of the bar.
 * @param horizontalPadding Start and end inset for the toolbar actions.
 * @param barHeight Height of the toolbar row.
 * @param backgroundColor Background color for the top bar.
 * @param contentColor Color for the title text.
 * @param backIconTint Tint for the back button icon.
 * @param showBottomDivider Whether to draw a bottom separator line.
 * @param dividerColor Color of the top-bar separator.
 * @param respectSystemStatusBarInset Whether the bar uses the system status bar inset
 *   instead of the fixed [topPadding].
 * @param reserveTrailingSpace When true (default), reserves [UniClawTopBarDefaults.backButtonSize]
 *   on the trailing side when no [trailingContent] is provided, balancing the back button.
 *   Set to false to leave the trailing side empty.
 * @param titleStyle Text style for the title.
 * @param trailingContent Optional composable placed at the end of the bar.
 */
@Composable
fun PageTopBar(
    modifier: Modifier = Modifier,
    title: String? = null,
    onBackClick: () -> Unit = { RouterManager.back() },
    topPadding: Dp = UniClawDesignSpec.Layout.statusBarHeight,
    horizontalPadding: Dp = UniClawTopBarDefaults.horizontalPadding,
    barHeight: Dp = UniClawDesignSpec.Layout.headerHeight,
    backgroundColor: Color = UniClawPageStyle.pageBackground,
    contentColor: Color = UniClawDesignSpec.Colors.textPrimary,
    backIconTint: Color = Color.Unspecified,
    showBottomDivider: Boolean = false,
    dividerColor: Color = UniClawPageStyle.topBarDivider,
    respectSystemStatusBarInset: Boolean = topPadding == UniClawDesignSpec.Layout.statusBarHeight,
    reserveTrailingSpace: Boolean = true,
    titleStyle: TextStyle = UniClawDesignSpec.Type.headerTitle,
    trailingContent: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
    ) {
        // The inset rule defaults from topPadding: leaving it at statusBarHeight (or passing that
        // same value) uses the system status bar inset, while any other topPadding switches to the
        // fixed padding unless respectSystemStatusBarInset is set explicitly.
        Row(
            modifier = Modifier
                .uniclawTopBarLayout(
                    insetRule = if (respectSystemStatusBarInset) {
                        UniClawTopBarInsetRule.SystemStatusBar
                    } else {
                        UniClawTopBarInsetRule.FixedTopPadding
                    },
                    fixedTopPadding = topPadding,
                    horizontalPadding = horizontalPadding,
                    barHeight = barHeight,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UniClawTopBarBackButton(
                onClick = onBackClick,
                tint = backIconTint,
            )

            // A blank title is treated like null, so whitespace-only text never renders.
            if (!title.isNullOrBlank()) {
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = UniClawTopBarDefaults.titleStartSpacing),
                    color = contentColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = titleStyle,
                )
            } else {
                // The weighted spacer still takes the free width, keeping the trailing content or
                // reserved slot pinned to the end without a title.
                Spacer(Modifier.weight(1f))
            }

            if (trailingContent != null) {
                Box(
                    modifier = Modifier.padding(start = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    trailingContent()
                }
            } else if (reserveTrailingSpace) {
                // Reserves a slot as wide as the back button so the weighted title area is flanked
                // by equal widths on both sides; it is skipped whenever trailing content exists.
                Spacer(Modifier.width(UniClawTopBarDefaults.backButtonSize))
            }
            // Otherwise: no trailing content — title fills remaining space
        }

        if (showBottomDivider) {
            // The colour is compared by value, so a custom colour equal to the default also takes
            // the canonical divider path; only a differing colour builds a hairline
            // HorizontalDivider here.
            if (dividerColor == UniClawPageStyle.topBarDivider) {
                // Default color: use the canonical top-bar divider.
                UniClawTopBarDivider()
            } else {
                HorizontalDivider(
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = dividerColor,
                )
            }
        }
    }
}

/**
 * A group-style PageTopBar: background matches the page background by default,
 * uses the system status bar inset and the standard header height, and shows
 * a bottom divider by default.
 */
@Composable
fun GroupStylePageTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = { RouterManager.back() },
    backgroundColor: Color = UniClawPageStyle.pageBackground,
    contentColor: Color = UniClawDesignSpec.Colors.textPrimary,
    backIconTint: Color = Color.Unspecified,
    showBottomDivider: Boolean = true,
    dividerColor: Color = UniClawPageStyle.topBarDivider,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
    ) {
        // No topPadding is passed, so the top spacing comes from the system status bar inset rule
        // and the layout's own defaults.
        Row(
            modifier = Modifier
                .uniclawTopBarLayout(
                    insetRule = UniClawTopBarInsetRule.SystemStatusBar,
                    horizontalPadding = UniClawTopBarDefaults.horizontalPadding,
                    barHeight = UniClawDesignSpec.Layout.headerHeight,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            UniClawTopBarBackButton(
                onClick = onBackClick,
                tint = backIconTint,
            )
            // The title is always rendered here, even when blank, and its weight keeps the back
            // button and trailing content at the row edges.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = UniClawTopBarDefaults.titleStartSpacing),
                color = contentColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = UniClawDesignSpec.Type.headerTitle,
            )
            // Unlike PageTopBar, no space is reserved when trailing content is absent, so the
            // title area extends to the end inset.
            if (trailingContent != null) {
                Box(
                    modifier = Modifier.padding(start = 8.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    trailingContent()
                }
            }
        }

        if (showBottomDivider) {
            if (dividerColor == UniClawPageStyle.topBarDivider) {
                UniClawTopBarDivider()
            } else {
                HorizontalDivider(
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = dividerColor,
                )
            }
        }
    }
}
