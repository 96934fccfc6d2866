/*
 * Reports email field focus changes to the scroll controller.
 */
package com.peldavo.claw.pages.login.view

import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class EmailFocusChangedHandler(
    private val imeAwareScroll: ImeAwareScrollController,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        imeAwareScroll.onFieldFocusChanged(LoginFocusedField.EMAIL, focused)
        // The same focus value is reported for the send-code button, so the controller treats both
        // as focused together.
        imeAwareScroll.onFieldFocusChanged(LoginFocusedField.SEND_CODE_BUTTON, focused)
    }
}
