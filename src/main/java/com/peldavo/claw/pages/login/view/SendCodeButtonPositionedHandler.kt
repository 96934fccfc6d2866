/*
 * Passes the send-code button's layout coordinates to the scroll controller under the
 * SEND_CODE_BUTTON key each time it is positioned.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.ui.layout.LayoutCoordinates
import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class SendCodeButtonPositionedHandler(
    private val imeAwareScroll: ImeAwareScrollController,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        imeAwareScroll.onFieldPositioned(LoginFocusedField.SEND_CODE_BUTTON, coordinates)
    }
}
