/*
 * Forwards the login container's layout coordinates to the IME-aware scroll controller each time
 * the container is positioned.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class ContainerPositionedHandler(
    private val imeAwareScroll: ImeAwareScrollController,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imeAwareScroll.onContainerPositioned(coordinates)
    }
}
