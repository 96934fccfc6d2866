/*
 * Provides a clickable modifier that draws no press feedback and clips the element to a shape
 * before the click handler is attached.
 */
package com.peldavo.claw.common.ui.theme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

/**
 * Claw 可点击封装：不显示点击反馈（indication = null），点击区域按 [shape] 裁剪。
 */
fun Modifier.uniclawClickable(
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    interactionSource: MutableInteractionSource? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // A caller-supplied source lets the caller observe presses; otherwise one is remembered per
    // call site, so it persists across recompositions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    clip(shape).clickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}
