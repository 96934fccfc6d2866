/*
 * Turns each tap in a pointer input region into an input dismissal by routing it through
 * DismissInputOnTap.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Suspends while detectTapGestures watches for taps; only onTap is set, so other gestures are not
 * handled here.
 */
internal suspend fun PointerInputScope.detectDismissInputTaps(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    dismissInputSignal: MutableState<Int>,
) = detectTapGestures(
    onTap =
        DismissInputOnTap(focusManager, keyboardController, dismissInputSignal),
)
