/*
 * Creates a new Compose state holding false each time it is invoked.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ConsumedInitialQrTokenFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
