/*
 * Reports the name field's layout coordinates to ImeAwareScrollController under the NAME key, the
 * same key AdoptClawFocusChanged uses for focus updates.
 */
package com.peldavo.claw.pages.adoptclaw.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class AdoptClawNameFieldPositioned(
    private val imeAwareScroll: ImeAwareScrollController,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imeAwareScroll.onFieldPositioned(AdoptClawFocusedField.NAME, coordinates)
    }
}
