/*
 * A disposal result that shuts down the given Coil image loader once its effect is disposed.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

internal class ImageLoaderDisposer(
    private val imageLoader: ImageLoader,
) : DisposableEffectResult {
    override fun dispose() {
        imageLoader.shutdown()
    }
}
