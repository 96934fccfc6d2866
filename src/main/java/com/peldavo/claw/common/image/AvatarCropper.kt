package com.peldavo.claw.common.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/**
 * Crops a picked or captured image to the square avatar the app uploads.
 */
object AvatarCropper {
    private const val AVATAR_SIZE_PX = 512
    private const val JPEG_QUALITY = 90

    /**
     * Takes the centred square of the image, scales it down to at most 512 px, writes it as a JPEG
     * in the cache and returns that file's URI string. Blocking: callers run it off the main
     * thread. Throws when the source cannot be read or decoded.
     */
    fun cropToSquareAvatar(context: Context, sourceUri: Uri): String {
        val source = context.contentResolver.openInputStream(sourceUri)?.use { BitmapFactory.decodeStream(it) }
            ?: error("cannot decode image: $sourceUri")
        val side = minOf(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
        val target = if (side > AVATAR_SIZE_PX) {
            Bitmap.createScaledBitmap(square, AVATAR_SIZE_PX, AVATAR_SIZE_PX, true)
        } else {
            square
        }
        val file = avatarCacheFile(context, "avatar_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { target.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return Uri.fromFile(file).toString()
    }

    internal fun avatarCacheFile(context: Context, name: String): File =
        File(context.cacheDir, "avatar").apply { mkdirs() }.resolve(name)
}
