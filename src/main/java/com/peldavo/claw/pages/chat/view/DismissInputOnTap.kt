/*
 * Clears focus, hides the soft keyboard if there is a controller, and increments a shared counter
 * so observers can tell input was dismissed.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class DismissInputOnTap(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val dismissInputSignal: MutableState<Int>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        keyboardController?.hide()
        // The counter grows on every tap, so each dismissal yields a new value.
        dismissInputSignal.value += 1
    }
}
