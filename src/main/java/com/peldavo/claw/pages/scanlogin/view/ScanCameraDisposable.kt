/*
 * Tears down scanning when the effect leaves composition. It detaches the analyzer from the shared
 * camera controller, clears that state, closes the barcode scanner and silently cancels any login
 * request still pending.
 */
package com.peldavo.claw.pages.scanlogin.view

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.scanlogin.viewmodel.ScanLoginViewModel
import com.google.mlkit.vision.barcode.BarcodeScanner

internal class ScanCameraDisposable(
    private val scanner: BarcodeScanner,
    private val viewModel: ScanLoginViewModel,
    private val cameraControllerState: MutableState<LifecycleCameraController?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The value is null if the preview factory never ran, in which case there is no analyzer
        // to clear.
        cameraControllerState.value?.clearImageAnalysisAnalyzer()
        cameraControllerState.value = null
        scanner.close()
        if (viewModel.hasPendingScanRequest()) {
            viewModel.cancelPendingLoginSilently()
        }
    }
}
