/*
 * Disposable effect result whose dispose unregisters the given event observer from the owner's
 * lifecycle, so it stops receiving lifecycle events.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ChatInputBarLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
