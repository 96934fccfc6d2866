package com.peldavo.claw.pages.friends.api

private const val PEER_USER_PREFIX = "user_"
private const val PEER_LOBSTER_PREFIX = "lobster_"

internal fun buildRawConversationIdCandidates(conversationId: String): List<String> {
    // 中文注释：仅处理原始 peerId 候选；先移除会话前缀，再裁剪 peer 前缀，最后组合 user_/lobster_ 与带会话前缀的形态。
    val trimmed = conversationId.trim()
    if (trimmed.isBlank()) {
        return emptyList()
    }

    val withoutConversationPrefix = when {
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(3).trimStart(*charArrayOf())
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(4).trim()
        else -> trimmed
    }
    if (withoutConversationPrefix.isBlank()) {
        return emptyList()
    }

    val userId = stripPeerPrefix(withoutConversationPrefix)
    val candidates = linkedSetOf<String>()
    candidates += withoutConversationPrefix
    candidates += userId
    if (userId.isNotBlank()) {
        candidates += PEER_USER_PREFIX + userId
        candidates += PEER_LOBSTER_PREFIX + userId
    }
    return candidates
        .map { candidate -> candidate.trim() }
        .filter { candidate -> candidate.isNotBlank() }
        .flatMap { candidate ->
            listOf(
                "" + candidate,
                "" + candidate
            )
        }
        .distinct()
}

internal fun isSamePeerAccount(first: String, second: String): Boolean {
    val left = normalizePeerAccount(first)
    val right = normalizePeerAccount(second)
    return left.isNotBlank() && right.isNotBlank() && left.equals(right, ignoreCase = true)
}

private fun normalizePeerAccount(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) {
        return ""
    }
    val withoutConversationPrefix = when {
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(3).trimStart(*charArrayOf())
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(4).trim()
        else -> trimmed
    }
    return stripPeerPrefix(withoutConversationPrefix).trim().lowercase()
}

private fun stripPeerPrefix(value: String): String {
    var normalized = value.trim()
    if (normalized.startsWith(PEER_USER_PREFIX, ignoreCase = true)) {
        normalized = normalized.substring(PEER_USER_PREFIX.length)
    } else if (normalized.startsWith(PEER_LOBSTER_PREFIX, ignoreCase = true)) {
        normalized = normalized.substring(PEER_LOBSTER_PREFIX.length)
    } else if (normalized.startsWith("", ignoreCase = true)) {
        normalized = normalized.substring(4)
    }
    return normalized
}
