/*
 * Decodes a QR code from a picked image, then either reports an error or hands off the payload.
 */
package com.peldavo.claw.pages.scanlogin.view

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun scanPickedImage(
    context: Context,
    uri: Uri,
    invalidText: String,
    handleRawPayload: (String) -> Unit,
    scanError: MutableState<String>,
) {
    val scanner = createQrScanner()
    // The scanner is released before the decoded payload is handled.
    val raw = try {
        scanQrFromImageUri(context = context, scanner = scanner, uri = uri)
    } finally {
        scanner.close()
    }
    // A null or whitespace-only result sets the invalid message and returns, so handleRawPayload
    // never runs.
    if (raw.isNullOrBlank()) {
        scanError.value = invalidText
        return
    }
    handleRawPayload(raw)
}
