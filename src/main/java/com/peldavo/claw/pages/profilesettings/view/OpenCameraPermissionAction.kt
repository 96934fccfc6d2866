/*
 * Hides the camera permission disclosure, then asks the system for the camera permission through
 * the supplied launcher.
 */
package com.peldavo.claw.pages.profilesettings.view

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenCameraPermissionAction(
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showCameraPermissionDisclosure: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the disclosure state is already false when the permission
        // request starts.
        showCameraPermissionDisclosure.value = false
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
