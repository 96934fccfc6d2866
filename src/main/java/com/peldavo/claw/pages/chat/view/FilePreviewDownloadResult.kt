package com.peldavo.claw.pages.chat.view

import android.net.Uri

/**
 * fileSizeBytes defaults to 0L when the caller supplies no size.
 */
data class FilePreviewDownloadResult(
    val fileName: String,
    val savedUri: Uri,
    val locationLabel: String,
    val fileSizeBytes: Long = 0L
)
