/*
 * Each call returns a new Compose Long state starting at 0L, never shared.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ScanLoginLastAttemptedAt : () -> MutableState<Long> {
    override fun invoke(): MutableState<Long> = mutableStateOf(0L)
}
