package com.peldavo.claw.pages.discover.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import kotlinx.coroutines.delay

private const val BACKDROP_SCALE = 0.25f
private const val BACKDROP_CAPTURE_ATTEMPTS = 3

/**
 * Draws the view at a quarter of its size. A view not laid out yet is tried again a frame later, up
 * to three times; then, or without a view, the result is null.
 */
internal suspend fun captureScaledBitmapWithRetry(sourceView: View?): Bitmap? {
    val view = sourceView ?: return null
    repeat(BACKDROP_CAPTURE_ATTEMPTS) { attempt ->
        if (view.width > 0 && view.height > 0) {
            val width = (view.width * BACKDROP_SCALE).toInt().coerceAtLeast(1)
            val height = (view.height * BACKDROP_SCALE).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.scale(BACKDROP_SCALE, BACKDROP_SCALE)
            view.draw(canvas)
            return bitmap
        }
        if (attempt < BACKDROP_CAPTURE_ATTEMPTS - 1) delay(16)
    }
    return null
}

/** A box blur of the given radius, run horizontally then vertically, passes times over a copy. */
internal fun Bitmap.applyRepeatedBoxBlur(radius: Int, passes: Int): Bitmap {
    val w = width
    val h = height
    val pixels = IntArray(w * h)
    getPixels(pixels, 0, w, 0, 0, w, h)
    val buffer = IntArray(w * h)
    repeat(passes) {
        boxBlurPass(pixels, buffer, w, h, radius, horizontal = true)
        boxBlurPass(buffer, pixels, w, h, radius, horizontal = false)
    }
    return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.setPixels(pixels, 0, w, 0, 0, w, h) }
}

private fun boxBlurPass(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
    val lines = if (horizontal) h else w
    val length = if (horizontal) w else h
    for (line in 0 until lines) {
        for (i in 0 until length) {
            var a = 0; var r = 0; var g = 0; var b = 0
            val from = (i - radius).coerceAtLeast(0)
            val to = (i + radius).coerceAtMost(length - 1)
            for (k in from..to) {
                val p = if (horizontal) src[line * w + k] else src[k * w + line]
                a += p ushr 24; r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
            }
            val n = to - from + 1
            val out = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            if (horizontal) dst[line * w + i] = out else dst[i * w + line] = out
        }
    }
}
