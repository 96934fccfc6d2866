/*
 * Broadcasts session-expired events app-wide through a shared flow and collapses bursts into one
 * event. notifySessionExpired checks and stamps the last emission time under a lock, then emits
 * outside it.
 */
package com.peldavo.claw.features.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 登录态过期等全局事件。
 */
object AuthSessionEvents {
    /**
     * With one extra buffer slot, tryEmit can succeed without suspending; with no subscribers the
     * event is dropped, since there is no replay.
     */
    private val _sessionExpired = MutableSharedFlow<SessionExpiredReason>(extraBufferCapacity = 1)
    val sessionExpired: SharedFlow<SessionExpiredReason> = _sessionExpired.asSharedFlow()

    /** 防抖：间隔内的重复通知被忽略 */
    private var lastEmitAt: Long = 0L
    private const val EMIT_DEBOUNCE_MS = 1500L
    private val emitLock = Any()

    fun notifySessionExpired(
        reason: SessionExpiredReason = SessionExpiredReason.UNKNOWN,
    ) {
        val now = System.currentTimeMillis()
        val shouldEmit = synchronized(emitLock) {
            // For example, calls at 0 and 1200 ms emit once, and a call at 1600 ms emits again.
            if (now - lastEmitAt < EMIT_DEBOUNCE_MS) {
                false
            } else {
                lastEmitAt = now
                true
            }
        }
        if (!shouldEmit) {
            return
        }
        _sessionExpired.tryEmit(reason)
    }
}
