/*
 * Supplies a fresh Compose state holder for the scan error message, starting as an empty string.
 */
package com.peldavo.claw.pages.friendscan.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ScanErrorInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
