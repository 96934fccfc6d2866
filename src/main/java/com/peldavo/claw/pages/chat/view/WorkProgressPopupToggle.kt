/*
 * Flips the shared showWorkProgressPopup flag on each call, so two calls restore its value.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal class WorkProgressPopupToggle(
    private val showWorkProgressPopup: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWorkProgressPopup.value = !showWorkProgressPopup.value
    }
}
