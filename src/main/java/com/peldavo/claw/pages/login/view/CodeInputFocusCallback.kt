package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class CodeInputFocusCallback(
    private val isCodeInputFocusedState: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Mirrors every focus change, so the flag turns false again when focus leaves.
        setCodeInputFocused(isCodeInputFocusedState, focusState.isFocused)
    }
}
