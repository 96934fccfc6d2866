/*
 * Converts each gesture's first touch from local to window coordinates using the offset recorded
 * by DiscoverRootOffsetTracker, then compares it with the input's window bounds.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 列表页在 `Final` 阶段观察点击：若点击点不在 SmartParty 输入区域内，则收起键盘。
 * 这样既能处理外部空白点击，也避免影响输入框内部原有交互。
 */
internal suspend fun PointerInputScope.watchTapsOutside(
    hideDiscoverKeyboard: () -> Unit,
    discoverRootWindowOffset: MutableState<Offset>,
    smartPartyInputBounds: MutableState<Rect?>
) {
    // The next gesture is awaited only after every pointer lifts, so one gesture hides the
    // keyboard at most once.
    awaitEachGesture {
        // With requireUnconsumed = false, touches already consumed by children such as list items
        // still count.
        val firstDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
        val rootWindowOffset = discoverRootWindowOffset.value
        // Example: a root at (0, 80) and a touch at (10, 20) give (10, 100) in window space.
        val pointerInWindow = rootWindowOffset + firstDown.position
        val insideInputBounds = smartPartyInputBounds.value
            ?.contains(pointerInWindow) == true
        if (!insideInputBounds) {
            hideDiscoverKeyboard()
        }
    }
}
