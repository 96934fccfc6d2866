/*
 * Writes a laid-out element's window position and size into two caller-owned Compose states each
 * time it receives layout coordinates.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal class MessageWindowLayoutTracker2(
    private val messageWindowOffset: MutableState<IntOffset>,
    private val messageSize: MutableState<IntSize>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val position = coordinates.localToWindow(Offset.Zero)
        // toInt truncates toward zero, so a y of 40.9 becomes 40 and a y of -3.5 becomes -3.
        messageWindowOffset.value = IntOffset(position.x.toInt(), position.y.toInt())
        messageSize.value = coordinates.size
    }
}
