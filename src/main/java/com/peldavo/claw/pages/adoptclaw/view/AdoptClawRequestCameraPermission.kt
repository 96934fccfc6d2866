/*
 * Hides the camera-permission disclosure and requests the CAMERA permission; the Boolean result
 * arrives in the launcher's registered callback.
 */
package com.peldavo.claw.pages.adoptclaw.view

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class AdoptClawRequestCameraPermission(
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showCameraPermissionDisclosure: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Unlike AdoptClawDismissCameraDisclosure, this leaves pendingAvatarCaptureUri as it is,
        // so the pending URI outlasts the permission request.
        showCameraPermissionDisclosure.value = false
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
