/*
 * Callable object that clears the camera-capture state held in shared Compose states: it hides the
 * camera permission disclosure and drops any pending capture URI and message type, so the next
 * capture starts from an empty state.
 */
package com.peldavo.claw.pages.chat.view

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.MessageType

internal class CameraCaptureReset(
    showCameraPermissionDisclosure: MutableState<Boolean>,
    pendingCaptureUri: MutableState<Uri?>,
    pendingCaptureType: MutableState<MessageType?>,
) : Function0<Unit> {
    private val showCameraPermissionDisclosure: MutableState<Boolean> =
        showCameraPermissionDisclosure
    private val pendingCaptureUri: MutableState<Uri?> = pendingCaptureUri
    private val pendingCaptureType: MutableState<MessageType?> = pendingCaptureType

    /**
     * Invoking it more than once gives the same result as invoking it once.
     */
    override fun invoke() {
        showCameraPermissionDisclosure.value = false
        pendingCaptureUri.value = null
        pendingCaptureType.value = null
    }
}
