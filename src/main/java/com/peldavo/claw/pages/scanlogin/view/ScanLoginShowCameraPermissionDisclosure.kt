/*
 * Each call creates a new Compose Boolean state, initially false, unshared between calls.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ScanLoginShowCameraPermissionDisclosure : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
