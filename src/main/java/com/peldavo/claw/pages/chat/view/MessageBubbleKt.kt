package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.features.groupinvite.GroupInviteDialogController
import com.peldavo.claw.pages.chat.model.ArtifactSharePayload
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.GroupInviteCardPayload
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType

// Lays out the content of a single message bubble for each message type and
// hands the pieces to the card and media composables.
@Composable
private fun MessageBubbleContent(
    message: Message,
    isUser: Boolean,
    replyCount: Int = 0,
    onReplyCountClick: (() -> Unit)? = null,
    forwardRecordCard: ForwardRecordCard? = null,
    onForwardRecordClick: ((ForwardRecordCard) -> Unit)? = null,
    artifactSharePayload: ArtifactSharePayload? = null,
    onArtifactShareClick: ((ArtifactSharePayload) -> Unit)? = null,
    groupInviteCardPayload: GroupInviteCardPayload? = null,
    onFileClick: ((FileMeta) -> Unit)? = null,
    fileDownloading: Boolean = false,
    fileDownloadProgress: Int? = null,
    fileDownloadFailed: Boolean = false,
    showAiGeneratedDisclaimer: Boolean = false,
    onImageClick: ((Message) -> Unit)? = null,
    onVideoClick: ((Message) -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    selfMentionLabels: Set<String> = emptySet(),
    mentionLabels: Set<String> = emptySet(),
    onMentionClick: ((String) -> Unit)? = null,
    imageLoader: ImageLoader,
    useLightweightMarkdown: Boolean = false
) {
    Column {
        when (message.type) {
            MessageType.TEXT -> {
                // Only one card is shown for a text message. A forward record wins over an
                // artifact share, which wins over a group invite. The markdown body renders only
                // when all three are null, so a message carrying several payloads shows just the
                // first match.
                if (forwardRecordCard != null) {
                    ForwardRecordBubbleCard(
                        card = forwardRecordCard,
                        onClick = onForwardRecordClick?.let { handler -> { handler(forwardRecordCard) } },
                        onLongClick = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else if (artifactSharePayload != null) {
                    // The click lambda is remembered on both the handler and the payload.
                    // Recompositions then reuse the same instance until either of them changes. If
                    // no handler is given, the card gets null instead of a lambda.
                    ArtifactShareBubbleCard(
                        payload = artifactSharePayload,
                        onClick = onArtifactShareClick?.let { h ->
                            remember(h, artifactSharePayload) { { h(artifactSharePayload) } }
                        },
                        onLongClick = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else if (groupInviteCardPayload != null) {
                    // The invite card's click never depends on a caller handler. It always opens
                    // the invite dialog through GroupInviteDialogController, using the ids from
                    // this payload. It is remembered on the payload alone, so a new lambda is
                    // built only when the payload changes.
                    GroupInviteBubbleCard(
                        payload = groupInviteCardPayload,
                        onClick = remember(groupInviteCardPayload) {
                            {
                                GroupInviteDialogController.show(
                                    groupId = groupInviteCardPayload.groupId,
                                    inviterId = groupInviteCardPayload.inviterId,
                                    inviteId = groupInviteCardPayload.inviteId,
                                )
                            }
                        },
                        onLongClick = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else {
                    Column {
                        // Both renderers drop their bottom padding to 0 when the disclaimer
                        // follows. The disclaimer then supplies 8dp above itself and 12dp below.
                        // With the disclaimer, the text sits 8dp above it and the bubble ends 12dp
                        // lower. Without it, the text keeps bubblePadding on all four sides.
                        if (useLightweightMarkdown) {
                            LightweightMarkdownMessageText(
                                markdown = message.content,
                                selfMentionLabels = selfMentionLabels,
                                mentionLabels = mentionLabels,
                                onMentionClick = onMentionClick,
                                modifier = Modifier.padding(
                                    start = UniClawDesignSpec.Spacing.bubblePadding,
                                    top = UniClawDesignSpec.Spacing.bubblePadding,
                                    end = UniClawDesignSpec.Spacing.bubblePadding,
                                    bottom = if (showAiGeneratedDisclaimer) 0.dp else UniClawDesignSpec.Spacing.bubblePadding
                                )
                            )
                        } else {
                            MarkdownMessageText(
                                markdown = message.content,
                                modifier = Modifier.padding(
                                    start = UniClawDesignSpec.Spacing.bubblePadding,
                                    top = UniClawDesignSpec.Spacing.bubblePadding,
                                    end = UniClawDesignSpec.Spacing.bubblePadding,
                                    bottom = if (showAiGeneratedDisclaimer) 0.dp else UniClawDesignSpec.Spacing.bubblePadding
                                ),
                                baseStyle = ChatBubbleTextStyle,
                                baseColor = UniClawDesignSpec.Colors.textPrimary,
                                selfMentionLabels = selfMentionLabels,
                                mentionLabels = mentionLabels,
                                mentionChipBackgroundColor = ChatMentionChipBackgroundColor,
                                onLongClick = onLongPress,
                                onMentionClick = onMentionClick
                            )
                        }
                        // The disclaimer is drawn here only for plain text. The card, media and
                        // voice composables receive showAiGeneratedDisclaimer and place it
                        // themselves.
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
            }

            // Upload progress is passed only while the message is SENDING, and null for every
            // other status. A missing preview URI becomes an empty string rather than null.
            MessageType.IMAGE -> {
                MediaImageContent(
                    imagePath = message.previewUri ?: "",
                    contentDescription = message.content,
                    width = message.media?.width,
                    height = message.media?.height,
                    uploadProgress = if (message.status == MessageStatus.SENDING) message.transferProgress else null,
                    onLongPress = onLongPress,
                    selfMentionLabels = selfMentionLabels,
                    mentionLabels = mentionLabels,
                    onMentionClick = onMentionClick,
                    imageLoader = imageLoader,
                    showAiGeneratedDisclaimer = showAiGeneratedDisclaimer,
                    onImageClick = onImageClick?.let { handler -> { handler(message) } }
                )
            }

            // Both the playable and preview URIs fall back to an empty string. Upload progress
            // follows the same SENDING-only rule as images.
            MessageType.VIDEO -> {
                MediaVideoContent(
                    videoPath = message.playableUri ?: "",
                    thumbnailPath = message.previewUri ?: "",
                    width = message.media?.width,
                    height = message.media?.height,
                    uploadProgress = if (message.status == MessageStatus.SENDING) message.transferProgress else null,
                    onLongPress = onLongPress,
                    showAiGeneratedDisclaimer = showAiGeneratedDisclaimer,
                    onVideoClick = onVideoClick?.let { handler -> { handler(message) } }
                )
            }

            MessageType.FILE -> {
                // The property is copied to a local so the null check can smart-cast it for
                // FileBubbleCard and the remembered click lambda.
                val fileMeta = message.fileMeta
                if (fileMeta != null) {
                    FileBubbleCard(
                        fileMeta = fileMeta,
                        isDownloading = fileDownloading,
                        downloadProgress = fileDownloadProgress,
                        isFailed = fileDownloadFailed,
                        onClick = onFileClick?.let { handler ->
                            remember(handler, fileMeta) { { handler(fileMeta) } }
                        },
                        onLongClick = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else {
                    // If there is no file metadata, a generic file summary string stands in for
                    // the card. It uses the same padding and disclaimer layout as plain text.
                    Column {
                        Text(
                            text = stringResource(R.string.pages_chat_summary_file),
                            modifier = Modifier.padding(
                                start = UniClawDesignSpec.Spacing.bubblePadding,
                                top = UniClawDesignSpec.Spacing.bubblePadding,
                                end = UniClawDesignSpec.Spacing.bubblePadding,
                                bottom = if (showAiGeneratedDisclaimer) 0.dp else UniClawDesignSpec.Spacing.bubblePadding
                            ),
                            color = UniClawDesignSpec.Colors.textPrimary,
                            style = ChatBubbleTextStyle
                        )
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
            }

            MessageType.VOICE -> {
                // Copied to a local so the null check smart-casts. The message id and the isUser
                // side are passed through to the voice bubble.
                val voiceMeta = message.voiceMeta
                if (voiceMeta != null) {
                    VoiceBubble(
                        messageId = message.id,
                        meta = voiceMeta,
                        isFromUser = isUser,
                        onLongPress = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else {
                    // If there is no voice metadata, a generic voice summary string is shown. It
                    // uses the same padding and disclaimer rule as plain text.
                    Column {
                        Text(
                            text = stringResource(R.string.pages_chat_summary_voice),
                            modifier = Modifier.padding(
                                start = UniClawDesignSpec.Spacing.bubblePadding,
                                top = UniClawDesignSpec.Spacing.bubblePadding,
                                end = UniClawDesignSpec.Spacing.bubblePadding,
                                bottom = if (showAiGeneratedDisclaimer) 0.dp else UniClawDesignSpec.Spacing.bubblePadding
                            ),
                            color = UniClawDesignSpec.Colors.textPrimary,
                            style = ChatBubbleTextStyle
                        )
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
            }

            // System messages and any other types render nothing, which leaves the outer Column
            // empty.
            MessageType.SYSTEM -> Unit
            else -> Unit
        }
    }
}
