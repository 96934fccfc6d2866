/*
 * Compose calls dispose when the owning DisposableEffect leaves composition or its keys change.
 */
package com.peldavo.claw.pages.discover.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

/**
 * 释放时清空输入框位置。
 */
internal class InputPillDisposeEffect(
    private val onInputBoundsChange: (Rect?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // Null tells the listener that no input bounds apply any more.
        onInputBoundsChange(null)
    }
}
