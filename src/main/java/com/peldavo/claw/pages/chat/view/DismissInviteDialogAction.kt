/*
 * Handler that hides the invite dialog; its body matches CloseInviteAction.
 */
package com.peldavo.claw.pages.chat.view

internal class DismissInviteDialogAction(
    private val showInviteDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showInviteDialog.value = false
    }
}
