/*
 * Closes the camera permission disclosure and clears the pending avatar capture Uri in one call.
 */
package com.peldavo.claw.pages.profilesettings.view

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class DismissCameraDisclosureAction(
    private val showCameraPermissionDisclosure: MutableState<Boolean>,
    private val pendingAvatarCaptureUri: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        showCameraPermissionDisclosure.value = false
        // Cleared along with the disclosure so no capture Uri outlives the dismissed prompt.
        pendingAvatarCaptureUri.value = null
    }
}
