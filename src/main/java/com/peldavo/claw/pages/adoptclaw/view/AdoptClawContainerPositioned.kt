/*
 * Passes the container's layout coordinates to ImeAwareScrollController.onContainerPositioned; the
 * NAME and CREATE_BUTTON positioned callbacks report to the same controller instance.
 */
package com.peldavo.claw.pages.adoptclaw.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class AdoptClawContainerPositioned(
    private val imeAwareScroll: ImeAwareScrollController,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imeAwareScroll.onContainerPositioned(coordinates)
    }
}
