package com.peldavo.claw.common.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

val PageHorizontalPadding = UniClawDesignSpec.Spacing.pageHorizontal

/**
 * The border comes before the background in the chain, so the stroke is drawn over the fill.
 * Swapping them would let the background paint over the stroke.
 */
fun Modifier.uniclawCardSurface(
    shape: RoundedCornerShape = UniClawPageStyle.defaultCardShape,
    strokeWidth: Dp = UniClawPageStyle.hairlineThickness,
): Modifier = border(strokeWidth, UniClawPageStyle.cardStroke, shape)
    .background(UniClawPageStyle.cardBackground, shape)

fun Modifier.uniclawPageBackground(): Modifier =
    background(UniClawPageStyle.pageBackground)

/**
 * The top inset is added before height, so the bar's total height is the inset plus barHeight
 * (e.g. 24dp + 56dp = 80dp). The horizontal padding comes after height, so it only narrows the
 * content inside the bar.
 */
fun Modifier.uniclawTopBarLayout(
    insetRule: UniClawTopBarInsetRule = UniClawTopBarInsetRule.SystemStatusBar,
    fixedTopPadding: Dp = UniClawDesignSpec.Layout.statusBarHeight,
    horizontalPadding: Dp = PageHorizontalPadding,
    barHeight: Dp = UniClawDesignSpec.Layout.headerHeight,
): Modifier = fillMaxWidth()
    .then(
        when (insetRule) {
            UniClawTopBarInsetRule.SystemStatusBar -> Modifier.statusBarsPadding()
            // fixedTopPadding is used only by this rule.
            UniClawTopBarInsetRule.FixedTopPadding -> Modifier.padding(top = fixedTopPadding)
        },
    )
    .height(barHeight)
    .padding(start = horizontalPadding, end = horizontalPadding)

/**
 * The divider uses the same hairline thickness as the card strokes.
 */
@Composable
fun UniClawTopBarDivider(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(UniClawPageStyle.hairlineThickness)
            .background(UniClawPageStyle.topBarDivider),
    )
}
