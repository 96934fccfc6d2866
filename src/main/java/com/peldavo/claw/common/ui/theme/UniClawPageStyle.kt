package com.peldavo.claw.common.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Claw 页面样式 facade。
 *
 * 颜色取自 [UniClawDesignSpec]；本 object 保留页面布局相关的别名与卡片默认形状。
 */
object UniClawPageStyle {
    /** 全 App 背景灰，作为 spec.Colors.bgCanvas 的语义别名（页面布局基线色）。 */
    val PageBackground: Color = UniClawDesignSpec.Colors.bgCanvas

    /** 卡片白底；同 bgSurface。 */
    val CardBackground: Color = UniClawDesignSpec.Colors.bgSurface

    /** 卡片描边淡灰；同 borderDefault。 */
    val CardStroke: Color = UniClawDesignSpec.Colors.borderDefault

    /** 卡片行分割线。 */
    val CardItemDivider: Color = UniClawDesignSpec.Colors.borderDefault

    /** 头布局下分割线。 */
    val TopBarDivider: Color = UniClawDesignSpec.Colors.borderDefault

    /** 细线宽度 0.5dp。 */
    val HairlineThickness: Dp = 0.5.dp

    /** 卡片默认形状（圆角 16dp）。 */
    val DefaultCardShape: RoundedCornerShape = RoundedCornerShape(16.dp)
}
