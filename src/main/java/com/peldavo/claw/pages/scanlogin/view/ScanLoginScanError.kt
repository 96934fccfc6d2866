/*
 * Each call creates a new Compose String state, never shared between calls.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ScanLoginScanError : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
