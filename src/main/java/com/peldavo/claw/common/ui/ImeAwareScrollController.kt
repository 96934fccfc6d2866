/*
 * Records the window-space bounds of one scroll container and of each keyed field, plus which
 * field holds focus. From these it scrolls the ScrollState down just far enough that the focused
 * field clears the keyboard. Layout and focus callbacks must feed it first, and each real change
 * bumps the counter that restarts the binding's effect.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import kotlin.math.roundToInt

/**
 * 本定位方案 focused field 的详细设计与交互细节：
 * - 键盘弹起时，焦点字段底边必须对齐到“键盘上沿 - gap”。
 */
class ImeAwareScrollController(
    private val scrollState: ScrollState,
) {
    /**
     * Rect.Zero means "not positioned yet", and alignment is skipped until a real bounds arrives.
     */
    private var containerBounds by mutableStateOf(Rect.Zero)
    private val fieldBounds = mutableStateMapOf<Any, Rect>()
    private var focusedFieldKey by mutableStateOf<Any?>(null)
    /**
     * Used only as an effect key, so any new measurement forces a fresh alignment.
     */
    private var version by mutableIntStateOf(0)

    internal fun getFocusedKeyForEffect(): Any? = focusedFieldKey

    internal fun getVersionForEffect(): Int = version

    fun onContainerPositioned(coordinates: LayoutCoordinates) {
        containerBounds = coordinates.boundsInWindow()
        version++
    }

    fun onFieldPositioned(
        key: Any,
        coordinates: LayoutCoordinates,
    ) {
        fieldBounds[key] = coordinates.boundsInWindow()
        version++
    }

    fun onFieldFocusChanged(
        key: Any,
        focused: Boolean,
    ) {
        // Example: A gains focus, then B gains it, then A's late blur arrives; B stays focused
        // because A is no longer the current key.
        val next =
            when {
                focused -> key
                focusedFieldKey == key -> null
                else -> focusedFieldKey
            }
        if (next != focusedFieldKey) {
            focusedFieldKey = next
            version++
        }
    }

    internal suspend fun alignFocusedField(
        imeBottomPx: Float,
        gapPx: Float,
    ) {
        val targetKey = focusedFieldKey ?: return
        val targetBounds = fieldBounds[targetKey] ?: return
        if (containerBounds == Rect.Zero) return

        // Example: container bottom 2000, inset 800 and gap 30 give a line at 1170. A field bottom
        // of 1300 makes delta 130, so an offset of 400 becomes 530, clamped to maxValue.
        val targetBottomLine = containerBounds.bottom - imeBottomPx - gapPx
        val delta = targetBounds.bottom - targetBottomLine
        // Fields already above the line never cause an upward scroll.
        if (delta <= 0f) return

        val nextOffset = (scrollState.value + delta).roundToInt().coerceIn(0, scrollState.maxValue)
        // Clamping can leave the offset unchanged, for example when already at maxValue, so no
        // scroll is issued then.
        if (nextOffset != scrollState.value) {
            scrollState.scrollTo(nextOffset)
        }
    }
}
