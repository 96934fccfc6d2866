/*
 * Flags the code input as placed whenever layout places it; the coordinates are ignored and the
 * flag is never reset here.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

internal class CodeInputPlacedCallback(
    private val isCodeInputPlacedState: MutableState<Boolean>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(layoutCoordinates: LayoutCoordinates) {
        isCodeInputPlacedState.value = true
    }
}
