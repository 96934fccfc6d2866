/*
 * Hides the avatar source dialog by setting its shared Compose state to false; composables reading
 * that state recompose with the new value.
 */
package com.peldavo.claw.pages.adoptclaw.view

import androidx.compose.runtime.MutableState

internal class AdoptClawHideAvatarSourceDialog(
    private val showAvatarSourceDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = false
    }
}
