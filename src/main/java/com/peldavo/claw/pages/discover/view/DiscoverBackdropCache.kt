/*
 * Holds a blurred snapshot of a view as Compose state, so UI that reads bitmap updates when it
 * changes. captureIfStale skips work while a bitmap exists for the same signature. capture always
 * recaptures and leaves no signature, so the next captureIfStale call captures again.
 */
package com.peldavo.claw.pages.discover.view

import android.graphics.Bitmap
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object DiscoverBackdropCache {
    var bitmap: Bitmap? by mutableStateOf(null)
        private set

    /**
     * Prevents overlapping captures; a call made while one is running returns at once.
     */
    private var capturing = false
    private var signature: String? = null

    suspend fun capture(sourceView: View?) {
        captureInternal(sourceView = sourceView, signature = null)
    }

    suspend fun captureIfStale(sourceView: View?, signature: String?) {
        if (bitmap != null && this.signature == signature) {
            return
        }
        captureInternal(sourceView = sourceView, signature = signature)
    }

    private suspend fun captureInternal(sourceView: View?, signature: String?) {
        if (capturing) {
            return
        }
        capturing = true
        try {
            val captured = captureScaledBitmapWithRetry(sourceView = sourceView)
            bitmap = if (captured != null) {
                withContext(Dispatchers.Default) {
                    captured.applyRepeatedBoxBlur(radius = 18, passes = 3)
                }
            } else {
                null
            }
            // The signature is kept only with a bitmap, so after a failed capture the next
            // captureIfStale tries again.
            this.signature = if (bitmap != null) signature else null
        } finally {
            capturing = false
        }
    }

    fun clear() {
        bitmap = null
        signature = null
    }
}
