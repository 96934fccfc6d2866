package com.peldavo.claw.pages.chat.view

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleFilled
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

private val MediaPreviewShape = RoundedCornerShape(UniClawDesignSpec.Radius.media)

private val MediaPreviewBorderColor = Color(0xFF26223A)

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MediaVideoContent(
    playableUri: String,
    previewUri: String,
    width: Int?,
    height: Int?,
    uploadProgress: Int? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
    onPreviewClick: (() -> Unit)? = null
) {
    val previewSize = rememberMediaPreviewSize(width, height)
    // Resets to not playing whenever the video URI or the click handler changes, so a reused
    // bubble never starts out playing.
    var isPlaying by remember(playableUri, onPreviewClick) { mutableStateOf(false) }
    // A preview equal to the playable URI would hand the video itself to the image loader, so it
    // counts as no preview and the first frame is shown instead.
    val hasPreview = previewUri.isNotBlank() && previewUri != playableUri
    var mediaModifier = Modifier
        .width(previewSize.first)
    // With the disclaimer, the clip and border go around the whole column so the video and the
    // disclaimer share one outline. Otherwise only the preview box gets them, so exactly one
    // border is ever drawn.
    if (showAiGeneratedDisclaimer) {
        mediaModifier = mediaModifier
            .clip(MediaPreviewShape)
            .background(UniClawDesignSpec.Colors.bgSurface)
            .border(
                0.5.dp,
                MediaPreviewBorderColor,
                MediaPreviewShape
            )
    }
    Column(
        modifier = mediaModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        var previewModifier = Modifier
            .width(previewSize.first)
            .height(previewSize.second)
        if (!showAiGeneratedDisclaimer) {
            previewModifier = previewModifier.clip(MediaPreviewShape)
        }
        previewModifier = previewModifier
            .background(Color(0xFF101010))
            .then(
                if (showAiGeneratedDisclaimer) {
                    Modifier
                } else {
                    Modifier.border(
                        0.5.dp,
                        MediaPreviewBorderColor,
                        MediaPreviewShape
                    )
                }
            )
            .combinedClickable(
                onClick = {
                    onPreviewClick?.invoke() ?: run { isPlaying = !isPlaying }
                },
                onLongClick = { onLongPress?.invoke() }
            )
        Box(
            modifier = previewModifier,
            contentAlignment = Alignment.Center
        ) {
            // Plays inline only when there is no external handler, matching the click rule above.
            if (isPlaying && playableUri.isNotBlank() && onPreviewClick == null) {
                var videoViewRef by remember(playableUri) { mutableStateOf<VideoView?>(null) }
                // Stops playback when the player leaves composition or the URI changes, so audio
                // does not keep running after the bubble is gone.
                DisposableEffect(playableUri) {
                    onDispose {
                        videoViewRef?.stopPlayback()
                        videoViewRef = null
                    }
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        VideoView(context).apply {
                            videoViewRef = this
                            // The tag records which URI is loaded, so update reloads only when the
                            // URI really changed instead of restarting on every recomposition.
                            tag = playableUri
                            setVideoURI(Uri.parse(playableUri))
                            setOnPreparedListener { mediaPlayer ->
                                mediaPlayer.isLooping = true
                                start()
                            }
                        }
                    },
                    update = { videoView ->
                        if (videoView.tag != playableUri) {
                            videoView.tag = playableUri
                            videoView.setVideoURI(Uri.parse(playableUri))
                        }
                        if (!videoView.isPlaying) {
                            videoView.start()
                        }
                    }
                )
            } else {
                if (hasPreview) {
                    AsyncImage(
                        model = previewUri,
                        contentDescription = stringResource(R.string.pages_chat_video_play),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else if (playableUri.isNotBlank()) {
                    var videoViewRef by remember(playableUri) { mutableStateOf<VideoView?>(null) }
                    DisposableEffect(playableUri) {
                        onDispose {
                            videoViewRef?.stopPlayback()
                            videoViewRef = null
                        }
                    }
                    // Without a preview image, show the first frame of the video as a paused thumbnail
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            VideoView(context).apply {
                                videoViewRef = this
                                tag = playableUri
                                setVideoURI(Uri.parse(playableUri))
                                setOnPreparedListener { mediaPlayer ->
                                    mediaPlayer.isLooping = false
                                    // Seeking to 1 ms and pausing makes the view render one still
                                    // frame as a thumbnail.
                                    seekTo(1)
                                    pause()
                                }
                                // Returning true marks the error as handled, which stops VideoView
                                // from showing its own error dialog, so a broken video just leaves
                                // the dark box.
                                setOnErrorListener { _, _, _ -> true }
                            }
                        },
                        update = { videoView ->
                            if (videoView.tag != playableUri) {
                                videoView.tag = playableUri
                                videoView.setVideoURI(Uri.parse(playableUri))
                            }
                            videoView.seekTo(1)
                        }
                    )
                }
                // The play icon shows whenever the video is not playing inline, even when neither
                // an image nor a frame could be shown.
                Icon(
                    imageVector = Icons.Outlined.PlayCircleFilled,
                    contentDescription = stringResource(R.string.pages_chat_video_play),
                    modifier = Modifier.size(54.dp),
                    tint = Color.White
                )
            }
        }
        uploadProgress?.let { progress ->
            Text(
                text = stringResource(R.string.pages_chat_status_uploading, progress.coerceIn(0, 99)),
                modifier = Modifier.padding(
                    start = UniClawDesignSpec.Spacing.bubblePadding,
                    top = 6.dp,
                    end = UniClawDesignSpec.Spacing.bubblePadding,
                    bottom = if (showAiGeneratedDisclaimer) 0.dp else UniClawDesignSpec.Spacing.bubblePadding
                ),
                style = UniClawDesignSpec.Type.read,
                color = UniClawDesignSpec.Colors.textRead
            )
        }
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(
                modifier = Modifier.padding(
                    start = UniClawDesignSpec.Spacing.bubblePadding,
                    top = 8.dp,
                    end = UniClawDesignSpec.Spacing.bubblePadding,
                    bottom = 12.dp
                )
            )
        }
    }
}
