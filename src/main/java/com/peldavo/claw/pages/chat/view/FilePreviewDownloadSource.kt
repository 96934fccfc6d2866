/*
 * Couples a download input stream with its size, which defaults to zero.
 */
package com.peldavo.claw.pages.chat.view

import java.io.InputStream

internal data class FilePreviewDownloadSource(
    val input: InputStream,
    val sizeBytes: Long = 0L
)
