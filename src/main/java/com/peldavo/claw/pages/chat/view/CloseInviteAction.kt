/*
 * Handler that hides the invite dialog by setting its visibility state to false.
 */
package com.peldavo.claw.pages.chat.view

internal class CloseInviteAction(
    private val showInviteDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showInviteDialog.value = false
    }
}
