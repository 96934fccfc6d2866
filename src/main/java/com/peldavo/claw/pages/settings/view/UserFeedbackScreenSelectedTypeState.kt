/*
 * Supplies a new Compose text state, starting empty, each time the object is invoked.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object UserFeedbackScreenSelectedTypeState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
