package com.peldavo.claw.common.ui

import androidx.compose.ui.graphics.Color

/**
 * File-private, so these icon and button colours are visible only here.
 */
private data class UniClawNoticeVisuals(
    val iconResId: Int,
    val confirmButtonBackground: Color,
    val confirmButtonTextColor: Color
)
