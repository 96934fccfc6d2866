/*
 * Handler that hides the work progress popup by setting its visibility state to false.
 */
package com.peldavo.claw.pages.chat.view

internal class HideWorkProgressPopupAction(
    private val showWorkProgressPopup: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showWorkProgressPopup.value = false
    }
}
