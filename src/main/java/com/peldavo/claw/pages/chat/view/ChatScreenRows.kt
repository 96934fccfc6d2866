package com.peldavo.claw.pages.chat.view

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.TeamCardPayload
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.friends.model.Friend

/** An agent's incoming row: its avatar (tap opens the profile, long press mentions it), its name, then [content]. */
@Composable
private fun AgentCardRow(
    avatarUrl: String,
    senderName: String,
    headerSenderName: String,
    onOpenSenderProfile: () -> Unit,
    onMentionSender: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = ChatMessageHorizontalPadding, end = ChatIncomingMessageTrailingPadding)) {
        Box(Modifier.combinedClickable(onClick = onOpenSenderProfile, onLongClick = onMentionSender)) {
            ClawAvatar(avatarUrl = avatarUrl, label = senderName, isLobster = true)
        }
        Spacer(Modifier.width(UniClawDesignSpec.Spacing.avatarContentGap))
        Column {
            if (headerSenderName.isNotBlank()) {
                Text(headerSenderName, color = UniClawDesignSpec.Colors.textSecondary, style = ChatMessageMetaStyle)
                Spacer(Modifier.height(4.dp))
            }
            content()
        }
    }
}

/** A team stage card sent by an agent in a group; [enabled] marks it answered (no more input). */
@Composable
internal fun TeamCardMessageRow(
    payload: TeamCardPayload,
    avatarUrl: String,
    senderName: String,
    headerSenderName: String,
    showAiGeneratedDisclaimer: Boolean,
    enabled: Boolean,
    onRespond: (String) -> Unit,
    onOpenSenderProfile: () -> Unit,
    onMentionSender: (() -> Unit)?,
) {
    AgentCardRow(avatarUrl, senderName, headerSenderName, onOpenSenderProfile, onMentionSender) {
        TeamStageCardMessage(payload = payload, submitted = enabled, onSubmit = onRespond, showAiGeneratedDisclaimer = showAiGeneratedDisclaimer)
    }
}

/** A single agent's work card: the lines of what it is doing, one under the other. */
@Composable
internal fun SingleAgentWorkCardMessageRow(
    avatarUrl: String,
    senderName: String,
    headerSenderName: String,
    lines: List<String>,
    showAiGeneratedDisclaimer: Boolean,
    onOpenSenderProfile: () -> Unit,
    onMentionSender: (() -> Unit)?,
) {
    AgentCardRow(avatarUrl, senderName, headerSenderName, onOpenSenderProfile, onMentionSender) {
        Column(
            Modifier.widthIn(max = UniClawDesignSpec.Size.chatBubbleMaxWidth).clip(ChatPeerBubbleShape)
                .background(UniClawDesignSpec.Colors.bgSurface).padding(UniClawDesignSpec.Spacing.bubblePadding)
        ) {
            lines.forEachIndexed { index, line -> WorkProgressPopupTimelineRow(line, index < lines.lastIndex, index == lines.lastIndex) }
            if (showAiGeneratedDisclaimer) ChatAiGeneratedDisclaimer(modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/** The agent is working: its avatar and three pulsing dots; a tap shows or hides the work-progress popup. */
@Composable
internal fun ThinkingMessageRow(
    avatarUrl: String,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val phase by rememberInfiniteTransition(label = "thinking").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(keyframes(ThinkingDotsPhaseKeyframes), RepeatMode.Restart),
        label = "thinkingPhase",
    )
    Row(modifier.fillMaxWidth().padding(horizontal = ChatMessageHorizontalPadding).clickable(onClick = onClick)) {
        ClawAvatar(avatarUrl = avatarUrl, label = title, isLobster = true)
        Spacer(Modifier.width(UniClawDesignSpec.Spacing.avatarContentGap))
        Row(
            Modifier.clip(ChatPeerBubbleShape).background(UniClawDesignSpec.Colors.bgSurface).padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            repeat(3) { dot ->
                val lit = ((phase * 3).toInt() % 3) == dot
                Box(Modifier.size(6.dp).alpha(if (lit) 1f else 0.3f).clip(CircleShape).background(UniClawDesignSpec.Colors.textSecondary))
            }
        }
    }
}

/** One step of the work-progress timeline: a dot, the line down to the next step, the text. */
@Composable
internal fun WorkProgressPopupTimelineRow(text: String, showConnector: Boolean, isLatest: Boolean) {
    Row(Modifier.fillMaxWidth()) {
        Column(Modifier.width(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.padding(top = 6.dp).size(6.dp).clip(CircleShape)
                    .background(if (isLatest) UniClawDesignSpec.Colors.brandGreen else UniClawDesignSpec.Colors.textSecondary)
            )
            if (showConnector) Box(Modifier.width(1.dp).height(18.dp).background(UniClawDesignSpec.Colors.borderStrong))
        }
        Text(
            text,
            Modifier.padding(start = 6.dp, bottom = 6.dp),
            color = if (isLatest) UniClawDesignSpec.Colors.textPrimary else UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(fontSize = 13.dpText),
        )
    }
}

/** The round check in front of a message while several are selected for forwarding. */
@Composable
internal fun ForwardMultiSelectIndicator(selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(20.dp).clip(CircleShape)
            .background(if (selected) UniClawDesignSpec.Colors.brandGreen else Color.Transparent)
            .border(1.dp, if (selected) UniClawDesignSpec.Colors.brandGreen else UniClawDesignSpec.Colors.borderStrong, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(8.dp).clip(CircleShape).background(Color.White))
    }
}

/** The check of a friend in the group's invite list. */
@Composable
internal fun InviteFriendSelectionCheck(selected: Boolean, onToggle: () -> Unit) = ForwardMultiSelectIndicator(selected, onToggle)

/** The friends that can be invited to the group, each with its check. */
@Composable
internal fun InviteFriendList(friends: List<Friend>, selectedIds: Set<String>, onToggle: (String) -> Unit) {
    val itemContent = InviteFriendListItemContent(friends, onToggle, selectedIds)
    LazyColumn(Modifier.fillMaxWidth().height(320.dp)) {
        items(
            count = friends.size,
            key = InviteFriendListKeyAt({ InviteFriendIdSelector(it as Friend) }, friends),
            contentType = InviteFriendListContentTypeAt(InviteFriendListNullKey, friends),
        ) { index -> itemContent(this, index) }
    }
}

@Composable
private fun ForwardBubble(content: @Composable () -> Unit) {
    Box(
        Modifier.padding(vertical = 6.dp).clip(RoundedCornerShape(UniClawDesignSpec.Radius.bubble))
            .background(UniClawDesignSpec.Colors.bgSurface).padding(12.dp)
    ) { content() }
}

/** A forwarded text (or a type shown as its summary) in a forwarded chat record. */
@Composable
internal fun ForwardTextBubble(summary: String) = ForwardBubble {
    Text(summary, color = UniClawDesignSpec.Colors.textPrimary, style = ChatBubbleTextStyle)
}

/** A forwarded image; a tap opens it in the media preview. */
@Composable
internal fun ForwardImageBubble(imageUrl: String, onClick: () -> Unit) {
    AsyncImage(
        model = imageUrl,
        contentDescription = null,
        modifier = Modifier.padding(vertical = 6.dp).size(160.dp).clip(MediaPreviewShape).background(ImagePlaceholderColor).clickable(onClick = onClick),
    )
}

/** A forwarded file as its card; a tap opens the file preview. */
@Composable
internal fun ForwardFileBubble(fileMeta: FileMeta?, onClick: () -> Unit) {
    if (fileMeta == null) {
        ForwardTextBubble(stringResource(R.string.pages_chat_file_unknown_name))
    } else {
        Box(Modifier.padding(vertical = 6.dp)) { FileBubbleCard(fileMeta = fileMeta, onClick = onClick) }
    }
}

/** A forwarded voice message, playable as in the chat. */
@Composable
internal fun ForwardVoiceBubble(voiceMeta: VoiceMeta?) {
    if (voiceMeta == null) {
        ForwardTextBubble(stringResource(R.string.pages_chat_summary_voice))
    } else {
        Box(Modifier.padding(vertical = 6.dp)) { VoiceBubble(messageId = voiceMeta.messageId, voiceMeta = voiceMeta, isUser = false) }
    }
}

/** The lazy-list key of a chat row: its render item's key (a message id, or id#segment). */
internal fun ChatScreenItemKey(index: Int, item: ChatRenderMessageItem): Any = MessageItemKey(index, item) ?: index
