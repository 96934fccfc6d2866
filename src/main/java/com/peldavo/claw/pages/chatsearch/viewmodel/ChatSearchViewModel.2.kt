package com.peldavo.claw.pages.chatsearch.viewmodel

/**
 * The type check ignores case and surrounding spaces, but the "lobster_" userId prefix check is
 * case-sensitive.
 */
private fun isLobsterMember(userType: String, userId: String): Boolean {
    val normalizedType = userType.trim().lowercase()
    return normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot") ||
        userId.startsWith("lobster_")
}
