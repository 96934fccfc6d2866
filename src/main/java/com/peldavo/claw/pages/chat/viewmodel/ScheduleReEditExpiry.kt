/*
 * Clears re-edit state once expireAt passes, unless reEditExpireAt has changed since; an expireAt
 * in the past gives zero delay.
 */
package com.peldavo.claw.pages.chat.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun ChatViewModel.scheduleReEditExpiry(expireAt: Long) {
    scope.launch {
        val delayMs = (expireAt - System.currentTimeMillis()).coerceAtLeast(0L)
        delay(delayMs)
        if (reEditExpireAt == expireAt) {
            clearReEditState()
        }
    }
}
