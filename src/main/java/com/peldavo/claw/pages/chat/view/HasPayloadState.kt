/*
 * Creates a new observable Boolean state starting at false, with a separate instance for each
 * call.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HasPayloadState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
