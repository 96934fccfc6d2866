/*
 * Copies a file-preview payload into the device's Downloads area, choosing a byte source by
 * payload kind and a storage route by OS level. The entry point works out a cleaned file name and
 * a MIME type, then opens a FilePreviewDownloadSource: generated shortcut text for URL payloads,
 * otherwise a local file, HTTP or content-resolver stream. On Android Q and later it writes
 * through MediaStore by inserting a pending row, copying the bytes and then clearing the pending
 * flag. Before Q it writes a numbered, non-clashing file directly and asks the media scanner to
 * index it. The entry point closes the source stream once either writer returns or throws.
 */
package com.peldavo.claw.pages.chat.view

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadFilePreviewPayloadToDownloads(
    context: Context,
    payload: FilePreviewPayload,
    downloadSubDir: String = "UniClaw",
): FilePreviewDownloadResult {
    // Moved to the IO dispatcher because the network, file and content-resolver calls below all
    // block.
    return withContext(Dispatchers.IO) {
        val fileName = resolveDownloadFileName(payload)
        val mimeType = payload.mimeType.trim().ifBlank { "application/octet-stream" }
        // A null source covers an unparseable URI, a missing local file, a non-2xx HTTP status and
        // an unreadable content URI; all of them surface here as one exception.
        val source = openPayloadDownloadSource(context, payload)
            ?: throw IllegalStateException("Cannot resolve payload stream for download.")
        // use closes the source even when saving throws; for HTTP sources closing also
        // disconnects.
        source.input.use { inputStream ->
            val expectedSizeBytes = resolveExpectedDownloadSize(payload, source)
            // MediaStore.Downloads exists only from API 29 (Q), so older devices take the
            // direct-file route.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStoreDownloads(
                    context = context,
                    stream = inputStream,
                    fileName = fileName,
                    mimeType = mimeType,
                    downloadSubDir = downloadSubDir,
                    expectedSizeBytes = expectedSizeBytes
                )
            } else {
                saveToLegacyDownloads(
                    context = context,
                    stream = inputStream,
                    fileName = fileName,
                    mimeType = mimeType,
                    downloadSubDir = downloadSubDir
                )
            }
        }
    }
}

/**
 * Returns null instead of throwing when no stream can be opened, so the caller decides how to
 * report it.
 */
internal fun openPayloadDownloadSource(
    context: Context,
    payload: FilePreviewPayload
): FilePreviewDownloadSource? {
    if (payload.category == FilePreviewCategory.URL) {
        val shortcutText = buildString {
            append("[InternetShortcut]\n")
            append("URL=")
            append(payload.resolvedUri.trim().ifBlank { payload.fileMeta.fileUrl.trim() })
            append('\n')
        }
        val bytes = shortcutText.toByteArray(Charsets.UTF_8)
        return FilePreviewDownloadSource(
            input = ByteArrayInputStream(bytes),
            sizeBytes = bytes.size.toLong()
        )
    }

    val uri = runCatching { Uri.parse(payload.resolvedUri) }.getOrNull() ?: return null
    // The scheme is lowercased so "HTTPS" or "File" still match; a URI with no scheme becomes ""
    // and falls through to the content resolver.
    return when (uri.scheme?.lowercase().orEmpty()) {
        "file" -> {
            runCatching {
                val localPath = uri.path.orEmpty()
                val localFile = File(localPath)
                // A missing file yields null, and any exception from opening it is also turned
                // into null by runCatching.
                if (!localFile.exists()) null
                else FilePreviewDownloadSource(
                    input = FileInputStream(localFile),
                    sizeBytes = localFile.length().coerceAtLeast(0L)
                )
            }.getOrNull()
        }

        "http", "https" -> openHttpDownloadSource(uri.toString())
        else -> {
            runCatching {
                // return@runCatching leaves only the lambda, so a null stream from the resolver
                // makes this branch yield null.
                val stream = context.contentResolver.openInputStream(uri) ?: return@runCatching null
                FilePreviewDownloadSource(
                    input = stream,
                    sizeBytes = queryContentUriSize(context, uri)
                )
            }.getOrNull()
        }
    }
}

/**
 * Opens a GET request and returns null for a non-HTTP URL, any exception, or a status outside
 * 200..299.
 */
internal fun openHttpDownloadSource(url: String): FilePreviewDownloadSource? {
    return runCatching {
        // This return exits the whole function, because runCatching is inline.
        val connection = URL(url).openConnection() as? HttpURLConnection ?: return null
        connection.instanceFollowRedirects = true
        // Waits 15 s to connect and 60 s between reads.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.requestMethod = "GET"
        connection.connect()
        val code = connection.responseCode
        // On a failing status nobody gets a stream to close, so the connection is released here.
        if (code !in 200..299) {
            connection.disconnect()
            return null
        }
        FilePreviewDownloadSource(
            // Closing the stream also releases the HTTP connection.
            input = object : FilterInputStream(BufferedInputStream(connection.inputStream)) {
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        connection.disconnect()
                    }
                }
            },
            sizeBytes = resolveContentLength(connection)
        )
    }.getOrNull()
}

/**
 * Returns the best-known total size, or 0 when unknown, trying Content-Length first, then the
 * total in Content-Range, then the connection's own value.
 */
internal fun resolveContentLength(connection: HttpURLConnection): Long {
    val rawContentLength = connection.getHeaderField("Content-Length")
        ?.trim()
        ?.toLongOrNull()
        ?.takeIf { it > 0L }
    if (rawContentLength != null) {
        return rawContentLength
    }
    val contentRangeTotal = connection.getHeaderField("Content-Range")
        ?.substringAfterLast('/', "")
        ?.trim()
        ?.takeIf { it.isNotBlank() && it != "*" }
        ?.toLongOrNull()
        ?.takeIf { it > 0L }
    if (contentRangeTotal != null) {
        return contentRangeTotal
    }
    // contentLength is an Int and is -1 when unknown, so that case returns 0.
    return connection.contentLength.takeIf { it > 0 }?.toLong() ?: 0L
}

/**
 * Reads OpenableColumns.SIZE from the first row, giving 0 for a null cursor, a missing column, no
 * rows or any exception.
 */
internal fun queryContentUriSize(context: Context, uri: Uri): Long {
    return runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getLong(index).coerceAtLeast(0L)
                } else {
                    0L
                }
            }
            ?: 0L
    }.getOrDefault(0L)
}

/**
 * File metadata size wins over the size reported by the source; 0 means unknown, which leaves SIZE
 * out of the MediaStore row.
 */
internal fun resolveExpectedDownloadSize(
    payload: FilePreviewPayload,
    source: FilePreviewDownloadSource
): Long {
    return when {
        payload.fileMeta.fileSize > 0L -> payload.fileMeta.fileSize
        source.sizeBytes > 0L -> source.sizeBytes
        else -> 0L
    }
}

/**
 * A name of "report" with MIME type text/markdown becomes "report.md"; "a/b.txt" becomes "a_b.txt"
 * and keeps its own extension.
 */
internal fun resolveDownloadFileName(payload: FilePreviewPayload): String {
    val raw = payload.fileMeta.fileName.trim()
        .ifBlank { "artifact_${System.currentTimeMillis()}" }
    val sanitized = sanitizeFileName(raw)
    // Any dot counts as an extension, including a leading one as in ".env".
    if (sanitized.contains(".")) {
        return sanitized
    }
    val ext = defaultExtension(payload)
    return if (ext.isBlank()) sanitized else "$sanitized.$ext"
}

/**
 * Replaces characters that common file systems reserve with underscores and trims the result; if
 * nothing is left, it falls back to a timestamp name.
 */
internal fun sanitizeFileName(value: String): String {
    return value
        .replace("/", "_")
        .replace("\\", "_")
        .replace(":", "_")
        .replace("*", "_")
        .replace("?", "_")
        .replace("\"", "_")
        .replace("<", "_")
        .replace(">", "_")
        .replace("|", "_")
        .trim()
        .ifBlank { "artifact_${System.currentTimeMillis()}" }
}

/**
 * Checks the URL category before the MIME type; matching ignores case. Other text/ types map to
 * txt and everything else to bin.
 */
internal fun defaultExtension(payload: FilePreviewPayload): String {
    return when {
        payload.category == FilePreviewCategory.URL -> "url"
        payload.mimeType.equals("text/markdown", ignoreCase = true) -> "md"
        payload.mimeType.equals(
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            ignoreCase = true
        ) -> "pptx"

        payload.mimeType.equals("video/mp4", ignoreCase = true) -> "mp4"
        payload.mimeType.equals("application/zip", ignoreCase = true) -> "zip"
        payload.mimeType.equals("image/png", ignoreCase = true) -> "png"
        payload.mimeType.startsWith("text/", ignoreCase = true) -> "txt"
        else -> "bin"
    }
}

/**
 * Inserts a pending row, streams the bytes into it and publishes it; if any step fails the row is
 * deleted, so no half-written entry stays behind.
 */
internal fun saveToMediaStoreDownloads(
    context: Context,
    stream: InputStream,
    fileName: String,
    mimeType: String,
    downloadSubDir: String,
    expectedSizeBytes: Long
): FilePreviewDownloadResult {
    val resolver = context.contentResolver
    val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/$downloadSubDir"
    // Below Q this falls back to the generic Files collection, since MediaStore.Downloads does not
    // exist there.
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Downloads.EXTERNAL_CONTENT_URI
    } else {
        MediaStore.Files.getContentUri("external")
    }
    val targetUri = insertMediaStoreDownload(
        context = context,
        collection = collection,
        fileName = fileName,
        mimeType = mimeType,
        relativePath = relativePath,
        expectedSizeBytes = expectedSizeBytes
    ) ?: throw IllegalStateException("Failed to create media store download row.")

    try {
        val writtenBytes = resolver.openOutputStream(targetUri)
            ?.use { output: OutputStream ->
                stream.copyTo(output)
            }
            ?: throw IllegalStateException("Cannot open output stream for download uri.")
        // copyTo returns the number of bytes copied; an empty stream reports the expected size
        // instead.
        val finalSizeBytes = writtenBytes.takeIf { it > 0L }
            ?: expectedSizeBytes.coerceAtLeast(0L)
        publishMediaStoreDownload(
            context = context,
            targetUri = targetUri,
            finalSizeBytes = finalSizeBytes
        )
        return FilePreviewDownloadResult(
            fileName = fileName,
            uri = targetUri,
            pathHint = "$relativePath/$fileName",
            sizeBytes = finalSizeBytes
        )
    } catch (t: Throwable) {
        // Removes the pending row before rethrowing, so a failed copy leaves nothing in Downloads.
        resolver.delete(targetUri, null, null)
        throw t
    }
}

internal fun insertMediaStoreDownload(
    context: Context,
    collection: Uri,
    fileName: String,
    mimeType: String,
    relativePath: String,
    expectedSizeBytes: Long
): Uri? {
    val resolver = context.contentResolver
    val initialValues = buildMediaStoreDownloadValues(
        fileName = fileName,
        mimeType = mimeType,
        relativePath = relativePath,
        isPending = true,
        sizeBytes = expectedSizeBytes
    )
    // Insert failures are swallowed here so that the fallback below can run.
    val insertedUri = runCatching { resolver.insert(collection, initialValues) }.getOrNull()
    if (insertedUri != null) {
        return insertedUri
    }
    // With no size given, the first values already left SIZE out, so a retry would be the same
    // insert.
    if (expectedSizeBytes <= 0L) {
        return null
    }
    // Retry without the size column in case the provider rejected it.
    val fallbackValues = buildMediaStoreDownloadValues(
        fileName = fileName,
        mimeType = mimeType,
        relativePath = relativePath,
        isPending = true,
        sizeBytes = 0L
    )
    return runCatching { resolver.insert(collection, fallbackValues) }.getOrNull()
}

/**
 * Clears IS_PENDING so the file becomes visible to other apps, and also stores the final size when
 * one is known.
 */
internal fun publishMediaStoreDownload(
    context: Context,
    targetUri: Uri,
    finalSizeBytes: Long
) {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.IS_PENDING, 0)
        if (finalSizeBytes > 0L) {
            put(MediaStore.MediaColumns.SIZE, finalSizeBytes)
        }
    }
    val updatedRows = runCatching {
        resolver.update(targetUri, values, null, null)
    }.getOrDefault(-1)
    // When the update that included SIZE changed no rows or threw, it is retried with only the
    // pending flag; this retry is not wrapped, so its exception reaches the caller's delete.
    if (updatedRows <= 0 && finalSizeBytes > 0L) {
        resolver.update(
            targetUri,
            ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            },
            null,
            null
        )
    }
}

/**
 * SIZE is added only when positive, so 0 means the provider decides the size.
 */
internal fun buildMediaStoreDownloadValues(
    fileName: String,
    mimeType: String,
    relativePath: String,
    isPending: Boolean,
    sizeBytes: Long
): ContentValues {
    return ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        put(MediaStore.MediaColumns.IS_PENDING, if (isPending) 1 else 0)
        if (sizeBytes > 0L) {
            put(MediaStore.MediaColumns.SIZE, sizeBytes)
        }
    }
}

/**
 * Suppressed because getExternalStoragePublicDirectory is deprecated on newer API levels.
 */
@Suppress("DEPRECATION")
internal fun saveToLegacyDownloads(
    context: Context,
    stream: InputStream,
    fileName: String,
    mimeType: String,
    downloadSubDir: String
): FilePreviewDownloadResult {
    val basePublicDir = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        downloadSubDir
    )
    // Falls back to internal storage when getExternalFilesDir returns null, e.g. when external
    // storage is unavailable.
    val fallbackAppDir = File(
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir,
        downloadSubDir
    )
    // The public folder is used if it exists or can be created; the result of mkdirs on the
    // fallback folder is ignored.
    val targetDir = if (basePublicDir.exists() || basePublicDir.mkdirs()) {
        basePublicDir
    } else {
        fallbackAppDir.also { it.mkdirs() }
    }

    // Avoids overwriting an earlier download with the same name.
    val targetFile = resolveUniqueTargetFile(targetDir, fileName)
    try {
        FileOutputStream(targetFile).use { output ->
            stream.copyTo(output)
        }
    } catch (t: Throwable) {
        // Deletes the partial file before rethrowing.
        targetFile.delete()
        throw t
    }
    val sizeBytes = targetFile.length().coerceAtLeast(0L)

    // Scanning makes the file visible to media apps; any failure is ignored and no callback is
    // registered.
    runCatching {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(targetFile.absolutePath),
            arrayOf(mimeType),
            null
        )
    }

    return FilePreviewDownloadResult(
        fileName = targetFile.name,
        uri = Uri.fromFile(targetFile),
        pathHint = targetFile.absolutePath,
        sizeBytes = sizeBytes
    )
}

/**
 * With "a.txt" already present this returns "a(1).txt", then "a(2).txt" and so on, checking each
 * name in turn.
 */
internal fun resolveUniqueTargetFile(dir: File, fileName: String): File {
    val firstCandidate = File(dir, fileName)
    if (!firstCandidate.exists()) {
        return firstCandidate
    }
    // Requiring dotIndex > 0 treats leading-dot names as having no extension, so ".env" becomes
    // ".env(1)".
    val dotIndex = fileName.lastIndexOf('.')
    val base = if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
    val ext = if (dotIndex > 0) fileName.substring(dotIndex) else ""
    var index = 1
    while (true) {
        val next = File(dir, "$base($index)$ext")
        if (!next.exists()) {
            return next
        }
        index += 1
    }
}
