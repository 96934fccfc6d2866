/*
 * Closes the camera permission disclosure, then launches the system camera permission request. The
 * granted flag is delivered to the launcher's callback.
 */
package com.peldavo.claw.pages.scanlogin.view

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private class RequestCameraPermission(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val disclosureState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        disclosureState.value = false
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}
