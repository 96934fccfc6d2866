/*
 * Disposable effect result that shuts down the animated image loader when the effect is disposed.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

internal class ImageLoaderDisposable(
    private val animatedImageLoader: ImageLoader
) : DisposableEffectResult {
    override fun dispose() {
        animatedImageLoader.shutdown()
    }
}
