/*
 * Records the bottom edge of a laid-out element, measured in root coordinates, into an integer
 * state through setExpandedGuidePopupBottomPx.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import kotlin.math.roundToInt

internal class ExpandedGuidePopupBottomPxAction(
    private val state: MutableIntState
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val bounds = coordinates.boundsInRoot()
        // The value is rounded to the nearest pixel and floored at zero, so a bottom of -3.4
        // stores 0 and 120.6 stores 121.
        setExpandedGuidePopupBottomPx(state, bounds.bottom.roundToInt().coerceAtLeast(0))
    }
}
