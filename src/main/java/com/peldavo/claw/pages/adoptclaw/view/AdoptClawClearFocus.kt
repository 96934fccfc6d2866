/*
 * Clears focus through the given FocusManager; force = true clears it even if the focused element
 * would otherwise keep it.
 */
package com.peldavo.claw.pages.adoptclaw.view

import androidx.compose.ui.focus.FocusManager

internal class AdoptClawClearFocus(
    private val focusManager: FocusManager,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus(force = true)
    }
}
