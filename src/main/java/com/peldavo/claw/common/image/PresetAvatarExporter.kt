package com.peldavo.claw.common.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Turns a built-in avatar drawable into an image file, so it can be uploaded like a picked one.
 */
object PresetAvatarExporter {
    private const val EXPORT_SIZE_PX = 256

    /**
     * Draws the drawable on a 256 px square, writes it as a PNG in the cache and returns the
     * file's URI string; null when the drawable cannot be loaded or written.
     */
    fun exportDrawableToAvatarFile(context: Context, @DrawableRes drawableResId: Int): String? = runCatching {
        val drawable = ContextCompat.getDrawable(context, drawableResId) ?: return null
        val bitmap = Bitmap.createBitmap(EXPORT_SIZE_PX, EXPORT_SIZE_PX, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, EXPORT_SIZE_PX, EXPORT_SIZE_PX)
        drawable.draw(Canvas(bitmap))
        val file = AvatarCropper.avatarCacheFile(context, "preset_$drawableResId.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file).toString()
    }.getOrNull()
}
