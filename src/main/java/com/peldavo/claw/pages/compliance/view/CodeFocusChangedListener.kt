/*
 * Copies each focus change's isFocused flag into a shared MutableState, so any UI that reads it
 * recomposes when focus changes.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class CodeFocusChangedListener(
    private val isFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(newFocusState: FocusState) {
        isFocused.value = newFocusState.isFocused
    }
}
