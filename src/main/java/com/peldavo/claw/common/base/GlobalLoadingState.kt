/*
 * Reference-counts overlapping loading requests into one observable flag that reads true while any
 * show() is still unmatched by a hide().
 */
package com.peldavo.claw.common.base

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GlobalLoadingState {
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private var loadingCount = 0
    private val lock = Any()

    fun show() {
        synchronized(lock) {
            loadingCount++
            _isLoading.value = loadingCount > 0
        }
    }

    fun hide() {
        synchronized(lock) {
            // Clamped at zero, so extra hide() calls are ignored; show, show, hide leaves the
            // count at 1 and the flag true.
            if (loadingCount > 0) loadingCount--
            _isLoading.value = loadingCount > 0
        }
    }
}
