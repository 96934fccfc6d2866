package com.peldavo.claw.pages.friendscan.view

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.peldavo.claw.R
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.storage.QrCodePayloadCodec
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.friendadd.view.buildAddFriendResultRoute
import com.peldavo.claw.pages.scanlogin.view.ScanLoginAlbumButton
import com.peldavo.claw.pages.scanlogin.view.ScanLoginFloatingBackButton
import com.peldavo.claw.pages.scanlogin.view.ScanLoginHintOverlay
import com.peldavo.claw.pages.scanlogin.view.ScanLoginMyQrButton
import com.peldavo.claw.pages.scanlogin.view.ScanPermissionHint
import com.peldavo.claw.pages.scanlogin.view.createQrScanner
import kotlinx.coroutines.launch

/**
 * Reads a scanned QR text. An explicit user payload (prefix, link, JSON or `/user/` path) adds a
 * friend, and so does a bare code of a user code's shape (at most 20 letters, digits or
 * underscores, as EditUserIdViewModel allows), since user QR codes carry the code as it is
 * (QrCodePayloadCodec.buildUserPayload). A login token (link, JSON, `/qrlogin/` path, or a bare
 * token longer than a user code) opens scan login. Anything else is invalid.
 */
internal fun resolveScanTarget(rawPayload: String): ScanTarget {
    val raw = rawPayload.trim()
    QrCodePayloadCodec.parseUserId(raw)?.let { return ScanTarget.AddFriend(it) }
    val token = QrCodePayloadCodec.parseQrLoginToken(raw)
    val plainUserCode = raw.matches(PlainUserCodeRegex)
    if (token != null && (token != raw || !plainUserCode)) return ScanTarget.ScanLogin(token)
    return if (plainUserCode) ScanTarget.AddFriend(raw) else ScanTarget.Invalid
}

private val PlainUserCodeRegex = Regex("^[A-Za-z0-9_]{1,20}$")

/** The route a scan target opens, or null when the payload is not usable. */
internal fun scanTargetRoute(target: ScanTarget): String? = when (target) {
    is ScanTarget.AddFriend -> buildAddFriendResultRoute(target.keyword, "qrcode")
    is ScanTarget.ScanLogin -> "pages/scan-login?qrToken=${Uri.encode(target.qrToken)}"
    ScanTarget.Invalid -> null
}

/**
 * 扫一扫：CameraX 预览把帧交给 ML Kit 二维码识别，也可从相册选图识别；识别出的用户码打开添加好友，
 * 登录码打开扫码登录。returnTo 在返回栈中时，跳转时把扫码页及其上方页面一并出栈。
 */
@Composable
fun FriendScanScreen(returnTo: String = "") {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val scanError = remember(calculation = ScanErrorInitializer)
    val hasCameraPermissionState = remember(calculation = CameraPermissionInitializer)
    var hasCameraPermission by hasCameraPermissionState
    val cameraController = remember { mutableStateOf<LifecycleCameraController?>(null) }
    var showCameraPermissionDisclosure by remember { mutableStateOf(false) }
    // Set once a payload has opened a page, so later frames of the same code do not navigate again;
    // cleared when the screen resumes.
    var handled by remember { mutableStateOf(false) }
    var isAnalyzing by remember { mutableStateOf(false) }
    val invalidText = stringResource(R.string.pages_friendadd_scan_invalid)
    val permissionDeniedText = stringResource(R.string.pages_friendadd_scan_permission_denied)
    val scanner = remember { createQrScanner() }

    fun navigateByRawPayload(rawPayload: String) {
        if (handled) return
        val route = scanTargetRoute(resolveScanTarget(rawPayload))
        if (route == null) {
            scanError.value = invalidText
            return
        }
        handled = true
        scanError.value = ""
        val popUpTo = returnTo.trim().takeIf { it.isNotBlank() && RouterManager.hasRouteInBackStack(it) }
        RouterManager.navigate(route, popUpTo, false)
    }

    val barcodeResultHandler = remember { BarcodeResultHandler(::navigateByRawPayload) }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
        if (!granted) {
            scanError.value = permissionDeniedText
        }
    }
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        coroutineScope.launch {
            scanPickedImage(context, uri, invalidText, ::navigateByRawPayload, scanError)
        }
    }

    LaunchedEffect(Unit) {
        hasCameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }
    DisposableEffect(Unit) {
        CameraDisposeEffect(scanner, cameraController)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                handled = false
                scanError.value = ""
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposeEffect(lifecycleOwner, observer)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        if (hasCameraPermission) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    val previewView = PreviewView(viewContext)
                    val controller = LifecycleCameraController(viewContext)
                    controller.setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(viewContext)) { imageProxy ->
                        // Every frame is closed, or CameraX stops delivering new ones.
                        if (handled || isAnalyzing) {
                            imageProxy.close()
                            return@setImageAnalysisAnalyzer
                        }
                        isAnalyzing = true
                        val inputImage = InputImage.fromBitmap(imageProxy.toBitmap(), imageProxy.imageInfo.rotationDegrees)
                        scanner.process(inputImage)
                            .addOnSuccessListener(OnSuccessListenerAdapter { result ->
                                barcodeResultHandler((result as? List<*>).orEmpty().filterIsInstance<Barcode>())
                            })
                            .addOnCompleteListener {
                                isAnalyzing = false
                                imageProxy.close()
                            }
                    }
                    controller.bindToLifecycle(lifecycleOwner)
                    previewView.controller = controller
                    cameraController.value = controller
                    previewView
                },
                update = PreviewViewNoOp,
            )
        } else {
            ScanPermissionHint(
                hint = stringResource(R.string.pages_friendadd_scan_permission_hint),
                action = stringResource(R.string.pages_friendadd_scan_permission_action),
                onAction = { showCameraPermissionDisclosure = true },
            )
        }
        ScanLoginFloatingBackButton(
            onBack = { RouterManager.back() },
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 12.dp),
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (scanError.value.isNotBlank()) {
                Text(
                    modifier = Modifier.padding(bottom = 12.dp),
                    text = scanError.value,
                    color = Color(0xFFFFA088),
                    style = ScanTextStyle.copy(fontSize = 12.dpText),
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageHorizontalPadding)
                    .padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ScanLoginMyQrButton(onClick = OpenScanProfileAction)
                ScanLoginAlbumButton(
                    onClick = { pickImageLauncher.launch("image/*") },
                    contentDescription = stringResource(R.string.pages_friendadd_scan_album_action),
                )
            }
            ScanLoginHintOverlay(
                text = stringResource(R.string.pages_friendadd_scan_hint),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (showCameraPermissionDisclosure) {
            RuntimePermissionDisclosureDialog(
                titleRes = R.string.common_permission_camera_scan_title,
                messageRes = R.string.common_permission_camera_scan_message,
                onConfirm = {
                    showCameraPermissionDisclosure = false
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                },
                onDismiss = { showCameraPermissionDisclosure = false },
            )
        }
    }
}

private val ScanTextStyle = TextStyle(
    fontSize = 14.dpText,
    fontWeight = FontWeight.W400,
    lineHeight = 22.dpText,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
