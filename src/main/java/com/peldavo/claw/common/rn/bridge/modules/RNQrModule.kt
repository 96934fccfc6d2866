/*
 * Lets JS save a QR code image for a given text into the device gallery, reporting true or false
 * through a Promise. saveQrToAlbum trims the input and moves the work to a new thread. There,
 * saveQrToAlbumInternal inserts a MediaStore row, renders the text with buildQrBitmap and
 * toBitmap, and writes it as PNG. On Android Q and later it then publishes the row by clearing
 * IS_PENDING. A failure while writing deletes the inserted row, and any exception becomes false
 * rather than a rejection.
 */
package com.peldavo.claw.common.rn.bridge.modules

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.concurrent.thread

/**
 * 商城原生二维码桥接模块。
 *
 * 作用：
 * 供 RN 调用保存二维码到系统相册（MediaStore）。
 */
class RNQrModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun saveQrToAlbum(content: String, promise: Promise) {
        val normalizedContent = content.trim()
        // Blank content resolves false at once, without starting a thread.
        if (normalizedContent.isBlank()) {
            promise.resolve(false)
            return
        }

        // Encoding and writing run on a new thread, so the bridge method returns immediately. The
        // Promise is resolved from that thread.
        thread {
            val saved = runCatching {
                saveQrToAlbumInternal(normalizedContent)
            }.getOrDefault(false)
            promise.resolve(saved)
        }
    }

    private fun saveQrToAlbumInternal(content: String): Boolean {
        val resolver = reactContext.contentResolver
        val fileName = "claw_qr_${System.currentTimeMillis()}.png"
        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/Claw",
                )
                // On Q and later, IS_PENDING 1 marks the row as not yet published until the later
                // update sets it to 0. Older versions get neither the relative path nor the
                // pending flag.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        // A null insert means no row was created, so there is nothing to delete.
        val imageUri =
            resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues,
            ) ?: return false

        // A null bitmap, a null output stream, or a false return from compress (caught by check)
        // fails this block, which triggers deletion of the inserted row below.
        val writeResult = runCatching {
            val qrBitmap = buildQrBitmap(content = content, size = 1024) ?: error("buildQrBitmap failed")
            resolver.openOutputStream(imageUri)?.use { output ->
                check(qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            } ?: error("openOutputStream failed")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val publishValues = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                resolver.update(imageUri, publishValues, null, null)
            }
        }

        if (writeResult.isFailure) {
            resolver.delete(imageUri, null, null)
            return false
        }
        return true
    }

    private fun buildQrBitmap(content: String, size: Int): Bitmap? {
        if (content.isBlank()) {
            return null
        }
        // MARGIN 1 asks ZXing for a one-module quiet zone, and CHARACTER_SET lets non-ASCII text
        // be encoded as UTF-8.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1,
        )
        // Encoding exceptions, such as content too long for a QR code, become null here. That null
        // then fails the write in saveQrToAlbumInternal.
        val bitMatrix = runCatching {
            QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        }.getOrNull() ?: return null
        return bitMatrix.toBitmap()
    }

    /**
     * Maps each set module to a black pixel and each unset module to white in row-major order at
     * index y * width + x. For example, with width 1024, point (3, 2) lands at index 2051. A
     * single setPixels call then fills an ARGB_8888 bitmap of the same size.
     */
    private fun BitMatrix.toBitmap(): Bitmap {
        val width = width
        val height = height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] = if (get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, width, 0, 0, width, height)
        }
    }

    companion object {
        const val MODULE_NAME: String = "ClawQrModule"
    }
}
