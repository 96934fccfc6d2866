/*
 * Renders a chat voice message as a tappable bubble whose width grows with the clip length, plays
 * the clip with MediaPlayer on tap, and can show a transcript panel and an AI-generated disclaimer
 * below it. VoiceBubble keeps the player, a playing flag and an animation frame in remembered
 * state. A tap either stops the current playback or hands this bubble's key to
 * VoicePlaybackCoordinator.takeOver before creating and starting a new player. Each stop path goes
 * through stopPlayback, which releases the player, clears both state values and can also call
 * stopIfOwner. WechatVoiceGlyph draws one of three level icons picked by the animation frame,
 * mirrored for the user's own messages.
 */
package com.peldavo.claw.pages.chat.view

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.chat.model.VoiceMeta
import kotlinx.coroutines.delay

/**
 * Shows one voice message and owns its playback. Leaving composition or changing playbackKey stops
 * the clip. When transcriptVisible is true, the bubble may widen to 286dp.
 */
@Composable
fun VoiceBubble(
    messageId: String,
    voiceMeta: VoiceMeta,
    isUser: Boolean,
    compact: Boolean = false,
    transcriptVisible: Boolean = false,
    transcriptLoading: Boolean = false,
    transcriptText: String? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Whole seconds, rounded down and never below 1, so a 0ms or 900ms clip shows 1" and 2500ms
    // shows 2".
    val seconds = (voiceMeta.durationMs / 1000L).coerceAtLeast(1L).toInt()
    // Width grows 4dp per second but is clamped. For example, 5s gives 93 and is raised to 141,
    // 20s gives 153, and 40s gives 233 and is capped at 220. Clips of 17s or less all share the
    // minimum width.
    val widthDp = (73 + (seconds * 4)).coerceIn(141, 220)
    // A non-blank local file wins over the remote url. An empty result disables tapping, because
    // onClick returns early on a blank uri.
    val playableUri = voiceMeta.localUri?.takeIf { it.isNotBlank() } ?: voiceMeta.url?.takeIf { it.isNotBlank() } ?: ""
    // The identity this bubble uses with VoicePlaybackCoordinator. Each candidate is used only if
    // it is non-blank. The last fallback combines duration and the VoiceMeta hash, so it is never
    // blank.
    val playbackKey = messageId.takeIf { it.isNotBlank() }
        ?: voiceMeta.messageId?.takeIf { it.isNotBlank() }
        ?: voiceMeta.localUri?.takeIf { it.isNotBlank() }
        ?: voiceMeta.url?.takeIf { it.isNotBlank() }
        ?: "voice_${voiceMeta.durationMs}_${voiceMeta.hashCode()}"
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    // Frame 2 maps to glyph level 3, the full icon, which is shown whenever nothing is playing.
    var playIndicatorFrame by remember { mutableStateOf(2) }
    // Cycles the glyph frames while audio is playing; resets to the full glyph otherwise.
    LaunchedEffect(isPlaying) {
        if (!isPlaying) {
            playIndicatorFrame = 2
        } else {
            // Advances 2→0→1→2 every 220ms. The effect is keyed on isPlaying, so a stop cancels
            // this loop and restarts the effect, which resets the frame to 2.
            while (isPlaying) {
                playIndicatorFrame = (playIndicatorFrame + 1) % 3
                delay(220)
            }
        }
    }

    // Stops and releases the player when the bubble leaves composition or its key changes. Because
    // mediaPlayer is a delegated state read inside the lambda, the player current at dispose time
    // is released.
    DisposableEffect(playbackKey) {
        onDispose {
            stopPlayback(
                playbackKey = playbackKey,
                mediaPlayer = mediaPlayer,
                setMediaPlayer = { mediaPlayer = it },
                setIsPlaying = { isPlaying = it },
                stopOwner = true,
            )
        }
    }

    val horizontalPadding = if (compact) 10.dp else 12.dp
    val verticalPadding = if (compact) 6.dp else 11.dp
    val iconSpacing = if (compact) 3.dp else 4.dp
    // With the disclaimer shown, the bottom padding is fixed at 12dp. Otherwise it matches the top
    // padding.
    val bubbleVerticalPadding = if (showAiGeneratedDisclaimer) 12.dp else verticalPadding

    // The min and max widths are equal unless the transcript is visible, so the bubble has a fixed
    // width derived from the duration.
    Column(
        modifier = modifier
            .widthIn(
                min = widthDp.dp,
                max = if (transcriptVisible) 286.dp else widthDp.dp,
            )
            .combinedClickable(
                onLongClick = { onLongPress?.invoke() },
                onClick = {
                    if (playableUri.isBlank()) return@combinedClickable
                    if (isPlaying) {
                        // A second tap while playing acts as stop and also gives up coordinator
                        // ownership.
                        stopPlayback(
                            playbackKey = playbackKey,
                            mediaPlayer = mediaPlayer,
                            setMediaPlayer = { mediaPlayer = it },
                            setIsPlaying = { isPlaying = it },
                            stopOwner = true,
                        )
                        return@combinedClickable
                    }
                    VoicePlaybackCoordinator.takeOver(playbackKey) {
                        stopPlayback(
                            playbackKey = playbackKey,
                            mediaPlayer = mediaPlayer,
                            setMediaPlayer = { mediaPlayer = it },
                            setIsPlaying = { isPlaying = it },
                            stopOwner = false,
                        )
                    }
                    runCatching {
                        // Releases any earlier player before creating a new one. The state still
                        // points at the released instance until onSuccess or onFailure replaces
                        // it.
                        mediaPlayer?.release()
                        MediaPlayer.create(context, Uri.parse(playableUri)).apply {
                            // On natural completion the bubble cleans up itself: it clears the
                            // flag, releases and drops the player, and gives up ownership.
                            setOnCompletionListener {
                                isPlaying = false
                                runCatching { release() }
                                mediaPlayer = null
                                VoicePlaybackCoordinator.stopIfOwner(playbackKey)
                            }
                            start()
                        }
                    }.onSuccess { player ->
                        mediaPlayer = player
                        // The playing flag follows the player's real state rather than assuming
                        // start() succeeded. If the player is not playing, ownership is released
                        // right away, but the player stays in state.
                        isPlaying = player?.isPlaying == true
                        if (player == null || !player.isPlaying) {
                            VoicePlaybackCoordinator.stopIfOwner(playbackKey)
                        }
                    }.onFailure {
                        // Any exception from create or start resets the state. If the earlier
                        // player was already released above, the stop call on it throws, and
                        // stopPlayback's runCatching absorbs that.
                        stopPlayback(
                            playbackKey = playbackKey,
                            mediaPlayer = mediaPlayer,
                            setMediaPlayer = { mediaPlayer = it },
                            setIsPlaying = { isPlaying = it },
                            stopOwner = true,
                        )
                    }
                },
            )
            .padding(
                start = horizontalPadding,
                top = verticalPadding,
                end = horizontalPadding,
                bottom = bubbleVerticalPadding,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.height(if (compact) 20.dp else 22.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For other speakers the glyph comes before the duration. For the user it comes after,
            // in mirrored form.
            if (!isUser) {
                WechatVoiceGlyph(
                    frame = if (isPlaying) playIndicatorFrame else 2,
                    isUser = false,
                    color = UniClawDesignSpec.Colors.iconPrimary,
                    modifier = Modifier.padding(end = iconSpacing),
                )
            }
            Text(
                text = "${seconds}\"",
                color = UniClawDesignSpec.Colors.textPrimary,
                style = TextStyle(
                    fontSize = getDpText(14),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(22),
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            if (isUser) {
                WechatVoiceGlyph(
                    frame = if (isPlaying) playIndicatorFrame else 2,
                    isUser = true,
                    color = UniClawDesignSpec.Colors.iconPrimary,
                    modifier = Modifier.padding(start = iconSpacing),
                )
            }
        }

        if (transcriptVisible) {
            Column(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(UniClawDesignSpec.Colors.bubbleQuoteBg)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (transcriptLoading) {
                        stringResource(R.string.pages_chat_voice_to_text_loading)
                    } else {
                        // A null transcript shows as empty text when not loading.
                        transcriptText.orEmpty()
                    },
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = TextStyle(
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(22),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
                // The "done" row aligns to the bubble's outer edge: the end for the user, the
                // start for others. It is drawn even while loading.
                Row(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .align(if (isUser) Alignment.End else Alignment.Start),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(
                        painter = painterResource(R.drawable.pages_chat_transcript_done_design),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Text(
                        text = stringResource(R.string.pages_chat_voice_to_text_done),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = getDpText(12),
                            fontWeight = FontWeight.W400,
                            lineHeight = getDpText(20),
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    )
                }
            }
        }

        // The disclaimer goes below the transcript, and the 12dp bottom padding set above pairs
        // with it.
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * Shared stop routine for taps, failures and disposal. State is always cleared, even when stop or
 * release throws. If stop() throws, release() in the same block is skipped. stopOwner is false
 * only inside the takeOver callback.
 */
internal fun stopPlayback(
    playbackKey: String,
    mediaPlayer: MediaPlayer?,
    setMediaPlayer: (MediaPlayer?) -> Unit,
    setIsPlaying: (Boolean) -> Unit,
    stopOwner: Boolean,
) {
    runCatching {
        mediaPlayer?.stop()
        mediaPlayer?.release()
    }
    setMediaPlayer(null)
    setIsPlaying(false)
    if (stopOwner) {
        VoicePlaybackCoordinator.stopIfOwner(playbackKey)
    }
}

@Composable
internal fun WechatVoiceGlyph(
    frame: Int,
    isUser: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp,
) {
    // Maps frame 0, 1 and 2 to levels 1, 2 and 3. Out-of-range frames are clamped, so negatives
    // give level 1 and anything above 2 gives level 3.
    val level = (frame + 1).coerceIn(1, 3)
    val iconRes = when (level) {
        1 -> R.drawable.uniclaw_voice_play_level_1
        2 -> R.drawable.uniclaw_voice_play_level_2
        else -> R.drawable.uniclaw_voice_play_level_3
    }
    // A horizontal flip with scaleX = -1 mirrors the icon for the user's messages without separate
    // drawables.
    Box(
        modifier = if (isUser) modifier.scale(scaleX = -1f, scaleY = 1f) else modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = color,
        )
    }
}
