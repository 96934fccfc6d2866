/*
 * Sends web page links to WeChat through the WeChat OpenSDK. One IWXAPI instance is created lazily
 * and registered once, then reused for every later call. shareWebPage validates the URL, checks
 * that WeChat is installed, builds a message with a JPEG thumbnail made from the launcher
 * foreground drawable, maps the scene enum and sends the request. It returns false for a blank
 * URL, a missing WeChat app or a throwing sendReq.
 */
package com.peldavo.claw.common.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.peldavo.claw.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream

object WeChatShareManager {
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    /** 缩略图上限 32KB；以 JPEG byte[] 写入 WXMediaMessage.thumbData。 */
    private const val MAX_THUMB_BYTES = 32 * 1024
    /**
     * The thumbnail is always scaled to a 120×120 square. This size is also the canvas fallback
     * for drawables that have no intrinsic size.
     */
    private const val THUMB_SIZE_PX = 120

    /**
     * Volatile lets a thread on the lock-free fast path in api() see an instance that another
     * thread set inside the synchronized block.
     */
    @Volatile
    private var api: IWXAPI? = null

    /**
     * This is double-checked locking. The second null check inside the lock means that racing
     * callers create and register only one instance. The application context is used so the cached
     * instance does not hold an Activity.
     */
    fun api(context: Context): IWXAPI {
        api?.let { return it }
        return synchronized(this) {
            api ?: WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).also {
                it.registerApp(APP_ID)
                api = it
            }
        }
    }

    fun isWeChatInstalled(context: Context): Boolean =
        runCatching { api(context).isWXAppInstalled }.getOrDefault(false)

    fun shareWebPage(
        context: Context,
        payload: UniClawSharePayload,
        scene: UniClawShareScene,
    ): Boolean {
        // Trimming first means a URL of only spaces, such as "  ", becomes empty and is rejected
        // before the SDK is touched.
        val url = payload.webpageUrl.trim()
        if (url.isBlank()) return false
        val api = api(context)
        if (!api.isWXAppInstalled) return false

        val webpage = WXWebpageObject().apply {
            webpageUrl = url
        }
        val message = WXMediaMessage(webpage).apply {
            title = payload.title.trim()
            description = payload.description.trim()
            // JPEG 缩略图，≤32KB
            thumbData = buildThumbData(context)
        }
        val req = SendMessageToWX.Req().apply {
            // The transaction tag is based on the current time in milliseconds, so two shares made
            // in the same millisecond get the same tag.
            transaction = "webpage_${System.currentTimeMillis()}"
            this.message = message
            this.scene =
                when (scene) {
                    UniClawShareScene.WeChatSession -> SendMessageToWX.Req.WXSceneSession
                    UniClawShareScene.WeChatTimeline -> SendMessageToWX.Req.WXSceneTimeline
                }
        }
        return runCatching { api.sendReq(req) }.getOrDefault(false)
    }

    private fun buildThumbData(context: Context): ByteArray? {
        // If the drawable is missing, thumbData is null and the message is sent without a
        // thumbnail.
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground) ?: return null
        val bitmap = drawable.toShareBitmap()
        return bitmap.toJpegBytes(MAX_THUMB_BYTES)
    }

    private fun Drawable.toShareBitmap(): Bitmap {
        val source =
            if (this is BitmapDrawable) {
                bitmap
            } else {
                // A non-bitmap drawable, for example a vector that reports -1 for its intrinsic
                // size, is drawn onto a 120×120 canvas.
                val w = intrinsicWidth.takeIf { it > 0 } ?: THUMB_SIZE_PX
                val h = intrinsicHeight.takeIf { it > 0 } ?: THUMB_SIZE_PX
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
                    val canvas = Canvas(bmp)
                    setBounds(0, 0, canvas.width, canvas.height)
                    draw(canvas)
                }
            }
        return Bitmap.createScaledBitmap(source, THUMB_SIZE_PX, THUMB_SIZE_PX, true)
    }

    private fun Bitmap.toJpegBytes(maxBytes: Int): ByteArray? {
        // The qualities step down from 90 to 40 by 10, and the first encoding that fits within
        // maxBytes is returned.
        for (quality in listOf(90, 80, 70, 60, 50, 40)) {
            val out = ByteArrayOutputStream()
            compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            if (bytes.size <= maxBytes) return bytes
        }
        // As a last resort the image is shrunk to 80×80 at quality 70. If that is still too large,
        // null is returned and no thumbnail is sent.
        val smaller = Bitmap.createScaledBitmap(this, 80, 80, true)
        val out = ByteArrayOutputStream()
        smaller.compress(Bitmap.CompressFormat.JPEG, 70, out)
        val bytes = out.toByteArray()
        return bytes.takeIf { it.size <= maxBytes }
    }
}
