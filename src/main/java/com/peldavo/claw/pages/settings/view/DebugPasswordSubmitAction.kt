package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

internal class DebugPasswordSubmitAction(
    private val onAuthorized: () -> Unit,
    private val password: MutableState<String>,
    private val hasError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only a matching password opens the debug entry; otherwise the error state is shown.
        if (password.value == "admin123") {
            onAuthorized.invoke()
        } else {
            // A failed attempt sets the error flag and keeps the typed text; the change handler
            // resets the flag on the next edit.
            hasError.value = true
        }
    }
}
