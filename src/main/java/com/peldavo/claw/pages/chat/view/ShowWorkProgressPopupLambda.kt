/*
 * Opens the work-progress popup by setting its shared visibility flag to true, never back to
 * false.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal class ShowWorkProgressPopupLambda(
    private val showWorkProgressPopupState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showWorkProgressPopupState.value = true
    }
}
