/*
 * Closes the avatar source dialog, then starts the album launcher; its nullable Uri result goes to
 * the callback the launcher was registered with.
 */
package com.peldavo.claw.pages.adoptclaw.view

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AdoptClawPickAvatarFromAlbum(
    private val pickAvatarFromAlbumLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showAvatarSourceDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAvatarSourceDialog.value = false
        pickAvatarFromAlbumLauncher.launch("image/*")
    }
}
