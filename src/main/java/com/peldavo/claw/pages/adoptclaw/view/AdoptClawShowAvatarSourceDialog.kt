/*
 * Opens the avatar source dialog by setting the shared flag that the hide, album and camera
 * callbacks set back to false.
 */
package com.peldavo.claw.pages.adoptclaw.view

import androidx.compose.runtime.MutableState

internal class AdoptClawShowAvatarSourceDialog(
    private val showAvatarSourceDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = true
    }
}
