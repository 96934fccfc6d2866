/*
 * A DisposableEffect result that shuts down the held Coil ImageLoader when Compose disposes the
 * effect.
 */
package com.peldavo.claw.common.update

import androidx.compose.runtime.DisposableEffectResult
import coil.ImageLoader

private class ImageLoaderDisposer(
    private val imageLoader: ImageLoader,
) : DisposableEffectResult {
    override fun dispose() {
        imageLoader.shutdown()
    }
}
