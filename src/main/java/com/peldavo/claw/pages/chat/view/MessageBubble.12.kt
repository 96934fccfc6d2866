package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.UniClawAvatarFrame
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

private val ChatMessageAvatarSize = 0.dp

// Fits the media preview into a share of the screen while keeping its aspect ratio,
// with both sides kept at or above the minimum preview size.
@Composable
private fun rememberMediaPreviewSize(
    width: Int?,
    height: Int?,
): Pair<Dp, Dp> {
    val configuration = LocalConfiguration.current
    // Both caps are floored at 50dp, the same as minPreviewSize, so the coerceIn ranges below are
    // never empty. coerceIn throws when its minimum exceeds its maximum.
    val maxWidth =
        (configuration.screenWidthDp * 0.56f).dp
            .coerceAtLeast(50.dp)
    val maxHeight =
        (configuration.screenHeightDp * 0.33f).dp
            .coerceAtLeast(50.dp)
    // Extreme shapes are clamped to between 0.4 and 2.4. Missing or non-positive dimensions fall
    // back to a square.
    val ratio =
        if (width != null && height != null && width > 0 && height > 0) {
            (width.toFloat() / height.toFloat())
                .coerceIn(
                    0.4f,
                    2.4f,
                )
        } else {
            1.0f
        }
    var previewWidth = maxWidth
    // Fit to the width cap first, then shrink to the height cap. With a 400x800dp screen and a
    // 1000x2000 image, the caps are 224dp and 264dp, the ratio is 0.5, and 224x448 becomes
    // 132x264.
    var previewHeight = previewWidth / ratio
    if (previewHeight > maxHeight) {
        previewHeight = maxHeight
        previewWidth = previewHeight * ratio
    }
    val minPreviewSize = 50.dp
    // Once either side is lifted to the minimum, the other side is clamped to its cap, so the
    // aspect ratio may no longer hold.
    if (previewWidth < minPreviewSize) {
        previewWidth = minPreviewSize
        previewHeight = (previewWidth / ratio).coerceIn(minPreviewSize, maxHeight)
    }
    if (previewHeight < minPreviewSize) {
        previewHeight = minPreviewSize
        previewWidth = (previewHeight * ratio).coerceIn(minPreviewSize, maxWidth)
    }
    return previewWidth to previewHeight
}

@Composable
private fun UserAvatar(
    avatarUrl: String,
    label: String,
) {
    AvatarView(
        label = label,
        isGroup = false,
        size = ChatMessageAvatarSize,
        remoteUrl = avatarUrl,
        senderName = stringResource(R.string.pages_chat_sender_user),
    )
}

@Composable
private fun ClawAvatar(
    avatarUrl: String,
    label: String,
    isLobster: Boolean,
    showSystemIcon: Boolean = false,
) {
    if (avatarUrl.isNotBlank()) {
        AvatarView(
            label = label.ifBlank { stringResource(R.string.pages_conversationlist_default_claw_name) },
            isGroup = isLobster,
            size = ChatMessageAvatarSize,
            remoteUrl = avatarUrl,
            senderName = stringResource(R.string.pages_conversationlist_default_claw_name),
            role = if (isLobster) AvatarRole.LOBSTER else AvatarRole.USER,
        )
        // The early return keeps the framed fallback from also being drawn.
        return
    }

    // Without a remote avatar, show the system mark or a local avatar inside a framed surface.
    UniClawAvatarFrame(
        size = ChatMessageAvatarSize,
        containerColor = UniClawDesignSpec.Colors.bgSurface,
    ) {
        if (showSystemIcon) {
            Image(
                painter = painterResource(R.drawable.pages_login_uniclaw_mark),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        } else {
            AvatarView(
                label = label.ifBlank { stringResource(R.string.pages_conversationlist_default_claw_name) },
                isGroup = isLobster,
                size = ChatMessageAvatarSize,
                modifier = Modifier.fillMaxSize(),
                remoteUrl = "",
                senderName = stringResource(R.string.pages_conversationlist_default_claw_name),
                role = if (isLobster) AvatarRole.LOBSTER else AvatarRole.USER,
            )
        }
    }
}
