package com.peldavo.claw.pages.chat.view

import android.widget.VideoView
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

private val MediaPreviewShape = RoundedCornerShape(12.dp)
private val ChatMessageAvatarSize: Dp = UniClawDesignSpec.Size.chatAvatar
private val ChatMessageHorizontalPadding: Dp = 16.dp
/**
 * Incoming messages keep 12dp more trailing space than the outer edge: 16 + 12 = 28dp.
 */
private val ChatIncomingMessageTrailingPadding: Dp = ChatMessageHorizontalPadding + 12.dp
/**
 * Compose clamps corner radius to half the shorter side, so 999dp always renders the notice as a
 * pill.
 */
private val ChatSystemNoticeShape = RoundedCornerShape(999.dp)
private val ChatSelfBubbleShape = UniClawDesignSpec.Radius.userBubble
private val ChatPeerBubbleShape = UniClawDesignSpec.Radius.aiBubble
private val ChatQuoteBubbleShape = RoundedCornerShape(UniClawDesignSpec.Radius.bubble)
private val ChatBubbleTextStyle: TextStyle = UniClawDesignSpec.Type.bubble
private val ChatMessageMetaStyle: TextStyle = UniClawDesignSpec.Type.meta
private val ChatMentionTextColor = UniClawDesignSpec.Colors.green700
private val ChatMentionChipBackgroundColor = UniClawDesignSpec.Colors.brandGreen
private const val MediaMaxHeightRatio = 0.33f
private const val MediaMaxWidthRatio = 0.56f
private const val ReEditAnnotationTag = "re_edit"
private val MediaPreviewBorderColor = UniClawDesignSpec.Colors.borderStrong

// Stops playback and detaches listeners, ignoring any failure from each step.
internal fun VideoView.releaseForMessageBubble() {
    runCatching { stopPlayback() }
    // Each call has its own runCatching, so a throw from stopPlayback still lets both listeners be
    // cleared.
    runCatching { setOnPreparedListener(null) }
    runCatching { setOnErrorListener(null) }
}
