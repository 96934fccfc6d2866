/*
 * Supplies a fixed offset that moves content vertically by overlayOffsetPx pixels, ignoring the
 * density argument.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class OverlayOffsetProvider(private val overlayOffsetPx: Int) : (Density) -> IntOffset {
    /**
     * The y value is negated, so 40 gives IntOffset(0, -40), which shifts content upward; a
     * negative input shifts it down.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(0, -overlayOffsetPx)
}
