/*
 * Records where a laid-out element sits in window coordinates and how large it is, writing both
 * into caller-owned Compose state on each call.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal class MessageWindowLayoutTracker(
    private val messageWindowOffset: MutableState<IntOffset>,
    private val messageSize: MutableState<IntSize>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val position = coordinates.localToWindow(Offset.Zero)
        // Float pixels are truncated toward zero, so a window x of 12.7 is stored as 12.
        messageWindowOffset.value = IntOffset(position.x.toInt(), position.y.toInt())
        messageSize.value = coordinates.size
    }
}
