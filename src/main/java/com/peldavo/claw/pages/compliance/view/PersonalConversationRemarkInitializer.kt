/*
 * Every call returns a separate Compose MutableState<String> that starts as an empty string.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PersonalConversationRemarkInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
