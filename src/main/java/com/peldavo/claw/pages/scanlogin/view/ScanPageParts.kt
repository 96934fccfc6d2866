package com.peldavo.claw.pages.scanlogin.view

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.dpText
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.Icons
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Column

// The scanner page parts shared by scan login and the friend scanner (pages/friend/scan): the
// floating back, my-QR and album buttons, the hint band, and the ML Kit QR decoding.

@Composable
internal fun ScanLoginFloatingBackButton(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(32.dp)
            .clip(CircleShape)
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(R.drawable.pages_friendscan_back_floating_vector),
            contentDescription = stringResource(R.string.common_action_back),
            modifier = Modifier.size(32.dp),
            tint = Color.Unspecified
        )
    }
}

@Composable
internal fun ScanLoginMyQrButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(Color.White.copy(alpha = 0.6f))
            .border(1.dp, Color.White, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.pages_friendscan_my_qr_icon_vector),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Unspecified
            )
            Text(
                text = stringResource(R.string.pages_friendadd_entry_my_qr),
                color = Color(0xFF191919),
                style = TextStyle(
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 22.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

@Composable
internal fun ScanLoginAlbumButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // When enabled is false, the click is turned off and the icon is dimmed to 45 percent opacity;
    // this screen always uses the default true.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(R.drawable.pages_friendscan_album_button_vector),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(40.dp)
                .alpha(if (enabled) 1f else 0.45f),
            tint = Color.Unspecified
        )
    }
}

@Composable
internal fun ScanLoginHintOverlay(
    text: String,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The bottom navigation bar inset is read in pixels and turned into dp, so the hint band also
    // covers the bar. Example: 63 px at density 2.625 is 24 dp, giving a height of 124 dp.
    val navigationBottomInsetPx = WindowInsets.navigationBars.getBottom(density)
    val navigationBottomInset = with(density) { navigationBottomInsetPx.toDp() }
    Box(
        modifier = modifier.height(100.dp + navigationBottomInset)
            .background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            modifier = Modifier.padding(top = 16.dp),
            text = text,
            color = Color.White,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = 14.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

/**
 * Returns the decoded QR text, or null when the file cannot be read, ML Kit fails, or no barcode
 * has a usable value.
 */
internal suspend fun scanQrFromImageUri(
    context: Context,
    scanner: BarcodeScanner,
    uri: Uri
): String? {
    // fromFilePath can throw for a URI it cannot open or decode; runCatching turns that into null
    // instead of crashing the coroutine.
    val inputImage = runCatching {
        InputImage.fromFilePath(context, uri)
    }.getOrNull() ?: return null
    // Bridges ML Kit's Task callbacks to a suspend call; each listener checks isActive so a
    // cancelled continuation is never resumed.
    return suspendCancellableCoroutine { continuation ->
        scanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                if (!continuation.isActive) return@addOnSuccessListener
                continuation.resume(resolveBarcodePayload(barcodes))
            }
            .addOnFailureListener {
                if (!continuation.isActive) return@addOnFailureListener
                continuation.resume(null)
            }
    }
}

/**
 * Restricting the scanner to QR codes keeps other barcode formats out of the results.
 */
internal fun createQrScanner(): BarcodeScanner {
    return BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
    )
}

/**
 * Returns the first barcode that yields non-blank text, trying for each one its raw value, then
 * its display value, then its raw bytes read as UTF-8, all trimmed. Example: a first barcode with
 * only spaces in every field is skipped, and a second with rawValue " abc " gives "abc".
 */
internal fun resolveBarcodePayload(barcodes: List<Barcode>): String? {
    for (barcode in barcodes) {
        val rawValue = barcode.rawValue?.trim()
        if (!rawValue.isNullOrBlank()) {
            return rawValue
        }
        val displayValue = barcode.displayValue?.trim()
        if (!displayValue.isNullOrBlank()) {
            return displayValue
        }
        val rawBytes = barcode.rawBytes
        if (rawBytes != null && rawBytes.isNotEmpty()) {
            val payload = rawBytes.toString(Charsets.UTF_8).trim()
            if (payload.isNotBlank()) {
                return payload
            }
        }
    }
    // Reached for an empty list or when no barcode has any non-blank value.
    return null
}

/** Shown instead of the camera preview until the camera permission is granted. */
@Composable
internal fun ScanPermissionHint(hint: String, action: String, onAction: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = pageHorizontalPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Outlined.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.White.copy(alpha = 0.9f)
        )
        Text(
            modifier = Modifier.padding(top = 12.dp),
            text = hint,
            color = Color.White.copy(alpha = 0.9f),
            style = TextStyle(
                fontSize = 14.dpText,
                fontWeight = FontWeight.W400,
                lineHeight = 22.dpText,
                textAlign = TextAlign.Center,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Box(
            modifier = Modifier
                .padding(top = 16.dp)
                .height(40.dp)
                .clip(RoundedCornerShape(99.dp))
                .background(Color.White.copy(alpha = 0.6f))
                .border(1.dp, Color.White, RoundedCornerShape(99.dp))
                .clickable(onClick = onAction)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = action,
                color = Color(0xFF191919),
                style = TextStyle(
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 22.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}
