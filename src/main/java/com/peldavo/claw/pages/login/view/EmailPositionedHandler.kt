/*
 * Passes the email field's layout coordinates to the scroll controller under the EMAIL key each
 * time the field is positioned.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class EmailPositionedHandler(
    private val imeAwareScroll: ImeAwareScrollController,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imeAwareScroll.onFieldPositioned(LoginFocusedField.EMAIL, coordinates)
    }
}
