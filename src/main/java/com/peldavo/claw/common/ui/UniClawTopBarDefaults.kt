/*
 * Fixed dp sizes shared by title bars for padding, the back button and the title gap.
 */
package com.peldavo.claw.common.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 标题栏默认尺寸：水平内边距、返回键、返回图标与标题起始间距。
 */
object UniClawTopBarDefaults {
    val horizontalPadding: Dp = 16.dp
    val backButtonSize: Dp = 24.dp
    val backIconSize: Dp = 24.dp
    val titleStartSpacing: Dp = 4.dp
}
