/*
 * Sends a single focus flag to ImeAwareScrollController for both keys declared in
 * AdoptClawFocusedField.
 */
package com.peldavo.claw.pages.adoptclaw.view

import com.peldavo.claw.common.ui.ImeAwareScrollController

internal class AdoptClawFocusChanged(
    private val imeAwareScroll: ImeAwareScrollController,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        // Both keys get the same value, so one focus change marks NAME and CREATE_BUTTON focused
        // or unfocused together.
        imeAwareScroll.onFieldFocusChanged(AdoptClawFocusedField.NAME, focused)
        imeAwareScroll.onFieldFocusChanged(AdoptClawFocusedField.CREATE_BUTTON, focused)
    }
}
