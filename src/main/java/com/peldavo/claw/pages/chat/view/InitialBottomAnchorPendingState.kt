/*
 * Creates a Compose state flag that starts true, and each call produces a new, independent state.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val InitialBottomAnchorPendingState = object : Function0<MutableState<Boolean>> {
        override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
    }
