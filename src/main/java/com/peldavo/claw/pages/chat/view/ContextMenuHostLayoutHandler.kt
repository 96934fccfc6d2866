/*
 * Stores the host's top-left position in window coordinates and its pixel size in shared state on
 * each layout callback.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal class ContextMenuHostLayoutHandler(
    private val contextMenuHostWindowOffset: MutableState<IntOffset>,
    private val contextMenuHostSize: MutableState<IntSize>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val position = coordinates.localToWindow(Offset.Zero)
        // Converting to Int truncates toward zero, so a position of (12.7, 40.2) is stored as (12,
        // 40).
        contextMenuHostWindowOffset.value = IntOffset(position.x.toInt(), position.y.toInt())
        contextMenuHostSize.value = coordinates.size
    }
}
