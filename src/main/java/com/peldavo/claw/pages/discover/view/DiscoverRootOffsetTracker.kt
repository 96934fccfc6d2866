/*
 * A layout callback that stores the root's top-left corner in window coordinates in shared state,
 * which the tap-outside watcher adds to local pointer positions.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class DiscoverRootOffsetTracker(
    private val discoverRootWindowOffset: MutableState<Offset>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Only the corner is kept; the size of the bounds is dropped.
        discoverRootWindowOffset.value = coordinates.boundsInWindow().topLeft
    }
}
