/*
 * Stores the context menu popup's measured layout size in shared state, replacing the earlier size
 * on every call.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

internal class MeasureContextMenuSizeAction(
    private val contextMenuPopupSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        contextMenuPopupSize.value = coordinates.size
    }
}
