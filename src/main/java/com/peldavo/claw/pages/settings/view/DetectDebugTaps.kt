/*
 * Suspends in detectTapGestures and forwards each tap to onEmptyAreaTapped, passing along the
 * caller-owned timestamp, counter and dialog-visibility states so they persist across taps and
 * recompositions.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDebugTaps(
    lastDebugTapAt: MutableState<Long>,
    debugTapCount: MutableState<Int>,
    showDebugPasswordDialog: MutableState<Boolean>,
) {
    detectTapGestures(
        onTap = { onEmptyAreaTapped(lastDebugTapAt = lastDebugTapAt, debugTapCount = debugTapCount, showDebugPasswordDialog = showDebugPasswordDialog) }
    )
}
