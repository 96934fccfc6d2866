/*
 * Mirrors the code input's focus into shared state: true while it is focused, false otherwise.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CodeInputFocusCallback(
    private val isCodeInputFocusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isCodeInputFocusedState.value = focusState.isFocused
    }
}
