package com.peldavo.claw.common.ui

import androidx.compose.ui.graphics.Color

/**
 * The icon and confirm button colours of one notice dialog style.
 */
internal data class UniClawNoticeVisuals(
    val iconResId: Int,
    val confirmButtonBackground: Color,
    val confirmButtonTextColor: Color
)
