/*
 * Picks the conversation id sent to the server for pinning, and decides whether an avatar value is
 * a local file that needs uploading. resolveServerPinConversationId tries two candidate ids in an
 * order that depends on the conversation type. It passes each through the matching normalizer and
 * keeps the first non-blank trimmed result, or returns an empty string when neither gives one.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal fun resolveServerPinConversationId(
    conversationId: String,
    rawConversationId: String,
    conversationType: ConversationType
): String {
    return when (conversationType) {
        // Groups prefer the raw id: raw "GROUP_42" normalizes to "42", while a raw id that strips
        // to blank, such as "group_", falls back to conversationId.
        ConversationType.GROUP -> listOf(rawConversationId, conversationId)
            .firstNotBlankOfOrNullForChatApi(::normalizeServerGroupConversationId)

        ConversationType.LOBSTER -> listOf(conversationId, rawConversationId)
            .firstNotBlankOfOrNullForChatApi(::normalizeServerPeerConversationId)
    }
}

// Returns the first transformed, trimmed value that is not blank, or "" if there is none.
private fun List<String>.firstNotBlankOfOrNullForChatApi(transform: (String) -> String): String {
    for (value in this) {
        val transformed = transform(value).trim()
        if (transformed.isNotBlank()) {
            return transformed
        }
    }
    return ""
}

// Strips repeated "group" prefixes, at most four rounds.
internal fun normalizeServerGroupConversationId(value: String): String {
    var normalized = value.trim()
    repeat(4) {
        val next = when {
            // Each round removes one prefix plus surrounding whitespace, so "group_group_7" takes
            // two rounds to reach "7".
            normalized.startsWith("GROUP_", ignoreCase = true) -> normalized.substring(6).trim()
            normalized.startsWith("GROUP", ignoreCase = true) -> {
                normalized.substring(5).trimStart(*charArrayOf()).trim()
            }

            normalized.startsWith("group_", ignoreCase = true) -> normalized.substring(6).trim()
            normalized.startsWith("group", ignoreCase = true) -> {
                normalized.substring(5).trimStart(*charArrayOf()).trim()
            }

            else -> normalized
        }
        // A round that strips nothing ends the loop early with the current value.
        if (next == normalized) {
            return normalized
        }
        normalized = next
    }
    // Reached only after four stripping rounds, so a fifth stacked prefix stays in the result.
    return normalized
}

internal fun normalizeServerPeerConversationId(value: String): String {
    val normalized = value.trim()
    return when {
        normalized.startsWith("", ignoreCase = true) -> {
            normalizeServerPeerConversationId(normalized.substring(4))
        }

        normalized.startsWith("", ignoreCase = true) -> {
            normalizeServerPeerConversationId(normalized.substring(3).trimStart(*charArrayOf()))
        }

        normalized.startsWith("user_", ignoreCase = true) -> normalized.substring(5)
        normalized.startsWith("lobster_", ignoreCase = true) -> normalized.substring(8)
        normalized.startsWith("", ignoreCase = true) -> normalized.substring(4)
        normalized.startsWith("claw_", ignoreCase = true) -> normalized.substring(5)
        else -> normalized
    }
}

internal fun String.requiresAvatarUpload(): Boolean {
    if (isBlank()) return false
    val normalized = trim()
    return normalized.startsWith("content://", ignoreCase = true) ||
        normalized.startsWith("file://", ignoreCase = true) ||
        normalized.startsWith("/")
}
