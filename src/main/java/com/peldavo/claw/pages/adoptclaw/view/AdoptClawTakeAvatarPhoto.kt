/*
 * Closes the avatar source dialog and hands the camera capture flow to launchTakeAvatarPhoto. It
 * passes along the view model, the crop-failure text, a context and the picture launcher. It also
 * passes the pending-URI and disclosure state holders that AdoptClawDismissCameraDisclosure and
 * AdoptClawRequestCameraPermission use.
 */
package com.peldavo.claw.pages.adoptclaw.view

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.adoptclaw.viewmodel.AdoptClawViewModel

/**
 * avatarCropFailedText is a String captured at construction, so later changes to the caller's
 * resources do not reach it.
 */
internal class AdoptClawTakeAvatarPhoto(
    private val showAvatarSourceDialog: MutableState<Boolean>,
    private val viewModel: AdoptClawViewModel,
    private val avatarCropFailedText: String,
    private val context: Context,
    private val takeAvatarPictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingAvatarCaptureUri: MutableState<Uri?>,
    private val showCameraPermissionDisclosure: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared before the helper runs, in the same order as
        // AdoptClawPickAvatarFromAlbum.
        showAvatarSourceDialog.value = false
        launchTakeAvatarPhoto(
            viewModel = viewModel,
            avatarCropFailedText = avatarCropFailedText,
            context = context,
            takeAvatarPictureLauncher = takeAvatarPictureLauncher,
            pendingAvatarCaptureUri = pendingAvatarCaptureUri,
            showCameraPermissionDisclosure = showCameraPermissionDisclosure,
        )
    }
}
