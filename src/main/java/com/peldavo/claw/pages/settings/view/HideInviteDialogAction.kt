/*
 * Callback that hides the invite dialog by clearing its shared state flag.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

class HideInviteDialogAction(
    private val showInviteDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInviteDialog.value = false
    }
}
