/*
 * Decodes a QR payload from a picked image, then either passes it to navigation or writes the
 * invalid-image message into the shared error state.
 */
package com.peldavo.claw.pages.friendscan.view

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.scanlogin.view.createQrScanner
import com.peldavo.claw.pages.scanlogin.view.scanQrFromImageUri

internal suspend fun scanPickedImage(
    context: Context,
    uri: Uri,
    invalidText: String,
    navigateByRawPayload: (String) -> Unit,
    scanError: MutableState<String>,
) {
    val scanner = createQrScanner()
    // The finally block closes this call's own scanner even when decoding throws.
    val path = try {
        scanQrFromImageUri(context, scanner, uri)
    } finally {
        scanner.close()
    }
    if (!path.isNullOrBlank()) {
        navigateByRawPayload(path)
    } else {
        scanError.value = invalidText
    }
}
