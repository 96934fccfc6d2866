package com.peldavo.claw.pages.chat.view

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec

private fun buildLightweightAnnotatedText(
    text: String,
    selfMentionLabels: Set<String>,
    mentionLabels: Set<String> = emptySet(),
): AnnotatedString = buildAnnotatedString {
    // Both sets feed the regex so that labels containing spaces still match as a single mention.
    val tokenRegex = buildLightweightTokenRegex(selfMentionLabels + mentionLabels)
    var cursor = 0

    tokenRegex.findAll(text).forEach { match ->
        if (match.range.first > cursor) {
            // Links are stripped only in the gaps between tokens. Code and bold contents are kept
            // literally.
            append(text.substring(cursor, match.range.first).stripSimpleMarkdown())
        }

        val token = match.value
        when {
            token.startsWith("`") && token.endsWith("`") -> {
                withStyle(SpanStyle(color = UniClawDesignSpec.Colors.textLink)) {
                    append(token.removeSurrounding("`"))
                }
            }

            token.startsWith("**") && token.endsWith("**") -> {
                withStyle(SpanStyle(fontWeight = FontWeight.W700)) {
                    append(token.removePrefix("**").removeSuffix("**"))
                }
            }

            token.startsWith("@") || token.startsWith("＠") -> {
                // The label is lowercased before the set lookup, so selfMentionLabels entries must
                // be lowercase and carry no @ prefix to match.
                val normalizedLabel = token
                    .trim()
                    .removePrefix("@")
                    .removePrefix("＠")
                    .lowercase()
                // Mentions of the current user (or of everyone) are shown as a highlighted chip.
                val isSelfMention = normalizedLabel in selfMentionLabels ||
                    isSelfAliasMentionLabel(normalizedLabel) ||
                    isEveryoneMentionLabel(normalizedLabel)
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
                    // The start is taken before appending, so the annotation covers exactly the
                    // mention text, @ sign included.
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

        // range.last is inclusive, so the next gap starts one past it.
        cursor = match.range.last + 1
    }

    if (cursor < text.length) {
        append(text.substring(cursor).stripSimpleMarkdown())
    }
}

private fun buildMentionTokenAlternatives(labels: Set<String>): String =
    (labels + setOf("所有人", "all", "everyone", "我", "我的", "我自己", "me"))
        .map { it.trim().removePrefix("@").removePrefix("＠").trim() }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }
        // Longer labels first so the regex alternation prefers the longest match.
        .sortedByDescending { it.length }
        .joinToString("|") { Regex.escape(it) }

// Matches inline code, bold spans and @mentions; known labels take precedence over the generic mention form.
private fun buildLightweightTokenRegex(labels: Set<String>): Regex {
    val mentionTokenAlternatives = buildMentionTokenAlternatives(labels)
    val mentionPattern = if (mentionTokenAlternatives.isBlank()) {
        "[@＠][^\\s,，.。!！?？:：;；]+"
    } else {
        "[@＠](?:$mentionTokenAlternatives)(?=$|[\\s,，.。!！?？:：;；])|[@＠][^\\s,，.。!！?？:：;；]+"
    }
    // Matching runs left to right, so a backtick span that starts before an @ consumes it, and
    // "`@me`" stays code. IGNORE_CASE lets "@ALL" match the "all" label.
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

private fun isSelfAliasMentionLabel(normalized: String): Boolean =
    when (normalized.trim().removePrefix("@").removePrefix("＠").trim().lowercase()) {
        "我", "我的", "我自己", "me" -> true
        else -> false
    }

// Replaces markdown images and links with their visible text.
private fun String.stripSimpleMarkdown(): String =
    replace(Regex("!\\[([^\\]]*)]\\([^)]+\\)"), "$1")
        .replace(Regex("\\[([^\\]]+)]\\([^)]+\\)"), "$1")

private const val ChatMentionAnnotationTag = "mention"
