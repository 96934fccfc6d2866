/*
 * Copies each focus value it receives, unchanged, into the shared isInputFocused state.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal class InputFocusHandler(
    private val isInputFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        isInputFocused.value = focused
    }
}
