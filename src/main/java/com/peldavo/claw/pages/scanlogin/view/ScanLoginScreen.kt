/*
 * Runs a QR scan-login page: a CameraX preview feeds frames to an ML Kit QR scanner, and an image
 * picked from the gallery can be decoded the same way. Both paths, plus an optional token passed
 * in, end in startScanWithToken, which hands the token to the view model. The flags scanLocked and
 * isAnalyzing, and the last attempted token and its time, are shared by the camera analyzer, the
 * picker coroutine and the effects, so that only one scan runs at a time. While the view model
 * reports a pending request, a confirm dialog decides the outcome; a failed call or a lifecycle
 * resume unlocks scanning again.
 */
package com.peldavo.claw.pages.scanlogin.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.storage.QrCodePayloadCodec
import com.peldavo.claw.common.ui.UniClawNoticeDialog
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.scanlogin.viewmodel.ScanLoginViewModel
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Window in which a repeat of the same token is dropped. Example: token "a" accepted at 1000 ms
 * and seen again at 8000 ms gives 7000 < 10000, so it is ignored; at 12000 ms the gap is 11000, so
 * it is started again.
 */
private const val DUPLICATE_TOKEN_COOLDOWN_MS = 10_000L

/**
 * A non-blank initialQrToken is started once the session exists, without any camera scan; the
 * default empty string starts nothing.
 */
@Composable
fun ScanLoginScreen(
    viewModel: ScanLoginViewModel = viewModel(),
    initialQrToken: String = ""
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // Saved across recreation, so an error message stays visible after rotation; it is cleared on
    // ON_RESUME, except the permission-denied message, and whenever a new token is accepted.
    val scanErrorState = rememberSaveable { mutableStateOf("") }
    var scanError by scanErrorState
    // Checked once, when the screen is first composed; after that only the permission launcher's
    // result changes it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // True while one frame is inside scanner.process, so at most one frame is decoded at a time;
    // it is reset in the completion listener whether decoding succeeded or failed.
    var isAnalyzing by remember { mutableStateOf(false) }
    // Set before the view model is called, so frames that arrive before the next recomposition are
    // already dropped. It is cleared by startScan's onError, by a failed confirm or cancel, or on
    // resume when no request is pending.
    val scanLockedState = remember { mutableStateOf(false) }
    var scanLocked by scanLockedState
    // Kept only so the permission effect can detach the analyzer and drop the controller when
    // camera access is lost.
    val cameraControllerState = remember { mutableStateOf<LifecycleCameraController?>(null) }
    var cameraController by cameraControllerState
    // Token and time live in saveable state, so the cooldown still applies after recreation;
    // elapsedRealtime counts from boot, so stored times stay comparable.
    var lastAttemptedToken by rememberSaveable { mutableStateOf("") }
    var lastAttemptedAt by rememberSaveable { mutableStateOf(0L) }
    // Keyed by initialQrToken, so a different incoming token resets this to false and is started
    // once, while the same token is not started again after recreation.
    var consumedInitialQrToken by rememberSaveable(initialQrToken) { mutableStateOf(false) }
    var showCameraPermissionDisclosure by rememberSaveable { mutableStateOf(false) }
    val invalidText = stringResource(R.string.pages_scanlogin_invalid_qr)
    val scanFailedText = stringResource(R.string.pages_scanlogin_scan_failed)
    val permissionDeniedText = stringResource(R.string.pages_scanlogin_permission_denied)
    val confirmSuccessText = stringResource(R.string.pages_scanlogin_confirm_success)
    // Read during composition; the session effect below reacts only when a recomposition observes
    // a changed value.
    val hasSession = AuthState.hasSession()
    val hasPendingScanRequest = viewModel.hasPendingScanRequest()
    // Covers the gap after startScan is called but before the view model has a pending request:
    // the screen is locked and submitting, so a spinner dialog is shown until the confirm dialog
    // can take over.
    val showPreparingDialog = scanLocked && viewModel.isSubmitting && !hasPendingScanRequest
    // Shared by every camera frame and closed when the screen leaves composition; gallery picks
    // build their own scanner instead.
    val scanner = remember { createQrScanner() }
    // Single entry point for every token source. Its guards run in order: busy state, blank input,
    // duplicate within the cooldown. Only after all three pass are the error cleared, the lock
    // taken and the attempt recorded.
    fun startScanWithToken(tokenInput: String) {
        // Asks the view model live rather than using the composition-time snapshot, because this
        // runs from camera and coroutine callbacks between recompositions.
        if (scanLocked || viewModel.isSubmitting || viewModel.hasPendingScanRequest()) return
        val token = tokenInput.trim()
        // A blank token, including a null from the payload parser turned into "", shows the
        // invalid-QR message instead of calling the view model.
        if (token.isBlank()) {
            scanError = invalidText
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Ignore the same token scanned again within the cooldown window
        if (token == lastAttemptedToken && now - lastAttemptedAt < DUPLICATE_TOKEN_COOLDOWN_MS) {
            // A rejected duplicate does not refresh lastAttemptedAt, so the window is measured
            // from the first accepted attempt.
            return
        }
        scanError = ""
        scanLocked = true
        lastAttemptedToken = token
        lastAttemptedAt = now
        // On success the lock stays held; it is released only through the confirm dialog's
        // actions or the resume observer. onFailure unlocks at once so the camera can retry, and
        // shows the failure text when the view model asks for feedback and no error is set yet.
        viewModel.startScan(
            qrToken = token,
            onFailure = ScanLoginStartScanCallback(scanFailedText, scanLockedState, scanErrorState)
        )
    }
    // Turns raw QR text into a login token with the shared codec; a payload the codec returns null
    // for goes on as an empty string and so ends as the invalid-QR message.
    fun handleRawPayload(rawPayload: String) {
        val token = QrCodePayloadCodec.parseQrLoginToken(rawPayload)
        startScanWithToken(token.orEmpty())
    }
    // The result updates the state that switches between the camera preview and the permission
    // hint; a denial also shows the denied message, which a later grant clears.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
        scanError = if (granted) "" else permissionDeniedText
    }
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        coroutineScope.launch {
            // An unreadable file, a failed decode and an image with no QR value all show the
            // invalid-QR message.
            scanPickedImage(context, uri, invalidText, ::handleRawPayload, scanErrorState)
        }
    }

    // Runs only when the screen leaves composition: it detaches the analyzer, closes the shared
    // camera scanner, drops the controller reference and cancels a login still pending.
    DisposableEffect(Unit) {
        ScanCameraDisposable(scanner, viewModel, cameraControllerState)
    }
    // Re-registered whenever the lifecycle owner changes, and removed on dispose so the old owner
    // holds no observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Coming back to the screen, for example from the picker or the permission prompt,
                // unlocks scanning unless the view model still waits for the user to confirm.
                if (!viewModel.hasPendingScanRequest()) {
                    scanLocked = false
                }
                if (scanError != permissionDeniedText) {
                    scanError = ""
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // When permission is false the analyzer is detached and the controller dropped; on the first
    // composition without permission the controller is already null, so this does nothing.
    LaunchedEffect(hasCameraPermission) {
        if (!hasCameraPermission) {
            cameraController?.clearImageAnalysisAnalyzer()
            cameraController = null
        }
    }
    // Without a session the screen routes to the login page; the initial-token effect below also
    // waits for a session.
    LaunchedEffect(hasSession) {
        if (!hasSession) {
            RouterManager.navigate(route = "pages/login")
        }
    }
    // Re-runs when the token, the session or the consumed flag changes. The flag is set before the
    // scan starts, so a later re-run for the same token returns early.
    LaunchedEffect(initialQrToken, hasSession, consumedInitialQrToken) {
        if (!hasSession) return@LaunchedEffect
        val token = initialQrToken.trim()
        if (token.isBlank() || consumedInitialQrToken) return@LaunchedEffect
        consumedInitialQrToken = true
        startScanWithToken(token)
    }
    // Used by both the system back gesture and the floating button; a pending request is cancelled
    // before leaving.
    fun handleBack() {
        if (viewModel.hasPendingScanRequest()) {
            viewModel.cancelPendingLoginSilently()
        }
        RouterManager.back()
    }
    BackHandler(onBack = ::handleBack)

    PageWrapper(viewModel = viewModel) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            if (hasCameraPermission) {
                // factory runs once per time this view enters composition, and update is empty, so
                // the controller is not rebuilt on recomposition. The controller is bound to the
                // lifecycle owner, so the camera follows the screen's start and stop.
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    factory = { viewContext ->
                        val previewView = PreviewView(viewContext)
                        val controller = LifecycleCameraController(viewContext)
                        controller.setImageAnalysisAnalyzer(
                            ContextCompat.getMainExecutor(viewContext)
                        ) { imageProxy ->
                            // Skip frames while a scan is in flight or a frame is still being decoded
                            if (scanLocked || isAnalyzing || viewModel.isSubmitting) {
                                // Every frame must be closed, or CameraX stops delivering new
                                // frames to the analyzer.
                                imageProxy.close()
                                return@setImageAnalysisAnalyzer
                            }
                            // The analyzer runs on the main executor, so this flag and scanLocked
                            // are read and written on the main thread together with the Compose
                            // state.
                            isAnalyzing = true
                            // The bitmap is passed with its rotation so ML Kit decodes it upright
                            // whatever the device orientation.
                            val inputImage = InputImage.fromBitmap(
                                imageProxy.toBitmap(),
                                imageProxy.imageInfo.rotationDegrees
                            )
                            scanner.process(inputImage)
                                .addOnSuccessListener { barcodes ->
                                    resolveBarcodePayload(barcodes)?.let { handleRawPayload(it) }
                                }
                                .addOnCompleteListener {
                                    // The completion listener runs after success or failure, so
                                    // the flag is cleared and the frame closed on both paths.
                                    isAnalyzing = false
                                    imageProxy.close()
                                }
                        }
                        controller.bindToLifecycle(lifecycleOwner)
                        previewView.controller = controller
                        cameraController = controller
                        previewView
                    },
                    update = {}
                )
            } else {
                ScanPermissionHint(
                    hint = stringResource(R.string.pages_scanlogin_permission_hint),
                    action = stringResource(R.string.pages_scanlogin_permission_action),
                    onAction = { showCameraPermissionDisclosure = true }
                )
            }
            // Drawn after the preview in the same Box so it stays on top of the camera view.
            ScanLoginFloatingBackButton(
                onBack = ::handleBack,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 16.dp, top = 12.dp)
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Only a non-blank message takes space, so the button row does not move when there
                // is no error.
                if (scanError.isNotBlank()) {
                    Text(
                        modifier = Modifier.padding(bottom = 12.dp),
                        text = scanError,
                        color = Color(0xFFFFA088),
                        style = TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageHorizontalPadding)
                        .padding(bottom = 20.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ScanLoginMyQrButton(
                        onClick = OpenQrProfile
                    )
                    ScanLoginAlbumButton(
                        onClick = { pickImageLauncher.launch("image/*") },
                        contentDescription = stringResource(R.string.pages_scanlogin_album_action)
                    )
                }
                ScanLoginHintOverlay(
                    text = stringResource(R.string.pages_scanlogin_hint),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // Cancel and outside dismissal both cancel the pending login and release scanLocked; a
        // confirmed login releases it too. A failed confirm keeps the token, so the dialog stays.
        if (hasPendingScanRequest) {
            UniClawNoticeDialog(
                title = stringResource(R.string.pages_scanlogin_confirm_title),
                message = stringResource(R.string.pages_scanlogin_confirm_message),
                confirmText = stringResource(R.string.common_action_confirm),
                onConfirm = ConfirmScanAction(viewModel, context, confirmSuccessText, scanLockedState),
                dismissText = stringResource(R.string.common_action_cancel),
                onDismissClick = CancelPendingLoginAction(viewModel, scanLockedState),
                onDismissRequest = CancelPendingLoginOnDismiss(viewModel, scanLockedState)
            )
        }
        if (showPreparingDialog) {
            // Has no buttons and an empty dismiss handler, so neither back nor an outside tap
            // closes it; it disappears only when showPreparingDialog turns false.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = {
                    Text(text = stringResource(R.string.pages_scanlogin_confirm_title))
                },
                text = {
                    CircularProgressIndicator()
                },
                properties = DialogProperties(
                    dismissOnClickOutside = false
                )
            )
        }
        // The explanation dialog is shown first, and the system permission request starts only
        // after the user confirms it.
        if (showCameraPermissionDisclosure) {
            RuntimePermissionDisclosureDialog(
                titleRes = R.string.common_permission_camera_scan_title,
                messageRes = R.string.common_permission_camera_login_scan_message,
                onConfirm = {
                    showCameraPermissionDisclosure = false
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                },
                onDismiss = {
                    showCameraPermissionDisclosure = false
                }
            )
        }
    }
}
