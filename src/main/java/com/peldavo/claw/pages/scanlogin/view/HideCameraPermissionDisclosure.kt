/*
 * Hides the camera permission disclosure by setting its shared state to false.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState

private class HideCameraPermissionDisclosure(
    private val disclosureState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        disclosureState.value = false
    }
}
