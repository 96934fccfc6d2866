/*
 * Collects page-level styling built on UniClawDesignSpec: color, line-width and shape aliases in
 * an object, and a page horizontal padding value with two alias accessors. It also adds Modifier
 * extensions for card surfaces, page background and top bars, plus a hairline divider composable.
 * The card stroke, row divider and top bar divider all resolve to the spec's borderDefault, so
 * changing that one color moves all three.
 */
package com.peldavo.claw.common.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Claw 页面样式 facade。
 *
 * 颜色取自 [UniClawDesignSpec]；本 object 保留页面布局相关的别名与卡片默认形状。
 */
object UniClawPageStyle {
    /** 全 App 背景灰，作为 spec.Colors.bgCanvas 的语义别名（页面布局基线色）。 */
    val pageBackground: Color = UniClawDesignSpec.Colors.bgCanvas

    /** 卡片白底；同 bgSurface。 */
    val cardBackground: Color = UniClawDesignSpec.Colors.bgSurface

    /** 卡片描边淡灰；同 borderDefault。 */
    val cardStroke: Color = UniClawDesignSpec.Colors.borderDefault

    /** 卡片行分割线。 */
    val cardItemDivider: Color = UniClawDesignSpec.Colors.borderDefault

    /** 头布局下分割线。 */
    val topBarDivider: Color = UniClawDesignSpec.Colors.borderDefault

    /** 细线宽度 0.5dp。 */
    val hairlineThickness: Dp = 0.5.dp

    /** 卡片默认形状（圆角 16dp）。 */
    val defaultCardShape: RoundedCornerShape = RoundedCornerShape(16.dp)
}

val PageHorizontalPadding = UniClawDesignSpec.Spacing.pageHorizontal
// Aliases for the callers' spellings; own JVM names, as getPageHorizontalPadding() is the getter above.
@get:JvmName("pageHorizontalPaddingAlias")
val pageHorizontalPadding: Dp get() = PageHorizontalPadding
@JvmName("pageHorizontalPaddingOf")
fun getPageHorizontalPadding(): Dp = PageHorizontalPadding

/**
 * Border comes first in the chain, so its stroke is drawn after the background and content and
 * stays on top. Both use the same shape, which by default gives a 0.5dp line on 16dp corners.
 * Content is not clipped to the shape.
 */
fun Modifier.uniclawCardSurface(
    shape: RoundedCornerShape = UniClawPageStyle.defaultCardShape,
    strokeWidth: Dp = UniClawPageStyle.hairlineThickness,
): Modifier = border(strokeWidth, UniClawPageStyle.cardStroke, shape)
    .background(UniClawPageStyle.cardBackground, shape)

fun Modifier.uniclawPageBackground(): Modifier =
    background(UniClawPageStyle.pageBackground)

/**
 * The top inset is applied before height, so barHeight is the area under the inset, and the
 * horizontal padding only narrows the content. For example, FixedTopPadding with 24dp and a 44dp
 * bar occupies 68dp. fixedTopPadding is ignored under SystemStatusBar.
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
            UniClawTopBarInsetRule.FixedTopPadding -> Modifier.padding(top = fixedTopPadding)
        },
    )
    .height(barHeight)
    .padding(start = horizontalPadding, end = horizontalPadding)

@Composable
fun UniClawTopBarDivider(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(UniClawPageStyle.hairlineThickness)
            .background(UniClawPageStyle.topBarDivider),
    )
}
