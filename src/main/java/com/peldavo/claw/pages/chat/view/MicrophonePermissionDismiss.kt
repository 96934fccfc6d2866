/*
 * Callable object that only hides the microphone permission disclosure and requests no permission,
 * so dismissing it leaves the permission state untouched.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState

internal class MicrophonePermissionDismiss(
    showMicrophonePermissionDisclosure: MutableState<Boolean>,
) : Function0<Unit> {
    private val showMicrophonePermissionDisclosure: MutableState<Boolean> =
        showMicrophonePermissionDisclosure

    override fun invoke() {
        showMicrophonePermissionDisclosure.value = false
    }
}
