package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState

/**
 * This action only ever sets the dialog flag to true. It never closes the dialog.
 */
internal class ShowAvatarSourceDialogAction(
    private val avatarUpdatingState: MutableState<Boolean>,
    private val showAvatarSourceDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The source picker is only offered while no avatar upload is running.
        if (!avatarUpdatingState.value) {
            showAvatarSourceDialogState.value = true
        }
    }
}
