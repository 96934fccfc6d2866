/*
 * Each call returns a new Compose String state; calls never share a holder.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ScanLoginLastAttemptedToken : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
