package com.peldavo.claw.pages.chat.view

import android.net.Uri

/**
 * sizeBytes defaults to 0L when the caller supplies no size.
 */
data class FilePreviewDownloadResult(
    val fileName: String,
    val uri: Uri,
    val pathHint: String,
    val sizeBytes: Long = 0L
)
