/*
 * Handler that hides the rename dialog by setting its visibility state to false.
 */
package com.peldavo.claw.pages.chat.view

internal class CloseRenameDialogAction(
    private val showRenameDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = false
    }
}
