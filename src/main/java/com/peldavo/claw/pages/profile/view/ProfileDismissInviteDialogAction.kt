/*
 * Closes the invite dialog by clearing the shared Compose flag that ProfileOpenInviteDialogAction
 * sets to true.
 */
package com.peldavo.claw.pages.profile.view

import androidx.compose.runtime.MutableState

internal class ProfileDismissInviteDialogAction(private val showInviteDialog: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showInviteDialog.value = false
    }
}
