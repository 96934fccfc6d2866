/*
 * Creates a Compose state flag that starts false, and each call returns a new state.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val MessageListReadyForDisplayState = object : Function0<MutableState<Boolean>> {
        override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
    }
