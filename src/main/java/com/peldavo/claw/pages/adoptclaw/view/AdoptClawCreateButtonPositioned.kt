/*
 * Reports the create button's layout coordinates to ImeAwareScrollController under the
 * CREATE_BUTTON key, the same key AdoptClawFocusChanged uses when it reports focus.
 */
package com.peldavo.claw.pages.adoptclaw.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class AdoptClawCreateButtonPositioned(
    private val imeAwareScroll: ImeAwareScrollController,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imeAwareScroll.onFieldPositioned(AdoptClawFocusedField.CREATE_BUTTON, coordinates)
    }
}
