package com.peldavo.claw.common.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 滑动操作项。
 */
data class SwipeAction(
    val label: String,
    val color: Color,
    val onClick : () -> Unit,
    val iconResId: Int? = null,
    val iconSizeDp: Dp = 52.dp,
    val circleButton: Boolean = false,
)
