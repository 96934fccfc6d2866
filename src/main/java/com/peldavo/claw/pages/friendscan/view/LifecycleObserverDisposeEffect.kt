/*
 * When the enclosing Compose effect is disposed, it removes the given observer from its owner's
 * lifecycle, so the observer stops getting lifecycle events.
 */
package com.peldavo.claw.pages.friendscan.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
