/*
 * Camera choice: hides the source dialog, then runs the capture flow in launchTakeAvatarPhoto.
 */
package com.peldavo.claw.pages.profilesetup.view

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.profilesetup.viewmodel.ProfileSetupViewModel

// 关闭来源弹窗后走拍照获取头像的流程。
internal class TakeAvatarPhotoAction(
    private val showAvatarSourceDialog: MutableState<Boolean>,
    private val viewModel: ProfileSetupViewModel,
    private val avatarCropFailedText: String,
    private val context: Context,
    private val takeAvatarPictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingAvatarCaptureUri: MutableState<Uri?>,
    private val showCameraPermissionDisclosure: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog closes before the capture flow starts, as in the album action.
        showAvatarSourceDialog.value = false
        // Passes everything except the dialog flag: view model, crop-failure text, context, camera
        // launcher, pending capture URI state and permission disclosure flag.
        launchTakeAvatarPhoto(
            viewModel,
            avatarCropFailedText,
            context,
            takeAvatarPictureLauncher,
            pendingAvatarCaptureUri,
            showCameraPermissionDisclosure
        )
    }
}
