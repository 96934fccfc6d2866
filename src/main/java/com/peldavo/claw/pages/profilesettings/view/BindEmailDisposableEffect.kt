/*
 * DisposableEffect result that keeps a lifecycle owner and its observer together, so the observer
 * can be detached when the effect leaves composition.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 绑定邮箱：释放时注销生命周期观察者。 */
internal class BindEmailDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer would stay registered on the lifecycle after the
        // effect is disposed.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
