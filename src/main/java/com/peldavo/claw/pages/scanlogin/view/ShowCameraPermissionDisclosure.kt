/*
 * Shows the camera permission disclosure by setting its shared state to true.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState

private class ShowCameraPermissionDisclosure(
    private val disclosureState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        disclosureState.value = true
    }
}
