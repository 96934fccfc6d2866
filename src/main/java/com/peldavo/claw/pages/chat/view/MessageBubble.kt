/*
 * Draws one chat message row in Compose and parses the text formats that some rows show as cards.
 * MessageBubble picks a centred notice for retracted and system messages, or an outgoing or
 * incoming row. Those rows hand the body to MessageBubbleContent, and quotes, transcripts and
 * text-to-speech to MessageSupplementContent beneath it. Text content is parsed once per type and
 * content into forward-record, artifact-share or group-invite payloads; these, like media and
 * files, drop the bubble background. A line-based markdown renderer tags mentions with
 * ChatMentionAnnotationTag for tap lookup, and image and video previews share one sizing rule.
 */
package com.peldavo.claw.pages.chat.view

import android.widget.VideoView
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import android.net.Uri
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleFilled
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.viewinterop.AndroidView
import coil.ImageLoader
import coil.compose.AsyncImage
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.UniClawAvatarFrame
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.pages.chat.model.ArtifactSharePayload
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.ForwardRecordPayloadItem
import com.peldavo.claw.pages.chat.model.GroupInviteCardPayload
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.parseArtifactSharePayload
import com.peldavo.claw.pages.chat.model.parseForwardRecordPayload
import com.peldavo.claw.pages.chat.model.parseGroupInviteCardPayload
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.emptySet

/**
 * Shared corner shape for image and video previews. When the AI disclaimer is shown, it clips the
 * whole media card instead of just the preview box.
 */
internal val MediaPreviewShape = RoundedCornerShape(12.dp)
internal val ChatMessageAvatarSize: Dp = UniClawDesignSpec.Size.chatAvatar
internal val ChatMessageHorizontalPadding: Dp = 16.dp
/**
 * Incoming rows end with 16 + 12 = 28dp of padding, so peer bubbles stop 12dp further from the
 * screen edge than outgoing rows do.
 */
internal val ChatIncomingMessageTrailingPadding: Dp = ChatMessageHorizontalPadding + 12.dp
/**
 * A 999dp corner radius is larger than half of any notice height, so the notice always draws as a
 * pill with fully round ends.
 */
internal val ChatSystemNoticeShape = RoundedCornerShape(999.dp)
internal val ChatSelfBubbleShape = UniClawDesignSpec.Radius.userBubble
internal val ChatPeerBubbleShape = UniClawDesignSpec.Radius.aiBubble
/**
 * Rounded shape shared by the quote preview, voice transcript and text-to-speech blocks in
 * MessageSupplementContent.
 */
internal val ChatQuoteBubbleShape = RoundedCornerShape(UniClawDesignSpec.Radius.bubble)
internal val ChatBubbleTextStyle: TextStyle = UniClawDesignSpec.Type.bubble
internal val ChatMessageMetaStyle: TextStyle = UniClawDesignSpec.Type.meta
/**
 * Mentions of other people get only this text colour; mentions of the current user or of everyone
 * get the chip background below. buildLightweightAnnotatedText makes that choice.
 */
private val ChatMentionTextColor = UniClawDesignSpec.Colors.green700
private val ChatMentionChipBackgroundColor = UniClawDesignSpec.Colors.brandGreen
/**
 * Preview size fractions of screen height and width; rememberMediaPreviewSize applies the same
 * 0.33 and 0.56 as inline literals.
 */
internal const val MediaMaxHeightRatio = 0.33f
internal const val MediaMaxWidthRatio = 0.56f
/**
 * Same value as the tag MessageBubble looks up in the system notice text to decide whether the
 * notice gets a tap target.
 */
internal const val ReEditAnnotationTag = "re_edit"
internal val MediaPreviewBorderColor = UniClawDesignSpec.Colors.borderStrong

// Stops playback and detaches listeners, ignoring any failure from each step.
internal fun VideoView.releaseForMessageBubble() {
    runCatching { stopPlayback() }
    runCatching { setOnPreparedListener(null) }
    runCatching { setOnErrorListener(null) }
}

/**
 * Renders a whole message row; message and imageLoader are the only arguments without defaults.
 * Most parameters are forwarded untouched to MessageBubbleContent or MessageSupplementContent, so
 * a new display option has to be threaded through both the outgoing and the incoming branch. The
 * highlighted flag tints the row, adds vertical padding and draws a thin border on regular
 * bubbles.
 */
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
    // Each parser runs only when the type or content changes, and only for TEXT messages; other
    // types get null. A text message is tried against all three formats independently, so one that
    // matches several yields several non-null payloads.
    val forwardRecordCard = remember(message.type, message.content) {
        if (message.type == MessageType.TEXT) parseForwardRecordCard(message.content) else null
    }
    val artifactSharePayload = remember(message.type, message.content) {
        if (message.type == MessageType.TEXT) parseArtifactSharePayload(message.content) else null
    }
    val groupInviteCardPayload = remember(message.type, message.content) {
        if (message.type == MessageType.TEXT) parseGroupInviteCardPayload(message.content) else null
    }
    // Only USER senders take the right-aligned outgoing layout; every other sender type uses the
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
        // Worked values: a plain text or image message gets 290dp, and a file, artifact share or
        // group invite gets 278dp. This limit is applied only in the outgoing branch; incoming
        // bubbles use UniClawDesignSpec.Size.chatBubbleMaxWidth.
        !hasFileAttachment && !hasArtifactShare && !hasGroupInviteCard -> 290.dp
        else -> 278.dp
    }
    // Falls back to the raw sender id when no display label is given. The result is used only as
    // the sender name inside the system notice text.
    val peerMessageLabel = if (peerAvatarLabel.isBlank()) {
        message.senderUserId
    } else {
        peerAvatarLabel
    }
    // Animates between the highlight tint and transparent whenever highlighted flips, so jumping
    // to a message fades the row in and out instead of snapping.
    val rowHighlightColor by animateColorAsState(
        targetValue = when {
            highlighted -> UniClawDesignSpec.Colors.bgSecondary
            else -> Color.Transparent
        },
        label = "message_row_highlight"
    )
    // This vertical padding appears only while highlighted, giving the tinted background 8dp of
    // room above and below the bubble. The notice row keeps its own fixed 8dp instead.
    val rowHighlightPadding = if (highlighted) 8.dp else 0.dp
    // A retraction wins over the message type: a retracted image or file shows only the notice,
    // never its content.
    if (message.isRetracted || message.type == MessageType.SYSTEM) {
        // Re-edit is passed as true to buildSystemNoticeText only when the caller allows it and a
        // callback also exists.
        val noticeText = buildSystemNoticeText(
            message = message,
            senderName = peerMessageLabel,
            isSelf = isUser,
            canReEdit = canReEdit && onReEditClick != null
        )
        // Scanning the full text for re_edit annotations decides below whether the notice needs
        // tappable text at all.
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
        // The full-width row centres the pill, and the highlight tint is painted behind the whole
        // row rather than behind the pill.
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
                // ClickableText is used only when the notice text carries a re_edit span and a
                // callback exists; otherwise a plain Text keeps the notice free of click handling.
                if (reEditAnnotations.isNotEmpty() && onReEditClick != null) {
                    ClickableText(
                        text = noticeText,
                        style = noticeStyle,
                        onClick = { offset ->
                            if (noticeText.getStringAnnotations("re_edit", offset, offset).isNotEmpty()) {
                                // Taps are checked against the exact character offset, so only a
                                // tap inside the re_edit span triggers the callback. Taps
                                // elsewhere on the notice do nothing.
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
        // Outgoing layout: the time, send state and bubble are stacked in a right-aligned column,
        // followed by the user's own avatar at the far end of the row.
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
                        // The same incomingMetaTime value labels outgoing rows; a blank value
                        // drops this whole line along with its 4dp gap.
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
                        // The indicator sits to the left of the bubble: a spinner while SENDING, a
                        // possibly tappable failure icon when FAILED, and nothing otherwise.
                        OutgoingSendStateIndicator(message.status, canRetry, onRetry)
                        // The 6dp gap matches exactly the two statuses for which the indicator
                        // draws something, so a sent message has no stray spacing.
                        if (message.status == MessageStatus.SENDING || message.status == MessageStatus.FAILED) {
                            Spacer(modifier = Modifier.width(6.dp))
                        }
                        // Bare containers (media, cards, files) get no bubble styling. Other
                        // content gets a shadow drawn unclipped, then the clip, the self
                        // background, a 2dp surface-coloured border and, when highlighted, a 0.5dp
                        // strong border. combinedClickable comes after either choice, so long
                        // press works on bare containers too; its onClick does nothing.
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
                            // The AI-generated disclaimer is turned off for the user's own
                            // messages whatever the caller passed.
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
                    // Placed inside the right-aligned column so quotes and transcripts line up
                    // under the bubble rather than under the avatar.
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
                // The avatar comes last in the row, after the configured gap, so it sits at the
                // right edge.
                Spacer(modifier = Modifier.width(UniClawDesignSpec.Spacing.avatarContentGap))
                UserAvatar(
                    avatarUrl = userAvatarUrl,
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
                // When the avatar is hidden, a Spacer of the same size keeps this bubble aligned
                // with neighbouring bubbles that do show one.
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
                            avatarUrl = peerAvatarUrl,
                            label = peerAvatarLabel,
                            isLobster = peerIsLobster,
                            showSystemIcon = showSystemIcon
                        )
                    }
                } else {
                    Spacer(modifier = Modifier.size(ChatMessageAvatarSize))
                }
                Spacer(modifier = Modifier.width(UniClawDesignSpec.Spacing.avatarContentGap))
                // Incoming bubbles use the design-spec maximum width, not messageBubbleMaxWidth,
                // so card types are not narrowed here.
                Column(
                    modifier = Modifier.widthIn(max = UniClawDesignSpec.Size.chatBubbleMaxWidth),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The meta line order is AI badge, sender name, butler badge, then time. Each
                    // element after the first visible one gets a 4dp start gap; with only a name
                    // and the time, the name gets 0dp and the time 4dp.
                    if (showIncomingMeta) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (showPeerAiBadge) {
                                // The badge is pink when the peer AI is marked as the user's own
                                // and uses the link colour otherwise. Its background is the same
                                // tint at 10% alpha.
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
                                    textColor = UniClawDesignSpec.Colors.iconPrimary,
                                    backgroundColor = UniClawDesignSpec.Colors.bgSecondary,
                                    modifier = Modifier.padding(start = if (showPeerAiBadge || incomingSenderName.isNotBlank()) 4.dp else 0.dp)
                                )
                            }
                            // The time Text is drawn even when incomingMetaTime is blank, so the
                            // meta line keeps a line of height whenever showIncomingMeta is true.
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
                    // Peer bubbles have no shadow or base border, only the clip and background,
                    // plus the thin border while highlighted. Bare containers get none of it.
                    val peerBubbleModifier = if (isBareContainer) Modifier else Modifier
                        .clip(ChatPeerBubbleShape)
                        .background(UniClawDesignSpec.Colors.bubblePeerBg)
                        .then(if (highlighted) Modifier.border(0.5.dp, UniClawDesignSpec.Colors.borderStrong, ChatPeerBubbleShape) else Modifier)
                    // The 4dp top gap exists only under the meta line; with showIncomingMeta
                    // false, the bubble starts at the row's top edge, level with the avatar.
                    Box(
                        modifier = Modifier
                            .padding(top = if (showIncomingMeta) 4.dp else 0.dp)
                            .then(peerBubbleModifier)
                            .combinedClickable(
                                onLongClick = { onLongPress?.invoke() },
                                onClick = { }
                            )
                    ) {
                        // Only incoming messages pass the caller's AI-generated disclaimer flag
                        // through.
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

/**
 * Shows send progress next to an outgoing bubble: a 13dp spinner centred in a 16dp box while
 * SENDING, an 18dp failure icon while FAILED, and nothing for SENT or any other status. The icon
 * is tappable only when canRetry is true and onRetry is non-null.
 */
@Composable
internal fun OutgoingSendStateIndicator(
    status: MessageStatus,
    canRetry: Boolean,
    onRetry: (() -> Unit)?
) {
    when (status) {
        MessageStatus.SENDING -> {
            Box(
                modifier = Modifier.size(16.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(13.dp),
                    color = UniClawDesignSpec.Colors.iconSecondary,
                    strokeWidth = 1.4.dp
                )
            }
        }

        MessageStatus.FAILED -> {
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .then(
                        if (canRetry && onRetry != null) {
                            Modifier.clickable { onRetry?.invoke() }
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Color.Unspecified leaves the drawable's own colours untinted.
                Icon(
                    painter = painterResource(R.drawable.uniclaw_icon_exclamation_circle_filled),
                    contentDescription = stringResource(R.string.pages_chat_status_failed),
                    modifier = Modifier.size(18.dp),
                    tint = Color.Unspecified
                )
            }
        }

        MessageStatus.SENT -> Unit
        else -> Unit
    }
}

/**
 * Small rounded label used for the AI and butler badges in the incoming meta line. With font
 * padding off, its height is the 14-unit line height plus 2dp of padding above and below.
 */
@Composable
internal fun ChatMetaBadge(
    text: String,
    textColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(backgroundColor)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = textColor,
        style = TextStyle(
            fontSize = 10.dpText,
            fontWeight = FontWeight.W400,
            lineHeight = 14.dpText,
            platformStyle = PlatformTextStyle(
                includeFontPadding = false
            )
        )
    )
}

/**
 * Renders markdown line by line as a Column of texts, with a 4dp gap between lines. Each line gets
 * its style from toLightweightMarkdownLine and its inline tokens from
 * buildLightweightAnnotatedText. Mentions become tappable only when onMentionClick is given.
 */
@Composable
internal fun LightweightMarkdownMessageText(
  markdown: String,
  selfMentionLabels: Set<String>,
  mentionLabels: Set<String>,
  onMentionClick: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // Converts CRLF and lone CR to LF before splitting, and trims the end so trailing blank lines
  // add no spacers. For example, "a\r\nb\rc\n\n" gives the three lines a, b and c.
  val lines = remember(markdown) {
    markdown.replace("\r\n", "\n").replace('\r', '\n').trimEnd().lines()
  }
  // Labels are normalised the same way tokens are in buildLightweightAnnotatedText: trim, drop one
  // leading ASCII or full-width at sign, then lowercase. For example, " @Alice " becomes "alice",
  // and a bare "@" is dropped as blank.
  val normalizedSelfMentionLabels = remember(selfMentionLabels) {
    selfMentionLabels.mapNotNull { label ->
      label.trim().removePrefix("@").removePrefix("\uFF20").lowercase().takeIf { it.isNotBlank() }
    }.toSet()
  }
  // The same normalisation applies to other people's labels. They only widen what the token regex
  // matches and do not change the chip colour.
  val normalizedMentionLabels = remember(mentionLabels) {
    mentionLabels.mapNotNull { label ->
      label.trim().removePrefix("@").removePrefix("\uFF20").lowercase().takeIf { it.isNotBlank() }
    }.toSet()
  }

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    // inFence is a plain local that the loop flips in order on each composition pass, so every
    // line's code mode depends on the fences above it. An unclosed fence renders all remaining
    // lines as code.
    var inFence = false
    lines.forEach { line ->
      val trimmed = line.trim()
      // Fence markers are not rendered; they only switch code mode on and off.
      if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
        inFence = !inFence
        return@forEach
      }
      // The blank check comes after the fence check, so blank lines inside a code block also
      // become 4dp spacers rather than code lines. Together with the column spacing, a blank line
      // adds 12dp between texts instead of 4dp.
      if (line.isBlank()) {
        Spacer(Modifier.height(4.dp))
        return@forEach
      }

      // Keyed on the line text and the fence state, so a line that moves into or out of a fence is
      // restyled.
      val presentation = remember(line, inFence) {
        line.toLightweightMarkdownLine(inFence)
      }
      val textColor = if (presentation.isQuote) {
        UniClawDesignSpec.Colors.textSecondary
      } else {
        UniClawDesignSpec.Colors.textPrimary
      }
      // Only colour, size, weight, family and line height are overridden; everything else comes
      // from ChatBubbleTextStyle. Code lines switch to the monospace family.
      val textStyle = ChatBubbleTextStyle.copy(
        color = textColor,
        fontSize = presentation.fontSize.dpText,
        fontWeight = presentation.fontWeight,
        fontFamily = if (presentation.isCode) FontFamily.Monospace else FontFamily.Default,
        lineHeight = presentation.lineHeight.dpText,
      )
      // Inline tokens are built from the presentation text, after heading, quote and bullet
      // markers are removed.
      val annotated = buildLightweightAnnotatedText(
          presentation.text,
          normalizedSelfMentionLabels,
          normalizedMentionLabels,
        )
      // With a callback, a tap looks up the mention annotation at the tapped character and passes
      // its item, which is the trimmed token with its at sign, such as "@Bob". Taps on other text
      // do nothing.
      if (onMentionClick != null) {
        ClickableText(
          text = annotated,
          style = textStyle,
          onClick = { offset ->
            annotated.getStringAnnotations(tag = "mention", start = offset, end = offset)
              .firstOrNull()
              ?.let { onMentionClick(it.item) }
          },
        )
      } else {
        Text(
          text = annotated,
          color = textColor,
          style = textStyle,
        )
      }
    }
  }
}

/**
 * Maps one raw line to its display text and style. Fenced lines keep their text and indentation
 * untouched in a 13/19 code style, and headings of levels one to three share a 15/22 bold style.
 * Other kinds rely on LightweightMarkdownLine's defaults. The marker must be followed by a space,
 * so "#### x" or "-x" falls to the plain case and is shown as typed.
 */
internal fun String.toLightweightMarkdownLine(inFence: Boolean): LightweightMarkdownLine {
  if (inFence) {
    return LightweightMarkdownLine(this, fontSize = 13, lineHeight = 19, isCode = true)
  }
  val trimmedStart = this.trimStart()
  // The length of the leading whitespace, used only to indent bullets.
  val indent = this.length - trimmedStart.length
  return when {
    trimmedStart.startsWith("### ") -> LightweightMarkdownLine(trimmedStart.removePrefix("### ").trim(), 15, 22, FontWeight.W700)
    trimmedStart.startsWith("## ") -> LightweightMarkdownLine(trimmedStart.removePrefix("## ").trim(), 15, 22, FontWeight.W700)
    trimmedStart.startsWith("# ") -> LightweightMarkdownLine(trimmedStart.removePrefix("# ").trim(), 15, 22, FontWeight.W700)
    // Quote lines need "> " with a space; LightweightMarkdownMessageText shows their text in the
    // secondary colour.
    trimmedStart.startsWith("> ") -> LightweightMarkdownLine(trimmedStart.removePrefix("> ").trim(), isQuote = true)
    // Bullets get one space per two columns of indent, capped at four. For example, "    - item"
    // (indent 4) becomes two spaces plus "• item", and an indent of 10 still yields four spaces.
    // drop(2) removes the marker and its space.
    trimmedStart.startsWith("- ") || trimmedStart.startsWith("* ") || trimmedStart.startsWith("+ ") ->
      LightweightMarkdownLine(
        " ".repeat((indent / 2).coerceAtMost(4)) + "\u2022 " + trimmedStart.drop(2).trim(),
      )
    // Numbered items need whitespace after the dot or parenthesis and keep their number, as in "2)
    // next". Only leading whitespace is removed here, unlike the plain case, which trims both
    // ends.
    trimmedStart.matches(Regex("\\d+[.)]\\s+.*")) -> LightweightMarkdownLine(trimmedStart)
    else -> LightweightMarkdownLine(this.trim())
  }
}

internal fun buildLightweightAnnotatedText(
    text: String,
    selfMentionLabels: Set<String>,
    mentionLabels: Set<String> = emptySet(),
): AnnotatedString = buildAnnotatedString {
    // Known labels from both sets feed the regex, so multi-word or punctuated names can match as
    // one token. The regex is rebuilt on every call.
    val tokenRegex = buildLightweightTokenRegex(selfMentionLabels + mentionLabels)
    var cursor = 0

    tokenRegex.findAll(text).forEach { match ->
        if (match.range.first > cursor) {
            // Gap text loses link and image markup, so "see [docs](u)" becomes "see docs". Images
            // are stripped before links, so "![a](b)" leaves "a" rather than "!a".
            append(text.substring(cursor, match.range.first).stripSimpleMarkdown())
        }

        val token = match.value
        when {
            // Code tokens lose their backticks and carry no annotation, so they are not tappable.
            token.startsWith("`") && token.endsWith("`") -> {
                withStyle(SpanStyle(color = UniClawDesignSpec.Colors.textLink)) {
                    append(token.removeSurrounding("`"))
                }
            }

            // Per the regex, bold spans cannot contain an asterisk; both marker pairs are removed.
            token.startsWith("**") && token.endsWith("**") -> {
                withStyle(SpanStyle(fontWeight = FontWeight.W700)) {
                    append(token.removePrefix("**").removeSuffix("**"))
                }
            }

            // Mention tokens are compared in lowercase without their at sign. mentionLabels only
            // shape what the regex matches, while the chip style depends on selfMentionLabels and
            // the fixed self and everyone aliases.
            token.startsWith("@") || token.startsWith("＠") -> {
                val normalizedLabel = token
                    .trim()
                    .removePrefix("@")
                    .removePrefix("＠")
                    .lowercase()
                // Mentions of the current user (or of everyone) are shown as a highlighted chip.
                val isSelfMention = normalizedLabel in selfMentionLabels ||
                    isSelfAliasMentionLabel(normalizedLabel) ||
                    isEveryoneMentionLabel(normalizedLabel)
                // Self mentions get brand-coloured text on the chip background; other mentions get
                // only a text colour, with no background.
                withStyle(
                    SpanStyle(
                        color = if (isSelfMention) {
                            UniClawDesignSpec.Colors.textOnBrand
                        } else {
                            ChatMentionTextColor
                        },
                        background = if (isSelfMention) {
                            ChatMentionChipBackgroundColor
                        } else {
                            Color.Unspecified
                        },
                    )
                ) {
                    // Recording the length before appending makes the annotation cover exactly the
                    // appended token. Its item keeps the at sign, which is what tap handlers
                    // receive.
                    val annotationStart = length
                    append(token.trim())
                    addStringAnnotation(
                        tag = ChatMentionAnnotationTag,
                        annotation = token.trim(),
                        start = annotationStart,
                        end = length,
                    )
                }
            }
        }

        // range.last is inclusive, so the next gap starts one past the end of the match.
        cursor = match.range.last + 1
    }

    // Text after the last token, or the whole line when nothing matched, is stripped and appended.
    if (cursor < text.length) {
        append(text.substring(cursor).stripSimpleMarkdown())
    }
}

internal fun buildMentionTokenAlternatives(labels: Set<String>): String =
    (labels + setOf("所有人", "all", "everyone", "我", "我的", "我自己", "me"))
        .map { it.trim().removePrefix("@").removePrefix("＠").trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }
        // Longer labels first so the regex alternation prefers the longest match.
        .sortedByDescending { it.length }
        .joinToString("|") { Regex.escape(it) }

// Matches inline code, bold spans and @mentions; known labels take precedence over the generic mention form.
internal fun buildLightweightTokenRegex(labels: Set<String>): Regex {
    val mentionTokenAlternatives = buildMentionTokenAlternatives(labels)
    val mentionPattern = if (mentionTokenAlternatives.isBlank()) {
        "[@＠][^\\s,，.。!！?？:：;；]+"
    } else {
        "[@＠](?:$mentionTokenAlternatives)(?=$|[\\s,，.。!！?？:：;；])|[@＠][^\\s,，.。!！?？:：;；]+"
    }
    return Regex(
        "(`[^`]+`)|(\\*\\*[^*]+\\*\\*)|($mentionPattern)",
        option = RegexOption.IGNORE_CASE
    )
}

private fun isEveryoneMentionLabel(normalized: String): Boolean =
    when (normalized.trim().removePrefix("@").removePrefix("＠").trim().lowercase()) {
        "所有人", "all", "everyone" -> true
        else -> false
    }

/**
 * Uses the same normalisation as isEveryoneMentionLabel. A match makes
 * buildLightweightAnnotatedText style the mention as a self mention even when selfMentionLabels is
 * empty.
 */
private fun isSelfAliasMentionLabel(normalized: String): Boolean =
    when (normalized.trim().removePrefix("@").removePrefix("＠").trim().lowercase()) {
        "我", "我的", "我自己", "me" -> true
        else -> false
    }

// Replaces markdown images and links with their visible text.
internal fun String.stripSimpleMarkdown(): String =
    replace(Regex("!\\[([^\\]]*)]\\([^)]+\\)"), "$1")
        .replace(Regex("\\[([^\\]]+)]\\([^)]+\\)"), "$1")

/**
 * The tag under which buildLightweightAnnotatedText stores mentions. It equals the literal
 * "mention" that LightweightMarkdownMessageText looks up on tap.
 */
internal const val ChatMentionAnnotationTag = "mention"

// Quoted-message preview plus the voice transcript and text-to-speech blocks shown under a bubble.
@Composable
internal fun MessageSupplementContent(
    message: Message,
    isUser: Boolean,
    quotedSenderName: String = "",
    onQuotedMessageClick: ((String) -> Unit)? = null,
    voiceTranscriptVisible: Boolean = false,
    voiceTranscriptLoading: Boolean = false,
    voiceTranscriptText: String? = null,
    textToSpeechVisible: Boolean = false,
    textToSpeechLoading: Boolean = false,
    textToSpeechVoiceMeta: VoiceMeta? = null,
    textToSpeechStatusText: String? = null,
    onLongPress: (() -> Unit)? = null
    ) {
        val quotedMessage = message.quotedMessage
        // Transcripts belong only to VOICE messages and text-to-speech only to TEXT messages; the
        // visibility flags are ignored for other types.
        val showVoiceTranscript = message.type == MessageType.VOICE && voiceTranscriptVisible
        val showTextToSpeech = message.type == MessageType.TEXT && textToSpeechVisible
        // Returning early avoids an empty column whose top padding would still add space under the
        // bubble.
        if (quotedMessage == null && !showVoiceTranscript && !showTextToSpeech) {
            return
        }
        // With a quote, the column is tighter: 4dp on top and between blocks. Without one, both
        // are 8dp. Alignment follows the bubble's side.
        Column(
            modifier = Modifier.padding(top = if (quotedMessage == null) 8.dp else 4.dp),
            verticalArrangement = Arrangement.spacedBy(if (quotedMessage == null) 8.dp else 4.dp),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
        ) {
            if (quotedMessage != null) {
                // The navigation target is the quoted message's own id, else the id stored on the
                // message. With both blank, the quote is shown but tapping it does not navigate.
                val quotedTargetMessageId = quotedMessage.id.takeIf { it.isNotBlank() }
                    ?: message.quotedMessageId?.takeIf { it.isNotBlank() }
                val quotedSummaryText = if (quotedMessage.isRetracted) {
                    stringResource(R.string.pages_chat_quote_retracted)
                } else {
                    quotedMessage.summaryText
                }

                // Name fallback: the caller's name; else the user label for USER quotes or the
                // sender id for others; finally the user label again if that id is blank.
                val resolvedSenderName = quotedSenderName.ifBlank {
                    if (quotedMessage.sender == MessageSenderType.USER) {
                        stringResource(R.string.pages_chat_sender_user)
                    } else {
                        quotedMessage.senderUserId
                    }
                }.ifBlank { stringResource(R.string.pages_chat_sender_user) }
                // For example, sender Bob with a blank summary shows "Bob: ...".
                val quotedPreviewLabel = "$resolvedSenderName: ${quotedSummaryText.ifBlank { "..." }}"

                // When a target and callback exist, a tap navigates and a long press forwards to
                // onLongPress. Otherwise only long press is handled if available, else nothing.
                // The lambdas are remembered per callback and id, so the same closures are reused
                // across recompositions until those keys change.
                val bubbleGestureModifier = if (quotedTargetMessageId != null && onQuotedMessageClick != null) {
                    val onQuoteLongClick: () -> Unit = remember(onLongPress) {
                        { onLongPress?.invoke() }
                    }
                    val onQuoteClick = remember(onQuotedMessageClick, quotedTargetMessageId) {
                        { onQuotedMessageClick(quotedTargetMessageId) }
                    }
                    Modifier
                        .combinedClickable(
                            onLongClick = onQuoteLongClick,
                            onClick = onQuoteClick
                        )
                } else if (onLongPress != null) {
                    Modifier.combinedClickable(
                        onLongClick = onLongPress,
                        onClick = {}
                    )
                } else {
                    Modifier
                }
                // The preview is capped at 260dp wide and two lines, with an ellipsis.
                Box(
                    modifier = bubbleGestureModifier
                        .widthIn(max = 260.dp)
                        .clip(ChatQuoteBubbleShape)
                        .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = quotedPreviewLabel,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = 14.dpText,
                            lineHeight = 22.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            if (showVoiceTranscript) {
                // Loading text wins over any transcript, and a null or blank transcript falls back
                // to the empty-result string. Up to three lines are shown.
                val transcriptText = if (voiceTranscriptLoading) {
                    stringResource(R.string.pages_chat_voice_to_text_loading)
                } else {
                    voiceTranscriptText?.takeIf { it.isNotBlank() }
                        ?: stringResource(R.string.pages_chat_voice_to_text_empty)
                }
                Box(
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .clip(ChatQuoteBubbleShape)
                        .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = transcriptText,
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = TextStyle(
                            fontSize = 14.dpText,
                            lineHeight = 22.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Text-to-speech shows one of three states in order: loading; a playable voice bubble
            // once voice meta exists; else the status text or the empty-result string.
            if (showTextToSpeech) {
                if (textToSpeechLoading) {
                    Box(
                        modifier = Modifier
                            .widthIn(max = 268.dp)
                            .clip(ChatQuoteBubbleShape)
                            .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = stringResource(R.string.pages_chat_text_to_voice_loading),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = 12.dpText,
                                lineHeight = 20.dpText,
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                } else if (textToSpeechVoiceMeta != null) {
                    Box(
                        modifier = Modifier
                            .clip(ChatQuoteBubbleShape)
                            .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The _tts suffix gives the synthesised clip an id distinct from the
                        // message's own id.
                        VoiceBubble(
                            messageId = "${message.id}_tts",
                            voiceMeta = textToSpeechVoiceMeta,
                            isUser = isUser,
                            onLongPress = onLongPress
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .widthIn(max = 268.dp)
                            .clip(ChatQuoteBubbleShape)
                            .background(color = UniClawDesignSpec.Colors.bubbleQuoteBg)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = textToSpeechStatusText?.takeIf { it.isNotBlank() }
                                ?: stringResource(R.string.pages_chat_text_to_voice_empty),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = 12.dpText,
                                lineHeight = 20.dpText,
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                }
            }
        }
    }

/**
 * Card preview of a forwarded chat record: a one-line title, up to three "sender: summary" lines,
 * a divider, a fixed footer string and an optional disclaimer.
 */
@Composable
internal fun ForwardRecordBubbleCard(
    card: ForwardRecordCard,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
) {
    // combinedClickable is used whenever a long-press handler exists; a plain clickable is used
    // when only a tap handler does.
    val clickable = if (onClick != null && onLongPress != null) {
        Modifier.combinedClickable(onClick = onClick, onLongClick = onLongPress)
    } else if (onClick != null) {
        Modifier.clickable(onClick = onClick)
    } else if (onLongPress != null) {
        Modifier.combinedClickable(onClick = {}, onLongClick = onLongPress)
    } else {
        Modifier
    }
    // Width stays between 240 and 286dp whatever the content length.
    Column(
        modifier = clickable
            .widthIn(min = 240.dp, max = 286.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(UniClawDesignSpec.Colors.bgSurface)
            .border(0.5.dp, UniClawDesignSpec.Colors.borderDefault, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = card.title,
            color = UniClawDesignSpec.Colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                fontSize = getDpText(14),
                fontWeight = FontWeight.W500,
                lineHeight = getDpText(22),
            ),
        )
        // Only the first three items are previewed; each is kept to one unwrapped line with an
        // ellipsis.
        card.items.take(3).forEach { item ->
            Text(
                text = "${item.senderName}: ${item.summary}",
                modifier = Modifier.padding(top = 3.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(20),
                ),
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 8.dp),
            color = UniClawDesignSpec.Colors.borderDefault,
            thickness = 0.5.dp,
        )
        Text(
            text = stringResource(R.string.pages_chat_forward_record_footer),
            modifier = Modifier.padding(top = 6.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = getDpText(12),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(16),
            ),
        )
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

@Composable
internal fun ArtifactShareBubbleCard(
    payload: ArtifactSharePayload,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
) {
    // Shows an artifact share as a file card by mapping its fields into a FileMeta. For example, a
    // blank artifact name with file name "a.pdf" shows "a.pdf". Negative sizes are clamped to
    // zero, and the url and mime type are trimmed.
    FileBubbleCard(
        fileMeta = FileMeta(
            // Falls back from artifact name to file name to display text
            fileName = payload.artifactName.trim()
                .ifBlank { payload.fileName.trim() }
                .ifBlank { payload.displayText.trim() },
            fileSize = payload.fileSize.coerceAtLeast(0),
            fileUrl = payload.fileUrl.trim(),
            mimeType = payload.mimeType.trim(),
        ),
        onClick = onClick,
        onLongPress = onLongPress,
        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer,
    )
}

// Group invite bubble card: its title, inviter line, group avatar,
// and an optional AI-generated disclaimer, with optional click handlers.

@Composable
internal fun GroupInviteBubbleCard(
    payload: GroupInviteCardPayload,
    onClick: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    showAiGeneratedDisclaimer: Boolean = false,
) {
    // One shape is used for both clip and border, so the outline follows the clipped corners.
    val shape = RoundedCornerShape(16.dp)
    // Same gesture choice as the other cards: both handlers, tap only, long press only, or none.
    var cardModifier: Modifier = Modifier
    if (onClick != null && onLongPress != null) {
        cardModifier = cardModifier.combinedClickable(onClick = onClick, onLongClick = onLongPress)
    } else if (onClick != null) {
        cardModifier = cardModifier.clickable(onClick = onClick)
    } else if (onLongPress != null) {
        cardModifier = cardModifier.combinedClickable(onClick = {}, onLongClick = onLongPress)
    }
    // A blank group name is replaced by a fallback string, which also feeds the avatar initial.
    val groupName = payload.groupName.trim().ifBlank { stringResource(R.string.pages_group_invite_group_fallback) }
    val inviterName = payload.inviterName.trim()
    // The inviter line names the inviter only when a non-blank name exists.
    val inviterLine = if (inviterName.isNotBlank()) {
        stringResource(R.string.pages_group_invite_card_desc_with_name, inviterName)
    } else {
        stringResource(R.string.pages_group_invite_card_desc)
    }
    // Bottom padding drops from 16dp to 12dp when the disclaimer is shown, since the disclaimer
    // brings its own 8dp top gap.
    Column(
        modifier = cardModifier
            .widthIn(min = 250.dp, max = 278.dp)
            .clip(shape)
            .background(UniClawDesignSpec.Colors.bgSurface)
            .border(0.5.dp, UniClawDesignSpec.Colors.borderDefault, shape)
            .padding(start = 16.dp, top = 16.dp, end = 14.dp, bottom = if (showAiGeneratedDisclaimer) 12.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted text column takes the width left after the 12dp gap and the 46dp
            // avatar, so long names are ellipsised before they reach the avatar.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = groupName,
                    color = UniClawDesignSpec.Colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = getDpText(16),
                        fontWeight = FontWeight.W600,
                        lineHeight = getDpText(24),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
                Text(
                    text = inviterLine,
                    modifier = Modifier.padding(top = 10.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = TextStyle(
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(24),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // The first character of the group name serves as both label and fallback label; an
            // empty one becomes the group fallback string.
            AvatarView(
                label = groupName.take(1).ifBlank { stringResource(R.string.common_avatar_fallback_group) },
                isClaw = false,
                size = 46.dp,
                avatarUrl = payload.groupAvatar,
                fallbackLabel = groupName.take(1).ifBlank { stringResource(R.string.common_avatar_fallback_group) },
                avatarRole = AvatarRole.GROUP,
            )
        }
        if (showAiGeneratedDisclaimer) {
            ChatAiGeneratedDisclaimer(modifier = Modifier.padding(top = 8.dp))
        }
    }
}

// This part of the file holds the forward-record helpers: they read a forwarded
// chat record, in its payload or plain-text form, into a card with its items,
// and they normalise titles, keywords and footer markers.

internal fun parseForwardRecordCard(content: String): ForwardRecordCard? {
    // Tries the structured payload first. If there is no payload, no usable items or no title,
    // parsing falls through to the plain-text reading of the same content.
    parseForwardRecordPayload(content)?.let { payload ->
        val items = payload.items.orEmpty().mapNotNull { item: ForwardRecordPayloadItem ->
            val sender = safeTrim(item.senderName)
            val summary = safeTrim(item.summary)
            // Items missing a sender or summary are dropped rather than shown half empty.
            if (sender.isBlank() || summary.isBlank()) {
                return@mapNotNull null
            }
            val messageType = parseForwardRecordMessageType(safeTrim(item.messageType))
            val voiceUrl = safeTrim(item.voiceUrl)
            // Voice meta is built only for VOICE items with a url. Negative durations become 0,
            // and the id combines the timestamp with the sender name's hash code, as
            // forward_voice_<timestamp>_<hash>.
            val voice = if (messageType == MessageType.VOICE && voiceUrl.isNotBlank()) {
                VoiceMeta(
                    durationMs = item.voiceDurationMs.coerceAtLeast(0L),
                    url = voiceUrl,
                    messageId = "forward_voice_${item.timestamp}_${sender.hashCode()}",
                )
            } else {
                null
            }
            // File meta needs the FILE type and at least a name or url; a negative size becomes 0.
            val file = if (messageType == MessageType.FILE) {
                val fileName = safeTrim(item.fileName)
                val fileUrl = safeTrim(item.fileUrl)
                val fileMimeType = safeTrim(item.fileMimeType)
                if (fileName.isNotBlank() || fileUrl.isNotBlank()) {
                    FileMeta(
                        fileName = fileName,
                        fileSize = item.fileSize.coerceAtLeast(0L),
                        fileUrl = fileUrl,
                        mimeType = fileMimeType,
                    )
                } else {
                    null
                }
            } else {
                null
            }
            ForwardRecordItem(
                senderName = sender,
                summary = summary,
                timeLabel = if (item.timestamp > 0L) {
                    // Positive timestamps, read as epoch milliseconds as Date expects, are
                    // formatted as hours, minutes and seconds in the default locale and time zone.
                    // Zero or negative gives an empty label.
                    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(item.timestamp))
                } else {
                    ""
                },
                messageType = messageType,
                voiceMeta = voice,
                timestamp = item.timestamp,
                imagePreviewUrl = safeTrim(item.imagePreviewUrl),
                imageWidth = item.imageWidth.takeIf { it > 0 },
                imageHeight = item.imageHeight.takeIf { it > 0 },
                fileMeta = file,
            )
        }
        // Title order: the payload title if it passes normalizeForwardRecordTitle; else the raw
        // payload title when non-blank; else the normalised first content line. With no title or
        // no items, parsing continues with the text path below.
        if (items.isNotEmpty()) {
            (normalizeForwardRecordTitle(safeTrim(payload.title))
                ?: safeTrim(payload.title).takeIf { it.isNotBlank() }
                ?: normalizeForwardRecordTitle(content.replace("\r\n", "\n").lineSequence().firstOrNull().orEmpty()))
                ?.let {
                    return ForwardRecordCard(
                        title = it,
                        items = items,
                    )
                }
        }
    }

    // Text path: lines are trimmed, blanks are removed, and lines starting with
    // [[FORWARD_RECORD_V2]] are skipped.
    val lines = content.replace("\r\n", "\n")
        .split('\n')
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.startsWith("[[FORWARD_RECORD_V2]]") }
    // A card needs a title line and at least one body line.
    if (lines.size < 2) {
        return null
    }

    // The first remaining line must pass the title check; otherwise the text is not read as a
    // forward record.
    val title = normalizeForwardRecordTitle(lines.first()) ?: return null
    val bodyLines = lines.drop(1).toMutableList()
    val footerMarkers = forwardRecordFooterMarkers()
    var modernMode = false
    // A last line equal to a footer marker, ignoring case, marks the modern format and is removed
    // before items are parsed.
    if (bodyLines.lastOrNull()?.let { last -> footerMarkers.any { it.equals(last, ignoreCase = true) } } == true) {
        modernMode = true
        bodyLines.removeAt(bodyLines.lastIndex)
    }
    // A title and footer with nothing between them do not make a card.
    if (bodyLines.isEmpty()) {
        return null
    }

    // Modern lines have the form "sender: summary". When none of them parse, the same lines are
    // retried with the legacy two-line format.
    if (modernMode) {
        val recordItems = parseModernForwardRecordItems(bodyLines)
        if (recordItems.isNotEmpty()) {
            return ForwardRecordCard(title = title, items = recordItems)
        }
    }

    // For example, a title line ending in a keyword, then "Alice: hi" and "Bob: ok", then a footer
    // marker, yields a card with two items from the modern parser.
    val fallbackItems = parseLegacyForwardRecordItems(bodyLines)
    return fallbackItems.takeIf { it.isNotEmpty() }?.let { ForwardRecordCard(title = title, items = it) }
}

// Trims a possibly missing payload field, treating null as an empty string.
internal fun safeTrim(value: String?): String {
    return value?.trim() ?: ""
}

/**
 * Strips one leading [ and one trailing ], then requires the result to end with one of the
 * keywords, ignoring case. For example, "[X <keyword>]" gives "X <keyword>", while "<keyword> X"
 * gives null. With no non-blank keywords, every title is rejected.
 */
internal fun normalizeForwardRecordTitle(raw: String): String? {
    val trimmed = raw.removePrefix("[").removeSuffix("]").trim()
    val keywords = forwardRecordTitleKeywords()
    if (!keywords.any { trimmed.contains(it, ignoreCase = true) }) {
        return null
    }
    if (!keywords.any { trimmed.endsWith(it, ignoreCase = true) }) {
        return null
    }
    return trimmed
}

/**
 * Reads the current and legacy keyword strings through L10n on every call. They are trimmed,
 * blanks are dropped and duplicates removed, so the list can be empty.
 */
internal fun forwardRecordTitleKeywords(): List<String> {
    return listOf(
        L10n.text(R.string.pages_chat_forward_record_keyword),
        L10n.text(R.string.pages_chat_forward_record_keyword_legacy),
    ).map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Same treatment for the current and legacy footer strings. The current one is also the footer
 * shown on ForwardRecordBubbleCard.
 */
internal fun forwardRecordFooterMarkers(): List<String> {
    return listOf(
        L10n.text(R.string.pages_chat_forward_record_footer),
        L10n.text(R.string.pages_chat_forward_record_footer_legacy),
    ).map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Splits at the first full-width colon, else the first ASCII colon, and only at index 1 or later.
 * For example, "Alice: 12:30 meeting" gives sender "Alice" and summary "12:30 meeting", while ":x"
 * is dropped. Lines without a separator or with an empty side are skipped.
 */
internal fun parseModernForwardRecordItems(lines: List<String>): List<ForwardRecordItem> {
    return lines.mapNotNull { line ->
        val separator = line.indexOf('：').takeIf { it > 0 }
            ?: line.indexOf(':').takeIf { it > 0 }
        val sender: String
        val summary: String
        if (separator != null) {
            sender = line.substring(0, separator).trim()
            summary = line.substring(separator + 1).trim()
        } else {
            return@mapNotNull null
        }
        if (sender.isBlank() || summary.isBlank()) {
            return@mapNotNull null
        }
        ForwardRecordItem(
            senderName = sender,
            summary = summary,
        )
    }
}

/**
 * Matches enum names case-insensitively, so "voice" gives VOICE; an unknown or empty value becomes
 * TEXT.
 */
internal fun parseForwardRecordMessageType(raw: String): MessageType {
    return MessageType.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
        ?: MessageType.TEXT
}

/**
 * Legacy records come in pairs: a header line of sender, two or more spaces and an NN-NN NN:NN
 * stamp, followed by the summary line. A matched header consumes two lines even if the item is
 * dropped. Unmatched lines, or a header on the last line, are skipped one at a time.
 */
internal fun parseLegacyForwardRecordItems(lines: List<String>): List<ForwardRecordItem> {
    val items = mutableListOf<ForwardRecordItem>()
    // The lazy sender group stops at the run of two or more spaces right before the stamp, so
    // spaces inside a name are kept in the sender.
    val timePattern = Regex("^(.+?)\\s{2,}(\\d{2}-\\d{2}\\s+\\d{2}:\\d{2})$")
    var index = 0
    while (index < lines.size) {
        val match = timePattern.find(lines[index])
        if (match != null && index + 1 < lines.size) {
            val sender = match.groupValues[1].trim()
            val timestamp = match.groupValues[2].trim()
            val summary = lines[index + 1].trim()
            if (sender.isNotBlank() && summary.isNotBlank()) {
                items += ForwardRecordItem(
                    senderName = sender,
                    summary = summary,
                    timeLabel = timestamp,
                )
            }
            index += 2
            continue
        }
        index++
    }
    return items
}

/**
 * Fill behind the image preview box, visible until AsyncImage draws over it.
 */
internal val ImagePlaceholderColor = Color(0xFF101010)

// Renders a media message bubble: the preview image, the upload progress,
// the caption and the AI-generated disclaimer.
@Composable
internal fun MediaImageContent(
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
    // Width and height come from rememberMediaPreviewSize, so image and video bubbles follow the
    // same limits.
    val (previewWidth, previewHeight) = rememberMediaPreviewSize(width, height)
    // With the disclaimer, the whole column becomes the clipped, bordered card and the preview is
    // left unclipped. Without it, only the preview box is clipped and bordered.
    Column(
        modifier = Modifier
            .width(previewWidth)
            .then(
                if (showAiGeneratedDisclaimer) {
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
                        // With a preview handler, a tap opens the preview and a long press still
                        // forwards to onLongPress. Without one, only a long press is handled, or
                        // nothing at all.
                        val onLongClick: () -> Unit = remember(onLongPress) { { onLongPress?.invoke() } }
                        Modifier.combinedClickable(
                            onClick = onPreviewClick,
                            onLongClick = onLongClick,
                        )
                    } else {
                        onLongPress?.let { callback ->
                            Modifier.combinedClickable(onClick = {}, onLongClick = callback)
                        } ?: Modifier
                    },
                ),
        ) {
            // Crop fills the fixed box, trimming the edges of images whose aspect ratio was
            // clamped.
            AsyncImage(
                model = previewUri,
                contentDescription = null,
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (uploadProgress != null) {
            // Progress is clamped to 0..99, so an out-of-range 150 shows 99 and -5 shows 0. The
            // label disappears only when uploadProgress becomes null.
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
        if (caption.isNotBlank()) {
            // The caption's bottom padding is zero when the disclaimer follows, since that block
            // adds its own spacing.
            MarkdownMessageText(
                markdown = caption,
                modifier = Modifier.padding(
                    start = UniClawDesignSpec.Spacing.bubblePadding,
                    top = 8.dp,
                    end = UniClawDesignSpec.Spacing.bubblePadding,
                    bottom = if (showAiGeneratedDisclaimer) {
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

/**
 * Video bubble. With onPreviewClick, taps go to the caller and playback never starts inline;
 * without it, a tap toggles looping inline playback in a VideoView. When not playing, it shows a
 * preview image, or a paused first frame if no separate preview exists, under a play icon.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MediaVideoContent(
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
    // The playing state resets to stopped whenever the uri or the preview handler changes.
    var isPlaying by remember(playableUri, onPreviewClick) { mutableStateOf(false) }
    // A preview equal to the playable uri counts as no preview, so the first-frame VideoView path
    // is used.
    val hasPreview = previewUri.isNotBlank() && previewUri != playableUri
    var mediaModifier = Modifier
        .width(previewSize.first)
    // Same framing switch as MediaImageContent: the disclaimer moves clip and border from the
    // preview to the whole column.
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
        // A tap calls onPreviewClick if it is set; its Unit result is non-null, so the run block
        // is skipped. Only without a handler does the tap toggle isPlaying.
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
            // Inline playback requires the playing flag, a non-blank uri and no preview handler.
            if (isPlaying && playableUri.isNotBlank() && onPreviewClick == null) {
                // The factory fills the ref, and it is keyed on the uri, so the effect registered
                // with MediaVideoFirstDisposeEffect sees the VideoView created for that uri.
                val videoViewRef = remember(playableUri) { mutableStateOf<VideoView?>(null) }
                DisposableEffect(playableUri) { MediaVideoFirstDisposeEffect(videoViewRef) }
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        VideoView(context).apply {
                            // The tag remembers which uri the view was loaded with, so update can
                            // detect a changed uri.
                            videoViewRef.value = this
                            tag = playableUri
                            setVideoURI(Uri.parse(playableUri))
                            // Playback starts only once the media is prepared, and it loops.
                            setOnPreparedListener { mediaPlayer ->
                                mediaPlayer.isLooping = true
                                start()
                            }
                        }
                    },
                    update = { videoView ->
                        if (videoView.tag != playableUri) {
                            // A new uri reloads the view; after that, every update restarts it if
                            // it is not already playing.
                            videoView.tag = playableUri
                            videoView.setVideoURI(Uri.parse(playableUri))
                        }
                        if (!videoView.isPlaying) {
                            videoView.start()
                        }
                    }
                )
            } else {
                // When not playing: a preview image if there is one, else a paused first frame,
                // else only the play icon over the placeholder background.
                if (hasPreview) {
                    AsyncImage(
                        model = previewUri,
                        contentDescription = stringResource(R.string.pages_chat_video_play),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else if (playableUri.isNotBlank()) {
                    // This branch has its own ref and its own MediaVideoSecondDisposeEffect keyed
                    // on the uri, separate from the playing branch.
                    val videoViewRef = remember(playableUri) { mutableStateOf<VideoView?>(null) }
                    DisposableEffect(playableUri) { MediaVideoSecondDisposeEffect(videoViewRef) }
                    // Without a preview image, show the first frame of the video as a paused thumbnail
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { context ->
                            VideoView(context).apply {
                                videoViewRef.value = this
                                tag = playableUri
                                setVideoURI(Uri.parse(playableUri))
                                // Once prepared, the view seeks 1ms in and pauses, so a frame
                                // appears without playback.
                                setOnPreparedListener { mediaPlayer ->
                                    mediaPlayer.isLooping = false
                                    seekTo(1)
                                    pause()
                                }
                                // Returning true marks errors as handled, so VideoView shows no
                                // error dialog for a thumbnail that fails to load.
                                setOnErrorListener { _, _, _ -> true }
                            }
                        },
                        update = { videoView ->
                            if (videoView.tag != playableUri) {
                                // Reloads on a uri change; every update also seeks back to 1ms, so
                                // the thumbnail stays on the first frame.
                                videoView.tag = playableUri
                                videoView.setVideoURI(Uri.parse(playableUri))
                            }
                            videoView.seekTo(1)
                        }
                    )
                }
                // The 54dp play icon is drawn over whichever preview is shown, and only while not
                // playing inline.
                Icon(
                    imageVector = Icons.Outlined.PlayCircleFilled,
                    contentDescription = stringResource(R.string.pages_chat_video_play),
                    modifier = Modifier.size(54.dp),
                    tint = Color.White
                )
            }
        }
        // Same 0..99 clamp as for images; the bottom padding is zero when the disclaimer follows.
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

// Fits the media preview into a share of the screen while keeping its aspect ratio,
// with both sides kept at or above the minimum preview size.
@Composable
internal fun rememberMediaPreviewSize(
    width: Int?,
    height: Int?,
): Pair<Dp, Dp> {
    // The limits come from the screen: 56% of its width and 33% of its height, each at least 50dp.
    // On a 360 by 800dp screen that is 201.6dp by 264dp.
    val configuration = LocalConfiguration.current
    val maxWidth =
        (configuration.screenWidthDp * 0.56f).dp
            .coerceAtLeast(50.dp)
    val maxHeight =
        (configuration.screenHeightDp * 0.33f).dp
            .coerceAtLeast(50.dp)
    // The aspect ratio is clamped to 0.4..2.4, and a missing or non-positive size counts as
    // square.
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
    // Starts at full width, then shrinks to the height limit if needed. On 360 by 800dp, 1920x1080
    // (ratio 1.78) gives 201.6 by 113.4dp. 1080x1920 (0.5625) would first need 358.4dp of height,
    // so it becomes 148.5 by 264dp. 100x1000 is clamped to 0.4 and becomes 105.6 by 264dp.
    var previewWidth = maxWidth
    var previewHeight = previewWidth / ratio
    if (previewHeight > maxHeight) {
        previewHeight = maxHeight
        previewWidth = previewHeight * ratio
    }
    // The 50dp floor applies to both sides, and each correction recomputes the other side and
    // clamps it back into the limits. On a 100dp-wide screen with ratio 2.4, a width of 56dp gives
    // a height of 23.3dp. That height is raised to 50dp, and the resulting 120dp width is clamped
    // back to 56dp.
    val minPreviewSize = 50.dp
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

/**
 * Outgoing avatar at the standard chat size, passing the user label resource as the fallback
 * label.
 */
@Composable
internal fun UserAvatar(
    avatarUrl: String,
    label: String,
) {
    AvatarView(
        label = label,
        isClaw = false,
        size = ChatMessageAvatarSize,
        avatarUrl = avatarUrl,
        fallbackLabel = stringResource(R.string.pages_chat_sender_user),
    )
}

/**
 * Incoming avatar. With a remote url, it goes straight to AvatarView with role LOBSTER for lobster
 * peers and USER otherwise, and a blank label becomes the default claw name.
 */
@Composable
internal fun ClawAvatar(
    avatarUrl: String,
    label: String,
    isLobster: Boolean,
    showSystemIcon: Boolean = false,
) {
    if (avatarUrl.isNotBlank()) {
        AvatarView(
            label = label.ifBlank { stringResource(R.string.pages_conversationlist_default_claw_name) },
            isClaw = isLobster,
            size = ChatMessageAvatarSize,
            avatarUrl = avatarUrl,
            fallbackLabel = stringResource(R.string.pages_conversationlist_default_claw_name),
            avatarRole = if (isLobster) AvatarRole.LOBSTER else AvatarRole.USER,
        )
        return
    }

    // Without a remote avatar, show the system mark or a local avatar inside a framed surface.
    UniClawAvatarFrame(
        size = ChatMessageAvatarSize,
        backgroundColor = UniClawDesignSpec.Colors.bgSurface,
    ) {
        // The system mark is drawn small, at 16dp, inside the frame; otherwise a local AvatarView
        // with an empty url fills the frame.
        if (showSystemIcon) {
            Image(
                painter = painterResource(R.drawable.pages_login_uniclaw_mark),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        } else {
            AvatarView(
                label = label.ifBlank { stringResource(R.string.pages_conversationlist_default_claw_name) },
                isClaw = isLobster,
                size = ChatMessageAvatarSize,
                modifier = Modifier.fillMaxSize(),
                avatarUrl = "",
                fallbackLabel = stringResource(R.string.pages_conversationlist_default_claw_name),
                avatarRole = if (isLobster) AvatarRole.LOBSTER else AvatarRole.USER,
            )
        }
    }
}
