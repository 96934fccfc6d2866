/*
 * Hides the camera-permission disclosure and clears the pending capture URI in one step; both
 * state holders are also passed to launchTakeAvatarPhoto by AdoptClawTakeAvatarPhoto.
 */
package com.peldavo.claw.pages.adoptclaw.view

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class AdoptClawDismissCameraDisclosure(
    private val showCameraPermissionDisclosure: MutableState<Boolean>,
    private val pendingAvatarCaptureUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        showCameraPermissionDisclosure.value = false
        pendingAvatarCaptureUri.value = null
    }
}
