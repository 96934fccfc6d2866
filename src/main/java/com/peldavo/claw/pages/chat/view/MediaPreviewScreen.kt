/*
 * Shows a full-screen black preview of a list of chat media items, one at a time, taken from
 * MediaPreviewNav.consume() when the screen first composes. Images are drawn with AsyncImage using
 * the loader from buildAnimatedImageLoader, and videos play on a looping VideoView. A single
 * currentIndex state drives the shown item, the position counter, the arrow buttons and horizontal
 * swipes. While the screen is shown, the status and navigation bar appearance flags are set to
 * non-light, and the earlier values are put back on dispose. The image loader is shut down and the
 * video view is released when each leaves composition.
 */
package com.peldavo.claw.pages.chat.view

import android.app.Activity
import android.content.ContextWrapper
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsControllerCompat
import coil.compose.AsyncImage
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.getPageHorizontalPadding
import com.peldavo.claw.pages.chat.model.MessageType
import androidx.compose.material3.Text
import kotlin.collections.getOrNull

/**
 * Each teardown step has its own runCatching, so an exception in one step does not skip the rest
 * or escape from the calling onDispose.
 */
internal fun VideoView.releaseForMediaPreview() {
    runCatching { stopPlayback() }
    runCatching { setOnPreparedListener(null) }
    runCatching { setMediaController(null) }
}

@Composable
fun MediaPreviewScreen() {
    // Because of remember, consume runs only on the first composition, so later recompositions
    // keep the same list and start index. With an empty list the screen draws nothing at all.
    val (mediaList, incomingIndex) = remember { MediaPreviewNav.consume() }
    if (mediaList.isEmpty()) return

    val context = LocalContext.current
    // Clamps the handed-in index into the list bounds: with 3 items, 5 becomes 2 and -1 becomes 0.
    // coerceAtLeast keeps the upper bound from going below zero.
    var currentIndex by remember { mutableStateOf(incomingIndex.coerceIn(0, (mediaList.size - 1).coerceAtLeast(0))) }
    val current = mediaList.getOrNull(currentIndex) ?: return
    // Keyed on context, so a new loader is built only when the context changes. The effect below
    // shuts that loader down when it leaves composition.
    val animatedImageLoader = remember(context) { buildAnimatedImageLoader(context) }
    DisposableEffect(animatedImageLoader) {
        onDispose { animatedImageLoader.shutdown() }
    }

    // Keyed on Unit, so the bar appearance is changed once on entry and restored once when the
    // screen leaves composition.
    DisposableEffect(Unit) {
        // Unwrap the context until the hosting activity is reached
        var unwrapped = context
        // The loop also stops at a context that is not a wrapper. In that case the as? cast gives
        // null and no window is touched.
        while (unwrapped is ContextWrapper && unwrapped !is Activity) {
            unwrapped = unwrapped.baseContext
        }
        val activity = unwrapped as? Activity
        val window = activity?.window
        // With no window there is nothing to restore. An empty onDispose is still returned because
        // DisposableEffect must end with one.
        if (window == null) {
            onDispose { }
        } else {
            val insetsController = WindowInsetsControllerCompat(window, window.decorView)
            // The earlier flags are read before being forced to false, so dispose returns the bars
            // to whatever appearance they had before this screen.
            val previousIsAppearanceLightStatusBars = insetsController.isAppearanceLightStatusBars
            val previousIsAppearanceLightNavigationBars = insetsController.isAppearanceLightNavigationBars
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
            onDispose {
                insetsController.isAppearanceLightStatusBars = previousIsAppearanceLightStatusBars
                insetsController.isAppearanceLightNavigationBars = previousIsAppearanceLightNavigationBars
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(mediaList.size, currentIndex) {
                // dragX sums the horizontal movement of one gesture, with rightward movement
                // positive. Drags of 40 and 50 give 90, which is above 72 and moves to the
                // previous item unless already at the first. A gesture ending at -30 changes
                // nothing. dragX is reset on end and on cancel.
                var dragX = 0f
                detectHorizontalDragGestures(
                    onHorizontalDrag = { _, dragAmount -> dragX += dragAmount },
                    onDragEnd = {
                        // A swipe beyond 72px switches to the neighbouring item
                        when {
                            dragX > 72f && currentIndex > 0 -> currentIndex -= 1
                            dragX < -72f && currentIndex < mediaList.lastIndex -> currentIndex += 1
                        }
                        dragX = 0f
                    },
                    onDragCancel = { dragX = 0f }
                )
            }
    ) {
        // Message types other than IMAGE and VIDEO render no media, but the counter, arrows and
        // caption are still shown.
        when (current.messageType) {
            MessageType.IMAGE -> {
                AsyncImage(
                    model = current.sourceUri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                    imageLoader = animatedImageLoader
                )
            }
            MessageType.VIDEO -> {
                // The view is reused across sources, so the holder lives as long as the view and
                // the effect below releases it when the video leaves the screen.
                val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
                DisposableEffect(Unit) {
                    onDispose {
                        videoViewRef.value?.releaseForMediaPreview()
                        // Clearing the holder keeps the released view from being reached again
                        // through videoViewRef.
                        videoViewRef.value = null
                    }
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            // The holder is filled here so the dispose effect above can release
                            // this exact view.
                            videoViewRef.value = this
                            setVideoURI(Uri.parse(current.sourceUri))
                            val controller = MediaController(ctx)
                            controller.setAnchorView(this)
                            setMediaController(controller)
                            // Once the player is prepared it is set to loop and playback starts,
                            // so a video repeats until the screen or item changes.
                            setOnPreparedListener { mediaPlayer ->
                                mediaPlayer.isLooping = true
                                start()
                            }
                        }
                    },
                    update = { videoView ->
                        val uri = Uri.parse(current.sourceUri)
                        // Reload only when the shown source changes
                        if (videoView.tag != current.sourceUri) {
                            // The tag records the last source loaded through update.
                            // Recompositions for other reasons, such as the counter text, leave
                            // playback alone. Moving from one video to the next reuses the same
                            // view, and the new URI is loaded here.
                            videoView.tag = current.sourceUri
                            videoView.setVideoURI(uri)
                            videoView.start()
                        }
                    }
                )
            }
            else -> Unit
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the position counting from 1, so index 0 of 3 items passes 1 and 3 to the
            // format string.
            Text(
                text = stringResource(R.string.pages_chat_media_preview_index, currentIndex + 1, mediaList.size),
                color = Color.White,
                style = androidx.compose.ui.text.TextStyle(fontSize = 13.getDpText(), fontWeight = FontWeight.W500)
            )
            Text(
                text = stringResource(R.string.pages_chat_media_preview_close),
                color = Color.White,
                style = androidx.compose.ui.text.TextStyle(fontSize = 14.getDpText(), fontWeight = FontWeight.W600),
                modifier = Modifier.clickable { RouterManager.back() }
            )
        }

        // Arrows appear only when there is another item to move to.
        if (mediaList.size > 1) {
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "‹",
                    color = if (currentIndex > 0) Color.White else Color(0x66FFFFFF),
                    style = androidx.compose.ui.text.TextStyle(fontSize = 34.getDpText(), fontWeight = FontWeight.W500),
                    modifier = Modifier.clickable(enabled = currentIndex > 0) { if (currentIndex > 0) currentIndex -= 1 }
                )
                Text(
                    text = "›",
                    color = if (currentIndex < mediaList.lastIndex) Color.White else Color(0x66FFFFFF),
                    style = androidx.compose.ui.text.TextStyle(fontSize = 34.getDpText(), fontWeight = FontWeight.W500),
                    modifier = Modifier.clickable(enabled = currentIndex < mediaList.lastIndex) { if (currentIndex < mediaList.lastIndex) currentIndex += 1 }
                )
            }
        }

        // A caption is drawn only when it has non-whitespace text, centred at the bottom above the
        // media.
        if (current.caption.isNotBlank()) {
            Text(
                text = current.caption,
                color = Color.White,
                style = androidx.compose.ui.text.TextStyle(fontSize = 13.getDpText(), fontWeight = FontWeight.W400),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = getPageHorizontalPadding(), vertical = 24.dp)
            )
        }
    }
}
