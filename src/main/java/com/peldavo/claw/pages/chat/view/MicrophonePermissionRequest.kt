/*
 * Callable object that hides the microphone permission disclosure and then launches the caller's
 * launcher for the RECORD_AUDIO runtime permission, whose Boolean result reports whether access
 * was granted.
 */
package com.peldavo.claw.pages.chat.view

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class MicrophonePermissionRequest(
    recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showMicrophonePermissionDisclosure: MutableState<Boolean>,
) : Function0<Unit> {
    private val recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean> =
        recordAudioPermissionLauncher
    private val showMicrophonePermissionDisclosure: MutableState<Boolean> =
        showMicrophonePermissionDisclosure

    override fun invoke() {
        showMicrophonePermissionDisclosure.value = false
        recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
