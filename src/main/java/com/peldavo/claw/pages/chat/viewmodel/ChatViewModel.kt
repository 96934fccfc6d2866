package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.normalizeForwardTargetIdentity
import com.peldavo.claw.pages.conversationlist.model.ConversationType

private fun isLobsterMember(userType: String, userId: String): Boolean {
    // The type matches by case-insensitive substring after trimming; the userId prefix check is
    // case-sensitive.
    val type = userType.trim().lowercase()
    return type.contains("lobster") ||
        type.contains("claw") ||
        type.contains("bot") ||
        userId.startsWith("lobster_")
}

private fun normalizeConversationIdentity(
    raw: String,
    conversationType: ConversationType
): String {
    return normalizeForwardTargetIdentity(raw, conversationType)
}
