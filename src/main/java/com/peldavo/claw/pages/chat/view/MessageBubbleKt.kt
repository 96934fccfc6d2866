/*
 * Turns a chat message into bubble content and turns system notices into styled text.
 * MessageBubbleContent switches on the message type and hands each case to a card, media, voice or
 * markdown composable, with a plain summary label when the type's metadata is missing.
 * buildSystemNoticeText normalizes the notice text, tries a fixed list of anchored patterns in
 * order, and builds an AnnotatedString in which names are primary-colored and verbs are
 * secondary-colored. The small helpers below it clean quoted names, screen out system-like
 * identities, pick an inviter name and emit the shared "name action extra" layout.
 */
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

// Lays out the content of a single message bubble for each message type and
// hands the pieces to the card and media composables.
@Composable
internal fun MessageBubbleContent(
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
    // The outer Column stacks whatever the chosen branch emits; SYSTEM and unlisted types emit
    // nothing, so the bubble stays empty for them.
    Column {
        when (message.type) {
            MessageType.TEXT -> {
                // A TEXT message can carry at most one special card, picked in this priority:
                // forward record, then artifact share, then group invite. Only when all three
                // payloads are null is the content rendered as markdown text.
                if (forwardRecordCard != null) {
                    // A null onForwardRecordClick is passed through as a null onClick; otherwise
                    // the handler is wrapped so the card invokes it with this same record.
                    ForwardRecordBubbleCard(
                        card = forwardRecordCard,
                        onClick = onForwardRecordClick?.let { handler -> { handler(forwardRecordCard) } },
                        onLongPress = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else if (artifactSharePayload != null) {
                    // remember is keyed on both the handler and the payload, so the same click
                    // lambda is reused until either changes.
                    ArtifactShareBubbleCard(
                        payload = artifactSharePayload,
                        onClick = onArtifactShareClick?.let { h ->
                            remember(h, artifactSharePayload) { { h(artifactSharePayload) } }
                        },
                        onLongPress = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else if (groupInviteCardPayload != null) {
                    // The invite card always gets a click action and never uses a caller callback:
                    // clicking opens the shared invite dialog with the payload's group, inviter
                    // and invite ids.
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
                        onLongPress = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else {
                    // The text branch, file fallback and voice fallback share one padding rule:
                    // full bubble padding on all sides, except a zero bottom when the disclaimer
                    // follows. The disclaimer then supplies its own 8dp top and 12dp bottom.
                    Column {
                        // The lightweight renderer gets only the content, mention data and
                        // padding; it is not given the text style, color or onLongPress that
                        // MarkdownMessageText receives.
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
                                style = ChatBubbleTextStyle,
                                color = UniClawDesignSpec.Colors.textPrimary,
                                selfMentionLabels = selfMentionLabels,
                                mentionLabels = mentionLabels,
                                onLongPress = onLongPress,
                                onMentionClick = onMentionClick
                            )
                        }
                        // The disclaimer sits below the text inside the inner Column, so it is
                        // part of the same bubble.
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

            // A null previewUri becomes an empty string, and width and height are null when the
            // message has no media. Upload progress is shown only while status is SENDING; in any
            // other status null is passed even if transferProgress holds a value.
            MessageType.IMAGE -> {
                MediaImageContent(
                    previewUri = message.previewUri ?: "",
                    caption = message.content,
                    width = message.media?.width,
                    height = message.media?.height,
                    uploadProgress = if (message.status == MessageStatus.SENDING) message.transferProgress else null,
                    onLongPress = onLongPress,
                    selfMentionLabels = selfMentionLabels,
                    mentionLabels = mentionLabels,
                    onMentionClick = onMentionClick,
                    imageLoader = imageLoader,
                    showAiGeneratedDisclaimer = showAiGeneratedDisclaimer,
                    onPreviewClick = onImageClick?.let { handler -> { handler(message) } }
                )
            }

            // Same rules as the image case, with a separate playable URI and no caption or mention
            // handling.
            MessageType.VIDEO -> {
                MediaVideoContent(
                    playableUri = message.playableUri ?: "",
                    previewUri = message.previewUri ?: "",
                    width = message.media?.width,
                    height = message.media?.height,
                    uploadProgress = if (message.status == MessageStatus.SENDING) message.transferProgress else null,
                    onLongPress = onLongPress,
                    showAiGeneratedDisclaimer = showAiGeneratedDisclaimer,
                    onPreviewClick = onVideoClick?.let { handler -> { handler(message) } }
                )
            }

            // Copied into a local val so the null check smart-casts it for the card and the
            // remembered click lambda.
            MessageType.FILE -> {
                val fileMeta = message.fileMeta
                if (fileMeta != null) {
                    // Download state comes from the caller's parameters, not from the message, so
                    // the card shows whatever the caller tracks for this file.
                    FileBubbleCard(
                        fileMeta = fileMeta,
                        isDownloading = fileDownloading,
                        downloadProgress = fileDownloadProgress,
                        downloadFailed = fileDownloadFailed,
                        onClick = onFileClick?.let { handler ->
                            remember(handler, fileMeta) { { handler(fileMeta) } }
                        },
                        onLongPress = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else {
                    // Without file metadata only a generic file summary label is shown, and it is
                    // not clickable.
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

            // isUser is used only here, where it is forwarded to VoiceBubble.
            MessageType.VOICE -> {
                val voiceMeta = message.voiceMeta
                if (voiceMeta != null) {
                    VoiceBubble(
                        messageId = message.id,
                        voiceMeta = voiceMeta,
                        isUser = isUser,
                        onLongPress = onLongPress,
                        showAiGeneratedDisclaimer = showAiGeneratedDisclaimer
                    )
                } else {
                    // Without voice metadata only a generic voice summary label is shown, so
                    // nothing can be played.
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

            // System messages draw nothing in the bubble; their text is built by
            // buildSystemNoticeText instead.
            MessageType.SYSTEM -> Unit
            else -> Unit
        }
    }
}

// Builds the styled text for a system notice: names in the primary color, actions in the secondary one.
@Composable
internal fun buildSystemNoticeText(
    message: Message,
    senderName: String,
    isSelf: Boolean,
    canReEdit: Boolean
): AnnotatedString {
    // reEditStyle has the same color as primaryStyle but is kept separate, so the re-edit link can
    // be restyled without changing name styling.
    val secondaryStyle = SpanStyle(color = UniClawDesignSpec.Colors.textSecondary)
    val primaryStyle = SpanStyle(color = UniClawDesignSpec.Colors.textPrimary)
    val reEditStyle = SpanStyle(color = UniClawDesignSpec.Colors.textPrimary)
    // Both fallback labels are read once up front: otherSender replaces blank names, and
    // fallbackMember is one of the labels that resolveInviterName rejects.
    val otherSender = stringResource(R.string.pages_chat_sender_other)
    val fallbackMember = stringResource(R.string.pages_chat_group_member_fallback)
    // Normalizing first turns curly double quotes into straight ones, which the optional quotes in
    // every pattern below can then strip.
    val normalized = normalizeNoticeText(message.content)
    return buildAnnotatedString {
        // A retraction is handled before any pattern matching and ends with an early return, so
        // retracted notices never reach the group-event branches.
        if (message.isRetracted) {
            if (isSelf) {
                withStyle(secondaryStyle) {
                    append(stringResource(R.string.pages_chat_retracted_self))
                }
            } else {
                // Fallback chain: senderName, then senderUserId, then the generic label. For
                // example, a blank name with user id "u1" shows "u1".
                val actor = senderName.ifBlank { message.senderUserId }.ifBlank { otherSender }
                // The name group is lazy and the text is anchored at both ends, so for the input
                // "A" followed by the retraction phrase, group 1 is A and group 2 is the phrase.
                val patternMatch = Regex("^\"?(.+?)\"?\\s*(撤回了一条消息)$").find(normalized)
                if (patternMatch != null) {
                    // If the captured name cleans down to blank, the sender-based actor from above
                    // is used instead.
                    val actualActor = patternMatch.groupValues[1].cleanQuoted().ifBlank { actor }
                    appendNameActionSegments(
                        name = actualActor,
                        nameStyle = primaryStyle,
                        action = patternMatch.groupValues[2],
                        actionStyle = secondaryStyle,
                        fallbackName = otherSender
                    )
                } else {
                    // The content did not match the retraction pattern, so the literal retraction
                    // phrase is shown after the resolved actor.
                    appendNameActionSegments(
                        name = actor,
                        nameStyle = primaryStyle,
                        action = "撤回了一条消息",
                        actionStyle = secondaryStyle,
                        fallbackName = otherSender
                    )
                }
            }
            // The re-edit link is added only for the sender's own retracted message when
            // re-editing is allowed.
            if (isSelf && canReEdit) {
                append(" ")
                // The "re_edit" string annotation marks the link's range, so a click handler can
                // look it up by that tag and the offset. The pop below must follow, or the
                // annotation would cover all text appended later.
                pushStringAnnotation(tag = "re_edit", annotation = "re_edit")
                withStyle(reEditStyle) {
                    append(stringResource(R.string.pages_chat_context_re_edit))
                }
                pop()
            }
            // Returns from the builder lambda only, so the retraction text built so far becomes
            // the result.
            return@buildAnnotatedString
        }

        when {
            // Branch order matters. This invite pattern must come before the plain join pattern
            // below, because that pattern's lazy name group would also match "X invite Y joined"
            // and treat "X invite Y" as one name.
            Regex("^\"?(.+?)\"?\\s*邀请\\s*\"?(.+?)\"?\\s*(加入了群聊|进入了群聊|加入群聊)$").matches(normalized) -> {
                // The !! holds because matches just succeeded with the same anchored pattern, so
                // find returns a match.
                val match = Regex("^\"?(.+?)\"?\\s*邀请\\s*\"?(.+?)\"?\\s*(加入了群聊|进入了群聊|加入群聊)$").find(normalized)!!
                // Candidates are tried in order: the captured inviter, the sender's display name,
                // then the sender's user id. The first one that is not system-like wins; if
                // captured "admin" and display name "B", the result is "B".
                val actor = resolveInviterName(
                    otherSender,
                    fallbackMember,
                    match.groupValues[1].cleanQuoted(),
                    message.senderDisplayName,
                    message.senderUserId
                )
                // The invitee goes into the extra slot, so it gets the name style after the invite
                // verb.
                appendNameActionSegments(
                    actor,
                    primaryStyle,
                    "邀请",
                    secondaryStyle,
                    otherSender,
                    match.groupValues[2].cleanQuoted()
                )
                // Whichever join variant matched (group 3 is ignored), the output always ends with
                // the same fixed join phrase.
                append(" ")
                withStyle(secondaryStyle) { append("进入群聊") }
            }

            // Active removal: the operator, the object marker, the target and the removal verb as
            // written in the source text. Example: A removed B renders as "A", marker, "B", then
            // the verb.
            Regex("^\"?(.+?)\"?\\s*将\\s*\"?(.+?)\"?\\s*(移除了群聊|移除群聊|移出了群聊|移出群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*将\\s*\"?(.+?)\"?\\s*(移除了群聊|移除群聊|移出了群聊|移出群聊)$").find(normalized)!!
                val operator = match.groupValues[1].cleanQuoted()
                val target = match.groupValues[2].cleanQuoted()
                val action = match.groupValues[3].cleanQuoted()
                // The operator falls back to otherSender if blank; the target is appended only
                // when non-blank.
                appendNameActionSegments(operator, primaryStyle, "将", secondaryStyle, otherSender, target)
                append(" ")
                withStyle(secondaryStyle) {
                    append(action)
                }
            }

            // Passive removal has no actor. The target is appended directly in primary style, so
            // no fallback name is applied here.
            Regex("^\"?(.+?)\"?\\s*(被移除群聊|被移除了群聊|被移出群聊|被移出了群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(被移除群聊|被移除了群聊|被移出群聊|被移出了群聊)$").find(normalized)!!
                val target = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2]
                withStyle(primaryStyle) { append(target) }
                append(" ")
                withStyle(secondaryStyle) { append(action) }
            }

            // Checked before the plain join pattern, whose join-variant ending would otherwise
            // match these passive phrases and capture the passive marker as part of the name.
            Regex("^\"?(.+?)\"?\\s*(被邀请加入群聊|被邀请进入群聊|被邀请加入了群聊|被邀请进入了群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(被邀请加入群聊|被邀请进入群聊|被邀请加入了群聊|被邀请进入了群聊)$").find(normalized)!!
                val actor = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2].cleanQuoted()
                appendNameActionSegments(actor, primaryStyle, action, secondaryStyle, otherSender)
            }

            // Plain join: the matched verb variant is shown as written.
            Regex("^\"?(.+?)\"?\\s*(加入了群聊|进入了群聊|加入群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(加入了群聊|进入了群聊|加入群聊)$").find(normalized)!!
                val actor = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2].cleanQuoted()
                appendNameActionSegments(actor, primaryStyle, action, secondaryStyle, otherSender)
            }

            Regex("^\"?(.+?)\"?\\s*(退出了群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(退出了群聊)$").find(normalized)!!
                val actor = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2].cleanQuoted()
                appendNameActionSegments(actor, primaryStyle, action, secondaryStyle, otherSender)
            }

            Regex("^\"?(.+?)\"?\\s*(创建了群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(创建了群聊)$").find(normalized)!!
                val actor = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2].cleanQuoted()
                appendNameActionSegments(actor, primaryStyle, action, secondaryStyle, otherSender)
            }

            // The new group name is captured after an optional quote and placed in the extra slot
            // in name style.
            Regex("^\"?(.+?)\"?\\s*(修改群名为|将群名称修改为)\\s*\"?(.+?)\"?$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(修改群名为|将群名称修改为)\\s*\"?(.+?)\"?$").find(normalized)!!
                val actor = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2].cleanQuoted()
                val name = match.groupValues[3].cleanQuoted()
                appendNameActionSegments(actor, primaryStyle, action, secondaryStyle, otherSender, name)
            }

            // A rename with no actor puts the verb first in secondary style and the new name after
            // it in primary style.
            Regex("^(群名称已修改为|群名已修改为)\\s*\"?(.+?)\"?$").matches(normalized) -> {
                val match = Regex("^(群名称已修改为|群名已修改为)\\s*\"?(.+?)\"?$").find(normalized)!!
                val action = match.groupValues[1].cleanQuoted()
                val name = match.groupValues[2].cleanQuoted()
                withStyle(secondaryStyle) { append(action) }
                append(" ")
                withStyle(primaryStyle) { append(name) }
            }

            else -> withStyle(secondaryStyle) { append(normalized) }
        }
    }
}

// Replaces typographic quotes with plain ones and trims the result.
internal fun normalizeNoticeText(content: String): String {
    // Curly single quotes become straight apostrophes; the patterns never strip these, so they
    // stay inside captured names.
    return content
        .replace("“", "\"")
        .replace("”", "\"")
        .replace("‘", "'")
        .replace("’", "'")
        .trim()
}

/**
 * Strips at most one leading and one trailing straight double quote, trimming around them: `  "A"
 * ` gives A, while `""A""` gives "A" with one quote pair left.
 */
internal fun String.cleanQuoted(): String {
    return trim()
        .removePrefix("\"")
        .removeSuffix("\"")
        .trim()
}

// True for blank names, system accounts and the generic fallback labels.
internal fun isSystemLikeIdentity(value: String?, fallbackCurrent: String, fallbackMember: String): Boolean {
    // Null becomes empty; after cleaning, the value is lowercased, so every comparison below
    // ignores case.
    val normalized = value.orEmpty().cleanQuoted().trim().lowercase()
    // Blank counts as system-like, so a blank candidate is never chosen as a name.
    if (normalized.isBlank()) return true
    if (normalized == "@tim#system" || normalized == "tim#system") return true
    if (normalized == "administrator" || normalized == "admin" || normalized == "system" || normalized == "system_user") return true
    if (normalized == "server" || normalized == "other" || normalized == "others" || normalized == "member") return true
    // The two fallback labels are rejected too, so a notice whose text already holds a generic
    // label does not count as a real name.
    if (normalized == fallbackCurrent.trim().lowercase() || normalized == fallbackMember.trim().lowercase()) return true
    // The prefix test also catches values that start with the listed system id and carry extra
    // characters after it.
    return normalized.startsWith("@tim#system")
}

// Picks the first candidate that looks like a real user name, else the generic fallback.
internal fun resolveInviterName(
    fallbackCurrent: String,
    fallbackMember: String,
    vararg candidates: String?
): String {
    // The sequence is lazy, so candidates after the first accepted one are never cleaned or
    // checked. With no candidates, or none accepted, fallbackCurrent is returned.
    return candidates
        .asSequence()
        .map { it.orEmpty().cleanQuoted().trim() }
        .firstOrNull { value ->
            value.isNotBlank() && !isSystemLikeIdentity(value, fallbackCurrent, fallbackMember)
        } ?: fallbackCurrent
}

/**
 * Emits "name action" with single spaces, plus " extra" in the name style when extra is non-blank.
 * For example, ("A", "invite", extra "B") gives "A invite B".
 */
internal fun AnnotatedString.Builder.appendNameActionSegments(
    name: String?,
    nameStyle: SpanStyle,
    action: String,
    actionStyle: SpanStyle,
    fallbackName: String,
    extra: String? = null
) {
    // A null or blank name is replaced by fallbackName, so the name segment is never empty unless
    // the fallback itself is empty.
    val displayName = name.orEmpty().ifBlank { fallbackName }
    withStyle(nameStyle) {
        append(displayName)
    }
    append(" ")
    withStyle(actionStyle) {
        append(action)
    }
    // A null or blank extra adds nothing, not even the separating space.
    if (!extra.isNullOrBlank()) {
        append(" ")
        withStyle(nameStyle) {
            append(extra)
        }
    }
}
