/*
 * Closes the avatar source dialog, then opens the content picker for images. The chosen Uri, or
 * null, arrives through the launcher's result callback.
 */
package com.peldavo.claw.pages.profilesettings.view

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickAvatarFromAlbumAction(
    private val pickAvatarFromAlbumLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showAvatarSourceDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = false
        pickAvatarFromAlbumLauncher.launch("image/*")
    }
}
