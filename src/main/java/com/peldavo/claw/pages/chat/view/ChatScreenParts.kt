package com.peldavo.claw.pages.chat.view

import android.content.Context
import android.os.Build
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder

/** Gap between the input bar's trailing icons; the hold-to-talk zone stops before them. */
internal val ChatInputIconGap: Dp = 12.dp

/** How far (px) the finger must slide up from where it pressed before a release cancels the voice recording. */
internal const val ChatVoiceCancelThreshold: Float = 120f

/** Image loader that also plays animated GIF / WebP (the system decoder from API 28, else coil's GIF decoder). */
internal fun buildAnimatedImageLoader(context: Context): ImageLoader =
    ImageLoader.Builder(context)
        .components {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory()) else add(GifDecoder.Factory())
        }
        .build()
