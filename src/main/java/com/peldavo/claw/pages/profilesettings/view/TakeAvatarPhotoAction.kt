/*
 * Closes the avatar source dialog and hands the camera capture to launchTakeAvatarPhoto. That call
 * receives every constructor value except the dialog state: the error callback with its
 * crop-failure text, the context, the picture launcher, and the pending-Uri and disclosure states.
 */
package com.peldavo.claw.pages.profilesettings.view

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class TakeAvatarPhotoAction(
    private val showAvatarSourceDialog: MutableState<Boolean>,
    private val onError: (String) -> Unit,
    private val avatarCropFailedText: String,
    private val context: Context,
    private val takeAvatarPictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingAvatarCaptureUri: MutableState<Uri?>,
    private val showCameraPermissionDisclosure: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden first, so it is already closed whatever launchTakeAvatarPhoto then
        // does.
        showAvatarSourceDialog.value = false
        launchTakeAvatarPhoto(
            onError,
            avatarCropFailedText,
            context,
            takeAvatarPictureLauncher,
            pendingAvatarCaptureUri,
            showCameraPermissionDisclosure
        )
    }
}
