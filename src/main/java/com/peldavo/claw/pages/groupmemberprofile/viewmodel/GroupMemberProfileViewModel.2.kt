package com.peldavo.claw.pages.groupmemberprofile.viewmodel

/**
 * Any type containing "lobster", "claw" or "bot" counts, then a raw "lobster_" id, then a match
 * against the user's own ids with the prefix ignored.
 */
private fun isLikelyLobster(userType: String, userId: String, ownLobsterIds: Set<String>): Boolean {
    val normalizedType = userType.trim().lowercase()
    if (
        normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot")
    ) {
        return true
    }
    if (userId.startsWith("lobster_")) {
        return true
    }
    val normalizedUserId = normalizeLobsterId(userId)
    return ownLobsterIds.any { normalizeLobsterId(it) == normalizedUserId }
}

/**
 * The prefix check is case-sensitive and strips one prefix only, so "lobster_42" and "42" compare
 * equal.
 */
private fun normalizeLobsterId(raw: String): String {
    val value = raw.trim()
    return if (value.startsWith("lobster_")) value.removePrefix("lobster_") else value
}
