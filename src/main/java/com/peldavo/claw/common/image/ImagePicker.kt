package com.peldavo.claw.common.image

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Files behind the image pickers: the camera's output target and cache copies of picked images.
 */
object ImagePicker {
    /**
     * A new cache file shared through the app's FileProvider, for the camera to write into.
     */
    fun createImageCaptureUri(context: Context): Uri {
        val file = File(context.cacheDir, "capture").apply { mkdirs() }
            .resolve("capture_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /**
     * Copies a picked image into the cache, so it stays readable after the picker's grant ends.
     */
    fun persistImageUriToCache(context: Context, uri: Uri): Uri {
        val file = File(context.cacheDir, "picked").apply { mkdirs() }
            .resolve("picked_${System.currentTimeMillis()}")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: error("cannot read image: $uri")
        return Uri.fromFile(file)
    }
}
