package com.peldavo.claw.pages.chat.view

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.chat.model.ArtifactSharePayload
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.parseArtifactSharePayload
import com.peldavo.claw.pages.chat.model.parseGroupInviteCardPayload

private val ChatMessageAvatarSize = 38.dp
private val ChatMessageHorizontalPadding = 12.dp
/**
 * Incoming rows end with 10.dp instead of the 12.dp used elsewhere, giving the wider incoming
 * column slightly more room.
 */
private val ChatIncomingMessageTrailingPadding = 10.dp

/**
 * The notice uses equal infoCard radii on all four corners, so it reads as a pill or card rather
 * than a chat bubble.
 */
private val ChatSystemNoticeShape = RoundedCornerShape(
    topStart = UniClawDesignSpec.Radius.infoCard,
    topEnd = UniClawDesignSpec.Radius.infoCard,
    bottomStart = UniClawDesignSpec.Radius.infoCard,
    bottomEnd = UniClawDesignSpec.Radius.infoCard
)

/** 文本气泡圆角统一使用消息卡片标准圆角，仅用方向角保留聊天气泡形态。 */
private val ChatSelfBubbleShape = RoundedCornerShape(
    topStart = UniClawDesignSpec.Radius.card,
    topEnd = UniClawDesignSpec.Radius.card,
    bottomStart = UniClawDesignSpec.Radius.card,
    bottomEnd = 0.dp
)

/**
 * The flat bottom-start corner points toward the peer avatar on the left.
 */
private val ChatPeerBubbleShape = RoundedCornerShape(
    topStart = UniClawDesignSpec.Radius.card,
    topEnd = UniClawDesignSpec.Radius.card,
    bottomStart = 0.dp,
    bottomEnd = UniClawDesignSpec.Radius.card
)

/**
 * Meta text (the time and sender name) uses a 10/15 size over the message style, so the badges and
 * time share one baseline height.
 */
private val ChatMessageMetaStyle: TextStyle = UniClawDesignSpec.Typography.message.copy(
    color = UniClawDesignSpec.Colors.textChatHint,
    fontSize = getDpText(10),
    lineHeight = getDpText(15)
)

@Composable
fun MessageBubble(
    message: Message,
    userAvatarUrl: String = "",
    userAvatarLabel: String = "",
    peerAvatarUrl: String = "",
    peerAvatarLabel: String = "",
    incomingSenderName: String = "",
    incomingMetaTime: String = "",
    quotedSenderName: String = "",
    showPeerButlerBadge: Boolean = false,
    showPeerAiBadge: Boolean = false,
    peerAiBadgeOwn: Boolean = false,
    highlighted: Boolean = false,
    onPeerAvatarClick: (() -> Unit)? = null,
    onPeerAvatarLongClick: (() -> Unit)? = null,
    onQuotedMessageClick: ((String) -> Unit)? = null,
    replyCount: Int = 0,
    onReplyCountClick: (() -> Unit)? = null,
    canReEdit: Boolean = false,
    onReEditClick: (() -> Unit)? = null,
    onFileClick: ((FileMeta) -> Unit)? = null,
    fileDownloading: Boolean = false,
    fileDownloadProgress: Int? = null,
    fileDownloadFailed: Boolean = false,
    voiceTranscriptVisible: Boolean = false,
    voiceTranscriptLoading: Boolean = false,
    voiceTranscriptText: String? = null,
    textToSpeechVisible: Boolean = false,
    textToSpeechLoading: Boolean = false,
    textToSpeechVoiceMeta: VoiceMeta? = null,
    textToSpeechStatusText: String? = null,
    showAiGeneratedDisclaimer: Boolean = false,
    onImageClick: ((Message) -> Unit)? = null,
    onVideoClick: ((Message) -> Unit)? = null,
    peerIsLobster: Boolean = false,
    showSystemIcon: Boolean = false,
    onRetry: (() -> Unit)? = null,
    canRetry: Boolean = false,
    onLongPress: (() -> Unit)? = null,
    onForwardRecordClick: ((ForwardRecordCard) -> Unit)? = null,
    onArtifactShareClick: ((ArtifactSharePayload) -> Unit)? = null,
    selfMentionLabels: Set<String> = emptySet(),
    mentionLabels: Set<String> = emptySet(),
    onMentionClick: ((String) -> Unit)? = null,
    imageLoader: ImageLoader,
    showIncomingAvatar: Boolean = true,
    showIncomingMeta: Boolean = true,
    useLightweightMarkdown: Boolean = false
) {
    // Card parsing runs only for TEXT messages, and only again when the type or content changes,
    // so recomposing for highlight or download progress does not re-parse the content. Non-text
    // messages always get null here.
    val forwardRecordCard = remember(message.type, message.content) {
        if (message.type == MessageType.TEXT) parseForwardRecordCard(message.content) else null
    }
    val artifactSharePayload = remember(message.type, message.content) {
        if (message.type == MessageType.TEXT) parseArtifactSharePayload(message.content) else null
    }
    val groupInviteCardPayload = remember(message.type, message.content) {
        if (message.type == MessageType.TEXT) parseGroupInviteCardPayload(message.content) else null
    }
    // Only the USER sender type counts as the local user. Every other sender type renders in the
    // incoming layout.
    val isUser = message.sender == MessageSenderType.USER
    val isImageMessage = message.type == MessageType.IMAGE
    val isVideoMessage = message.type == MessageType.VIDEO
    val hasForwardRecord = forwardRecordCard != null
    val hasArtifactShare = artifactSharePayload != null
    val hasGroupInviteCard = groupInviteCardPayload != null
    val hasFileAttachment = message.type == MessageType.FILE
    // 会话消息气泡：媒体、转发、制品、群邀请和文件卡片使用独立容器。
    val isBareContainer = isImageMessage || isVideoMessage || hasForwardRecord || hasArtifactShare ||
        hasGroupInviteCard || hasFileAttachment
    // 会话气泡最大宽度：文件、制品分享和群邀请卡片使用较窄的最大宽度。
    val messageBubbleMaxWidth = when {
        // File, artifact-share and group-invite cards cap at 278.dp and everything else at 290.dp.
        // This cap applies only to outgoing rows; incoming rows use
        // UniClawDesignSpec.Size.chatBubbleMaxWidth.
        !hasFileAttachment && !hasArtifactShare && !hasGroupInviteCard -> 290.dp
        else -> 278.dp
    }
    // A blank avatar label falls back to the raw senderUserId, so the notice text always names
    // someone even without a display name.
    val peerMessageLabel = if (peerAvatarLabel.isBlank()) {
        message.senderUserId
    } else {
        peerAvatarLabel
    }
    // The highlight fades between bgSecondary and transparent instead of switching instantly, so
    // the row background stays drawn in both states.
    val rowHighlightColor by animateColorAsState(
        targetValue = when {
            highlighted -> UniClawDesignSpec.Colors.bgSecondary
            else -> Color.Transparent
        },
        label = "message_row_highlight"
    )
    // Highlighted rows gain 8.dp of vertical padding so the animated background has room around
    // the bubble. At 0.dp an unhighlighted row adds no extra height.
    val rowHighlightPadding = if (highlighted) 8.dp else 0.dp
    // A retracted message renders as a centred notice whatever its type, so this check must stay
    // ahead of the normal bubble branch.
    if (message.isRetracted() || message.type == MessageType.SYSTEM) {
        val noticeText = buildSystemNoticeText(
            message = message,
            senderLabel = peerMessageLabel,
            isUser = isUser,
            showReEdit = canReEdit && onReEditClick != null
        )
        // The tag "re_edit" must match the tag buildSystemNoticeText attaches. If no such range
        // exists, the notice falls back to plain, non-clickable text.
        val reEditAnnotations = noticeText.getStringAnnotations(
            tag = "re_edit",
            start = 0,
            end = noticeText.length
        )
        val noticeStyle = TextStyle(
            color = UniClawDesignSpec.Colors.textSecondary,
            fontSize = getDpText(12),
            fontWeight = FontWeight.W400,
            textAlign = TextAlign.Center,
            lineHeight = getDpText(18)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(rowHighlightColor, RoundedCornerShape(12.dp))
                .padding(horizontal = ChatMessageHorizontalPadding, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .clip(ChatSystemNoticeShape)
                    .background(UniClawDesignSpec.Colors.bgSurface)
                    .border(
                        width = 0.5.dp,
                        color = UniClawDesignSpec.Colors.borderDefault,
                        shape = ChatSystemNoticeShape
                    )
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            ) {
                // Both a re_edit range and a callback are required. showReEdit already needs the
                // callback, but checking it here also lets the call below run without a null
                // check.
                if (reEditAnnotations.isNotEmpty() && onReEditClick != null) {
                    ClickableText(
                        text = noticeText,
                        style = noticeStyle,
                        onClick = { offset ->
                            if (noticeText.getStringAnnotations("re_edit", offset, offset).isNotEmpty()) {
                                onReEditClick.invoke()
                            }
                        }
                    )
                } else {
                    Text(
                        text = noticeText,
                        style = noticeStyle,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    } else {
        if (isUser) {
            // 自己的消息：时间在气泡上方右对齐
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(rowHighlightColor, RoundedCornerShape(12.dp))
                    .padding(horizontal = ChatMessageHorizontalPadding, vertical = rowHighlightPadding),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.widthIn(max = messageBubbleMaxWidth),
                    horizontalAlignment = Alignment.End
                ) {
                    // 时间在气泡上方
                    if (incomingMetaTime.isNotBlank()) {
                        // The time row is omitted when the time is blank, so no empty 4.dp gap
                        // appears above the bubble.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = incomingMetaTime, maxLines = 1, style = ChatMessageMetaStyle)
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The 6.dp gap is added only for SENDING and FAILED. Keep this status list
                        // in step with the states in which OutgoingSendStateIndicator draws
                        // something, or the bubble will sit misaligned.
                        OutgoingSendStateIndicator(message.status, canRetry, onRetry)
                        if (message.status == MessageStatus.SENDING || message.status == MessageStatus.FAILED) {
                            Spacer(modifier = Modifier.width(6.dp))
                        }
                        // The shadow comes before the clip and uses clip = false so it is drawn
                        // outside the clipped shape. The 2.dp bgSurface border is drawn inside the
                        // clip, and the 0.5.dp highlight border is layered on top of it.
                        Box(
                            modifier = (if (isBareContainer) Modifier else Modifier
                                .shadow(
                                    elevation = UniClawDesignSpec.Effect.chatBubbleShadowElevation,
                                    shape = ChatSelfBubbleShape,
                                    clip = false,
                                    ambientColor = UniClawDesignSpec.Effect.chatBubbleShadowColor,
                                    spotColor = UniClawDesignSpec.Effect.chatBubbleShadowColor
                                )
                                .clip(ChatSelfBubbleShape)
                                .background(UniClawDesignSpec.Colors.bubbleSelfBg)
                                .border(
                                    width = 2.dp,
                                    color = UniClawDesignSpec.Colors.bgSurface,
                                    shape = ChatSelfBubbleShape
                                )
                                .then(if (highlighted) Modifier.border(0.5.dp, UniClawDesignSpec.Colors.borderStrong, ChatSelfBubbleShape) else Modifier))
                                .combinedClickable(
                                    onLongClick = { onLongPress?.invoke() },
                                    onClick = { }
                                )
                        ) {
                            // Own messages never show the AI-generated disclaimer, whatever
                            // showAiGeneratedDisclaimer says.
                            MessageBubbleContent(
                                message = message,
                                isUser = true,
                                replyCount = replyCount,
                                onReplyCountClick = onReplyCountClick,
                                onForwardRecordClick = onForwardRecordClick,
                                forwardRecordCard = forwardRecordCard,
                                onArtifactShareClick = onArtifactShareClick,
                                artifactSharePayload = artifactSharePayload,
                                groupInviteCardPayload = groupInviteCardPayload,
                                onFileClick = onFileClick,
                                fileDownloading = fileDownloading,
                                fileDownloadProgress = fileDownloadProgress,
                                fileDownloadFailed = fileDownloadFailed,
                                showAiGeneratedDisclaimer = false,
                                onImageClick = onImageClick,
                                onVideoClick = onVideoClick,
                                onLongPress = onLongPress,
                                selfMentionLabels = selfMentionLabels,
                                mentionLabels = mentionLabels,
                                onMentionClick = onMentionClick,
                                imageLoader = imageLoader,
                                useLightweightMarkdown = useLightweightMarkdown
                            )
                        }
                    }
                    MessageSupplementContent(
                        message = message,
                        isUser = true,
                        quotedSenderName = quotedSenderName,
                        onQuotedMessageClick = onQuotedMessageClick,
                        voiceTranscriptVisible = voiceTranscriptVisible,
                        voiceTranscriptLoading = voiceTranscriptLoading,
                        voiceTranscriptText = voiceTranscriptText,
                        textToSpeechVisible = textToSpeechVisible,
                        textToSpeechLoading = textToSpeechLoading,
                        textToSpeechVoiceMeta = textToSpeechVoiceMeta,
                        textToSpeechStatusText = textToSpeechStatusText,
                        onLongPress = onLongPress
                    )
                }
                // The outgoing avatar comes after the bubble column, so it sits at the right edge
                // of the row.
                Spacer(modifier = Modifier.width(UniClawDesignSpec.Spacing.avatarContentGap))
                UserAvatar(
                    url = userAvatarUrl,
                    label = userAvatarLabel
                )
            }
        } else {
            // 对方消息：头像在左侧，气泡在右侧。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(rowHighlightColor, RoundedCornerShape(12.dp))
                    .padding(
                        start = ChatMessageHorizontalPadding,
                        top = rowHighlightPadding,
                        end = ChatIncomingMessageTrailingPadding,
                        bottom = rowHighlightPadding
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // When the avatar is hidden, a spacer of ChatMessageAvatarSize keeps the bubble at
                // the same indent as rows that show an avatar. This only holds while ClawAvatar
                // matches that size.
                if (showIncomingAvatar) {
                    Box(
                        modifier = if (onPeerAvatarClick != null || onPeerAvatarLongClick != null) {
                            Modifier
                                .clip(CircleShape)
                                .combinedClickable(
                                    onLongClick = { onPeerAvatarLongClick?.invoke() },
                                    onClick = { onPeerAvatarClick?.invoke() }
                                )
                        } else {
                            Modifier
                        }
                    ) {
                        ClawAvatar(
                            url = peerAvatarUrl,
                            label = peerAvatarLabel,
                            isLobster = peerIsLobster,
                            showSystemIcon = showSystemIcon
                        )
                    }
                } else {
                    Spacer(modifier = Modifier.size(ChatMessageAvatarSize))
                }
                Spacer(modifier = Modifier.width(UniClawDesignSpec.Spacing.avatarContentGap))
                // Incoming width comes from the design spec, not messageBubbleMaxWidth, so the
                // narrower card cap does not affect incoming rows.
                Column(
                    modifier = Modifier.widthIn(max = UniClawDesignSpec.Size.chatBubbleMaxWidth),
                    horizontalAlignment = Alignment.Start
                ) {
                    if (showIncomingMeta) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (showPeerAiBadge) {
                                // Badges on the viewer's own agent use brandPink, and all others
                                // use textLink. The fill is the same tint at 10% alpha.
                                val badgeTint = if (peerAiBadgeOwn) {
                                    UniClawDesignSpec.Colors.brandPink
                                } else {
                                    UniClawDesignSpec.Colors.textLink
                                }
                                ChatMetaBadge(
                                    stringResource(R.string.common_badge_ai),
                                    badgeTint,
                                    badgeTint.copy(alpha = 0.1f)
                                )
                            }
                            if (incomingSenderName.isNotBlank()) {
                                Text(
                                    text = incomingSenderName,
                                    modifier = Modifier.padding(start = if (showPeerAiBadge) 4.dp else 0.dp),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = ChatMessageMetaStyle
                                )
                            }
                            if (showPeerButlerBadge) {
                                ChatMetaBadge(
                                    text = stringResource(R.string.pages_chat_group_role_lobster),
                                    color = UniClawDesignSpec.Colors.iconPrimary,
                                    backgroundColor = UniClawDesignSpec.Colors.bgSecondary,
                                    modifier = Modifier.padding(start = if (showPeerAiBadge || incomingSenderName.isNotBlank()) 4.dp else 0.dp)
                                )
                            }
                            // Unlike outgoing rows, the incoming time is always composed, even
                            // when blank. Its 4.dp indent applies only if an AI badge, a name or a
                            // butler badge precedes it. For example, a row showing only the time
                            // gets 0.dp.
                            Text(
                                text = incomingMetaTime,
                                modifier = Modifier.padding(
                                    start = if (showPeerAiBadge || incomingSenderName.isNotBlank() || showPeerButlerBadge) 4.dp else 0.dp
                                ),
                                maxLines = 1,
                                style = ChatMessageMetaStyle
                            )
                        }
                    }
                    // Peer bubbles have no shadow and no 2.dp surface border. Only the 0.5.dp
                    // highlight border is added when highlighted.
                    val peerBubbleModifier = if (isBareContainer) Modifier else Modifier
                        .clip(ChatPeerBubbleShape)
                        .background(UniClawDesignSpec.Colors.bubblePeerBg)
                        .then(if (highlighted) Modifier.border(0.5.dp, UniClawDesignSpec.Colors.borderStrong, ChatPeerBubbleShape) else Modifier)
                    // The top padding comes before the bubble modifier, so the 4.dp gap under the
                    // meta row lies outside the background. It is dropped when the meta row is
                    // hidden.
                    Box(
                        modifier = Modifier
                            .padding(top = if (showIncomingMeta) 4.dp else 0.dp)
                            .then(peerBubbleModifier)
                            .combinedClickable(
                                onLongClick = { onLongPress?.invoke() },
                                onClick = { }
                            )
                    ) {
                        MessageBubbleContent(
                            message = message,
                            isUser = false,
                            replyCount = replyCount,
                            onReplyCountClick = onReplyCountClick,
                            onForwardRecordClick = onForwardRecordClick,
                            forwardRecordCard = forwardRecordCard,
                            onArtifactShareClick = onArtifactShareClick,
                            artifactSharePayload = artifactSharePayload,
                            groupInviteCardPayload = groupInviteCardPayload,
                            onFileClick = onFileClick,
                            fileDownloading = fileDownloading,
                            fileDownloadProgress = fileDownloadProgress,
                            fileDownloadFailed = fileDownloadFailed,
                            showAiGeneratedDisclaimer = showAiGeneratedDisclaimer,
                            onImageClick = onImageClick,
                            onVideoClick = onVideoClick,
                            onLongPress = onLongPress,
                            selfMentionLabels = selfMentionLabels,
                            mentionLabels = mentionLabels,
                            onMentionClick = onMentionClick,
                            imageLoader = imageLoader,
                            useLightweightMarkdown = useLightweightMarkdown
                        )
                    }
                    MessageSupplementContent(
                        message = message,
                        isUser = false,
                        quotedSenderName = quotedSenderName,
                        onQuotedMessageClick = onQuotedMessageClick,
                        voiceTranscriptVisible = voiceTranscriptVisible,
                        voiceTranscriptLoading = voiceTranscriptLoading,
                        voiceTranscriptText = voiceTranscriptText,
                        textToSpeechVisible = textToSpeechVisible,
                        textToSpeechLoading = textToSpeechLoading,
                        textToSpeechVoiceMeta = textToSpeechVoiceMeta,
                        textToSpeechStatusText = textToSpeechStatusText,
                        onLongPress = onLongPress
                    )
                }
            }
        }
    }
}
