/*
 * Supplies a fresh Compose state holder for camera permission, set to false on each call.
 */
package com.peldavo.claw.pages.friendscan.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CameraPermissionInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
