/*
 * Builds the camera preview for QR login scanning. Each call creates a PreviewView and a
 * LifecycleCameraController that runs only image analysis, binds the controller to the given
 * lifecycle owner, and stores it in cameraControllerState so ScanCameraDisposable can later clear
 * its analyzer. Frames are decoded with the ML Kit barcode scanner on the main executor. Several
 * flags decide whether a frame is decoded: scanLockedState and analyzingState, which are shared
 * with the screen, and the view model's submitting and pending-request checks. A non-blank decoded
 * payload goes to handleRawPayload.
 */
package com.peldavo.claw.pages.scanlogin.view

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.peldavo.claw.pages.scanlogin.viewmodel.ScanLoginViewModel
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

private class CameraPreviewFactory(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: ScanLoginViewModel,
    private val scanner: BarcodeScanner,
    private val scanLockedState: MutableState<Boolean>,
    private val analyzingState: MutableState<Boolean>,
    private val handleRawPayload: (String) -> Unit,
    private val cameraControllerState: MutableState<LifecycleCameraController?>,
) : (Context) -> PreviewView {
    /**
     * The opt-in is required because reading imageProxy.image is an experimental CameraX API.
     */
    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun invoke(context: Context): PreviewView {
        val previewView = PreviewView(context)
        val cameraController = LifecycleCameraController(context).apply {
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
            // With keep-only-latest, older frames are dropped rather than queued while the
            // analyzer is busy.
            imageAnalysisBackpressureStrategy = ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
            setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(context)) { imageProxy ->
                val mediaImage = imageProxy.image
                // Only one frame is analyzed at a time, and none while a login is locked or pending.
                if (
                    mediaImage != null &&
                    !scanLockedState.value &&
                    !analyzingState.value &&
                    !viewModel.isSubmitting &&
                    !viewModel.hasPendingScanRequest()
                ) {
                    // The flag is set before the asynchronous decode starts, so frames delivered
                    // in the meantime take the skip branch below.
                    analyzingState.value = true
                    scanner.process(
                        InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees),
                    )
                        .addOnSuccessListener { barcodes ->
                            val payload = barcodes.resolveBarcodePayload()
                            // A frame with no readable barcode, or only a blank value, is ignored
                            // and scanning simply continues.
                            if (!payload.isNullOrBlank()) {
                                handleRawPayload(payload)
                            }
                        }
                        .addOnCompleteListener {
                            // This runs on both success and failure, so the flag is always reset
                            // and the frame released. CameraX delivers no further frames until the
                            // proxy is closed.
                            analyzingState.value = false
                            imageProxy.close()
                        }
                } else {
                    // Skipped frames must also be closed, or analysis would stall.
                    imageProxy.close()
                }
            }
            bindToLifecycle(lifecycleOwner)
        }
        // Stored before returning so the disposer can reach this controller.
        cameraControllerState.value = cameraController
        previewView.controller = cameraController
        return previewView
    }
}
