/*
 * Shows the avatar source dialog by setting its visibility state to true when invoked.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState

internal class ShowAvatarSourceDialogAction(
    private val showAvatarSourceDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = true
    }
}
