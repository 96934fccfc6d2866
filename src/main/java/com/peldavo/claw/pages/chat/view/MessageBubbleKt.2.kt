package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.pages.chat.model.Message

// Builds the styled text for a system notice: names in the primary color, actions in the secondary one.
@Composable
private fun buildSystemNoticeText(
    message: Message,
    senderName: String,
    isSelf: Boolean,
    canReEdit: Boolean
): AnnotatedString {
    val secondaryStyle = SpanStyle(color = UniClawDesignSpec.Colors.textSecondary)
    val primaryStyle = SpanStyle(color = UniClawDesignSpec.Colors.textPrimary)
    val reEditStyle = SpanStyle(color = UniClawDesignSpec.Colors.textPrimary)
    val otherSender = stringResource(R.string.pages_chat_sender_other)
    val fallbackMember = stringResource(R.string.pages_chat_group_member_fallback)
    val normalized = normalizeNoticeText(message.content)
    return buildAnnotatedString {
        if (message.isRetracted) {
            if (isSelf) {
                withStyle(secondaryStyle) {
                    append(stringResource(R.string.pages_chat_retracted_self))
                }
            } else {
                // The chain runs from display name to user id to the generic other-sender label.
                val actor = senderName.ifBlank { message.senderUserId }.ifBlank { otherSender }
                // The lazy name group with optional quotes lets 张三撤回了一条消息 and "张三" 撤回了一条消息 both
                // yield 张三.
                val patternMatch = Regex("^\"?(.+?)\"?\\s*(撤回了一条消息)$").find(normalized)
                if (patternMatch != null) {
                    // The name group can be only quotes or spaces, which clean to blank, so the
                    // resolved sender stands in.
                    val actualActor = patternMatch.groupValues[1].cleanQuoted().ifBlank { actor }
                    appendNameActionSegments(
                        name = actualActor,
                        nameStyle = primaryStyle,
                        action = patternMatch.groupValues[2],
                        actionStyle = secondaryStyle,
                        fallbackName = otherSender
                    )
                } else {
                    appendNameActionSegments(
                        name = actor,
                        nameStyle = primaryStyle,
                        action = "撤回了一条消息",
                        actionStyle = secondaryStyle,
                        fallbackName = otherSender
                    )
                }
            }
            // The re-edit link is offered only on the user's own retracted messages. pop() closes
            // the annotation so only the label text carries the "re_edit" tag.
            if (isSelf && canReEdit) {
                append(" ")
                pushStringAnnotation(tag = "re_edit", annotation = "re_edit")
                withStyle(reEditStyle) {
                    append(stringResource(R.string.pages_chat_context_re_edit))
                }
                pop()
            }
            // Retracted notices never fall through to the group-event patterns below.
            return@buildAnnotatedString
        }

        when {
            // This pattern must stay above the plain join pattern further down. "A 邀请 B 加入了群聊"
            // also ends in 加入了群聊, and that later pattern would take "A 邀请 B" as one actor.
            Regex("^\"?(.+?)\"?\\s*邀请\\s*\"?(.+?)\"?\\s*(加入了群聊|进入了群聊|加入群聊)$").matches(normalized) -> {
                // find cannot return null here, because the same anchored pattern just matched the
                // whole string.
                val match = Regex("^\"?(.+?)\"?\\s*邀请\\s*\"?(.+?)\"?\\s*(加入了群聊|进入了群聊|加入群聊)$").find(normalized)!!
                // Candidates are tried in order: parsed inviter, display name, user id. Blank or
                // system-like values are skipped, and the generic other-sender label is used when
                // none remains.
                val actor = resolveInviterName(
                    otherSender,
                    fallbackMember,
                    match.groupValues[1].cleanQuoted(),
                    message.senderDisplayName,
                    message.senderUserId
                )
                appendNameActionSegments(
                    actor,
                    primaryStyle,
                    "邀请",
                    secondaryStyle,
                    otherSender,
                    match.groupValues[2].cleanQuoted()
                )
                append(" ")
                // The matched verb in group 3 is not used. Every invite notice ends with 进入群聊,
                // whichever of the three verbs it came with.
                withStyle(secondaryStyle) { append("进入群聊") }
            }

            Regex("^\"?(.+?)\"?\\s*将\\s*\"?(.+?)\"?\\s*(移除了群聊|移除群聊|移出了群聊|移出群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*将\\s*\"?(.+?)\"?\\s*(移除了群聊|移除群聊|移出了群聊|移出群聊)$").find(normalized)!!
                val operator = match.groupValues[1].cleanQuoted()
                val target = match.groupValues[2].cleanQuoted()
                val action = match.groupValues[3].cleanQuoted()
                // For example, 张三将"李四"移出了群聊 renders as "张三 将 李四 移出了群聊", with both names in the
                // primary color.
                appendNameActionSegments(operator, primaryStyle, "将", secondaryStyle, otherSender, target)
                append(" ")
                withStyle(secondaryStyle) {
                    append(action)
                }
            }

            Regex("^\"?(.+?)\"?\\s*(被移除群聊|被移除了群聊|被移出群聊|被移出了群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(被移除群聊|被移除了群聊|被移出群聊|被移出了群聊)$").find(normalized)!!
                val target = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2]
                withStyle(primaryStyle) { append(target) }
                append(" ")
                withStyle(secondaryStyle) { append(action) }
            }

            // This must precede the plain join pattern. "X 被邀请加入群聊" ends in 加入群聊, so that pattern
            // would otherwise make "X 被邀请" the actor.
            Regex("^\"?(.+?)\"?\\s*(被邀请加入群聊|被邀请进入群聊|被邀请加入了群聊|被邀请进入了群聊)$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(被邀请加入群聊|被邀请进入群聊|被邀请加入了群聊|被邀请进入了群聊)$").find(normalized)!!
                val actor = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2].cleanQuoted()
                appendNameActionSegments(actor, primaryStyle, action, secondaryStyle, otherSender)
            }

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

            Regex("^\"?(.+?)\"?\\s*(修改群名为|将群名称修改为)\\s*\"?(.+?)\"?$").matches(normalized) -> {
                val match = Regex("^\"?(.+?)\"?\\s*(修改群名为|将群名称修改为)\\s*\"?(.+?)\"?$").find(normalized)!!
                val actor = match.groupValues[1].cleanQuoted()
                val action = match.groupValues[2].cleanQuoted()
                val name = match.groupValues[3].cleanQuoted()
                appendNameActionSegments(actor, primaryStyle, action, secondaryStyle, otherSender, name)
            }

            // This notice has no actor, so the action comes first and the new name follows.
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
private fun normalizeNoticeText(content: String): String {
    // The patterns only know ASCII double quotes, so curly double quotes are mapped to them here.
    // Single quotes are mapped too, but nothing strips them later.
    return content
        .replace("“", "\"")
        .replace("”", "\"")
        .replace("‘", "'")
        .replace("’", "'")
        .trim()
}

/**
 * At most one leading and one trailing quote are removed. Spaces inside the quotes are trimmed as
 * well.
 */
private fun String.cleanQuoted(): String {
    return trim()
        .removePrefix("\"")
        .removeSuffix("\"")
        .trim()
}

// True for blank names, system accounts and the generic fallback labels.
private fun isSystemLikeIdentity(value: String?, fallbackCurrent: String, fallbackMember: String): Boolean {
    // The comparison ignores case and surrounding spaces, including for the two fallback labels.
    val normalized = value.orEmpty().cleanQuoted().trim().lowercase()
    if (normalized.isBlank()) return true
    if (normalized == "@tim#system" || normalized == "tim#system") return true
    if (normalized == "administrator" || normalized == "admin" || normalized == "system" || normalized == "system_user") return true
    if (normalized == "server" || normalized == "other" || normalized == "others" || normalized == "member") return true
    if (normalized == fallbackCurrent.trim().lowercase() || normalized == fallbackMember.trim().lowercase()) return true
    // Any value with this prefix counts as system, not only the exact forms checked above.
    return normalized.startsWith("@tim#system")
}

// Picks the first candidate that looks like a real user name, else the generic fallback.
private fun resolveInviterName(
    fallbackCurrent: String,
    fallbackMember: String,
    vararg candidates: String?
): String {
    return candidates
        .asSequence()
        .map { it.orEmpty().cleanQuoted().trim() }
        .firstOrNull { value ->
            value.isNotBlank() && !isSystemLikeIdentity(value, fallbackCurrent, fallbackMember)
        } ?: fallbackCurrent
}

private fun AnnotatedString.Builder.appendNameActionSegments(
    name: String?,
    nameStyle: SpanStyle,
    action: String,
    actionStyle: SpanStyle,
    fallbackName: String,
    extra: String? = null
) {
    val displayName = name.orEmpty().ifBlank { fallbackName }
    withStyle(nameStyle) {
        append(displayName)
    }
    append(" ")
    withStyle(actionStyle) {
        append(action)
    }
    // When extra is null or blank it is left out entirely, with no trailing space.
    if (!extra.isNullOrBlank()) {
        append(" ")
        withStyle(nameStyle) {
            append(extra)
        }
    }
}
