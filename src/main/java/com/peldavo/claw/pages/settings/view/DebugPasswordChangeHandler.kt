/*
 * Text-change callback that stores each new input in the shared password state and resets
 * hasError, so a previously shown error clears as soon as the text changes.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

internal class DebugPasswordChangeHandler(
    private val password: MutableState<String>,
    private val hasError: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
        hasError.value = false
    }
}
