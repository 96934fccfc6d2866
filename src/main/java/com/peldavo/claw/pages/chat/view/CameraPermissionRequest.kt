/*
 * Callable object that hides the camera permission disclosure and then asks for the CAMERA runtime
 * permission through the launcher the caller supplies, whose Boolean result reports the grant.
 */
package com.peldavo.claw.pages.chat.view

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class CameraPermissionRequest(
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showCameraPermissionDisclosure: MutableState<Boolean>,
) : Function0<Unit> {
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean> =
        cameraPermissionLauncher
    private val showCameraPermissionDisclosure: MutableState<Boolean> =
        showCameraPermissionDisclosure

    override fun invoke() {
        // The flag is set to false first, so it is already false when the system permission dialog
        // opens.
        showCameraPermissionDisclosure.value = false
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
