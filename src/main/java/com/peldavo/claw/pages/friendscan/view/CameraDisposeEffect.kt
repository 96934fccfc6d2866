/*
 * Compose disposable-effect result that stops camera barcode analysis and releases the scanner
 * when the effect is disposed.
 */
package com.peldavo.claw.pages.friendscan.view

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner

internal class CameraDisposeEffect(
    private val scanner: BarcodeScanner,
    private val cameraController: MutableState<LifecycleCameraController?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The analyzer is detached and the shared controller state cleared before the scanner is
        // closed.
        cameraController.value?.clearImageAnalysisAnalyzer()
        cameraController.value = null
        scanner.close()
    }
}
