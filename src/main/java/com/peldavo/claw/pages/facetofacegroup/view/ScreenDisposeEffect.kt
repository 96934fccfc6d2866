/*
 * A Compose dispose handle that tells the view model the screen is gone when its effect leaves
 * composition.
 */
package com.peldavo.claw.pages.facetofacegroup.view

import androidx.compose.runtime.DisposableEffectResult

import com.peldavo.claw.pages.facetofacegroup.viewmodel.FaceToFaceGroupViewModel

internal class ScreenDisposeEffect(
    private val viewModel: FaceToFaceGroupViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onScreenDisposed()
    }
}
