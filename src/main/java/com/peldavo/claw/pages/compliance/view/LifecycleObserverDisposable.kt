/*
 * Removes a lifecycle observer when the DisposableEffect that returned this result is disposed, so
 * the observer gets no more events once the effect leaves composition.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
