package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import kotlin.collections.emptySet

private val MediaPreviewShape = RoundedCornerShape(11.dp)
private val MediaPreviewBorderColor = UniClawDesignSpec.Colors.borderSubtle.copy(alpha = 0.72f)
private val ChatBubbleTextStyle = TextStyle()
private val ImagePlaceholderColor = Color(0xFF101010)

// Renders a media message bubble: the preview image, the upload progress,
// the caption and the AI-generated disclaimer.
@Composable
private fun MediaImageContent(
    previewUri: String,
    caption: String,
    width: Int?,
    height: Int?,
    uploadProgress: Int? = null,
    onLongPress: (() -> Unit)? = null,
    selfMentionLabels: Set<String> = emptySet(),
    mentionLabels: Set<String> = emptySet(),
    onMentionClick: ((String) -> Unit)? = null,
    imageLoader: ImageLoader,
    showAiGeneratedDisclaimer: Boolean = false,
    onPreviewClick: (() -> Unit)? = null,
) {
    val (previewWidth, previewHeight) = rememberMediaPreviewSize(width, height)
    Column(
        modifier = Modifier
            .width(previewWidth)
            .then(
                if (showAiGeneratedDisclaimer) {
                    // With the disclaimer shown, the clip, surface background and border move to
                    // the whole column. The image, caption and disclaimer then share one rounded
                    // frame instead of only the image being framed.
                    Modifier
                        .clip(MediaPreviewShape)
                        .background(UniClawDesignSpec.Colors.bgSurface)
                        .border(
                            width = 0.5.dp,
                            color = MediaPreviewBorderColor,
                            shape = MediaPreviewShape,
                        )
                } else {
                    Modifier
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .width(previewWidth)
                .height(previewHeight)
                .then(if (!showAiGeneratedDisclaimer) Modifier.clip(MediaPreviewShape) else Modifier)
                .background(ImagePlaceholderColor)
                .then(
                    if (!showAiGeneratedDisclaimer) {
                        Modifier.border(
                            width = 0.5.dp,
                            color = MediaPreviewBorderColor,
                            shape = MediaPreviewShape,
                        )
                    } else {
                        Modifier
                    },
                )
                .then(
                    if (onPreviewClick != null) {
                        // A long press is always registered while a preview click exists. When
                        // onLongPress is null it does nothing. The wrapper is rebuilt only when
                        // onLongPress changes.
                        val onLongClick = remember(onLongPress) { { onLongPress?.invoke() } }
                        Modifier.combinedClickable(
                            onClick = onPreviewClick,
                            onLongClick = onLongClick,
                        )
                    } else {
                        // Without a preview click, a long-press callback still needs
                        // combinedClickable, so the tap is a no-op. With neither callback the
                        // preview gets no click handling at all.
                        onLongPress?.let { callback ->
                            Modifier.combinedClickable(onClick = {}, onLongClick = callback)
                        } ?: Modifier
                    },
                ),
        ) {
            // Crop fills the fixed preview size, and the placeholder colour shows until the image
            // loads.
            AsyncImage(
                model = previewUri,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (uploadProgress != null) {
            // The shown percentage is capped at 99 while uploading, so 100 displays as 99 and -5
            // as 0.
            Text(
                text = stringResource(R.string.pages_chat_status_uploading, uploadProgress.coerceIn(0, 99)),
                color = UniClawDesignSpec.Colors.textRead,
                style = UniClawDesignSpec.Type.read,
                modifier = Modifier.padding(
                    start = UniClawDesignSpec.Spacing.bubblePadding,
                    top = 6.dp,
                    end = UniClawDesignSpec.Spacing.bubblePadding,
                ),
            )
        }
        // Blank or whitespace-only captions render nothing.
        if (caption.isNotBlank()) {
            MarkdownMessageText(
                text = caption,
                modifier = Modifier.padding(
                    start = UniClawDesignSpec.Spacing.bubblePadding,
                    top = 8.dp,
                    end = UniClawDesignSpec.Spacing.bubblePadding,
                    bottom = if (showAiGeneratedDisclaimer) {
                        // The caption drops its bottom padding because the disclaimer below adds
                        // its own 8.dp top padding.
                        0.dp
                    } else {
                        UniClawDesignSpec.Spacing.bubblePadding
                    },
                ),
                style = ChatBubbleTextStyle,
                color = UniClawDesignSpec.Colors.textPrimary,
                selfMentionLabels = selfMentionLabels,
                mentionLabels = mentionLabels,
                onMentionClick = onMentionClick,
                onLongPress = onLongPress,
            )
        }
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(
                modifier = Modifier.padding(
                    start = UniClawDesignSpec.Spacing.bubblePadding,
                    top = 8.dp,
                    end = UniClawDesignSpec.Spacing.bubblePadding,
                    bottom = 12.dp,
                ),
            )
        }
    }
}
