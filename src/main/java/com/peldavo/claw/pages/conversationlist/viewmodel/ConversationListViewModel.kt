package com.peldavo.claw.pages.conversationlist.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.discover.model.PublicAgentAvatarSync
import java.time.Instant
import java.time.format.DateTimeParseException

internal fun resolvePublicAgentAvatar(profile: ClawProfile?): String {
    val publicAgentId = resolvePublicAgentId(profile ?: return "")
    if (publicAgentId <= 0) return ""
    val localAvatar = PublicAgentAvatarSync.avatarFor(publicAgentId)
    return localAvatar.ifBlank { profile.avatarUrl.trim() }
}

internal fun resolvePublicAgentId(profile: ClawProfile): Int {
    profile.publicAgentId?.takeIf { it > 0 }?.let { return it }
    return profile.ownerPublicAgentId.trim().toIntOrNull()?.takeIf { it > 0 } ?: 0
}

/**
 * 将群聊信息转换为会话
 */
private fun GroupInfo.toConversation(): Conversation {
    return Conversation(
        id = id,
        name = name,
        avatar = avatar,
        lastMessage = lastMessage.ifBlank { L10n.text(R.string.pages_conversationlist_group_last_message) },
        lastMessageTime = lastMessageTime ?: parseGroupTime(updatedAt),
        unreadCount = 0,
        conversationType = ConversationType.GROUP,
        imConversationId = "GROUP$id",
        userRole = "completed",
        imGroupId = imGroupId
    )
}

private fun parseGroupTime(raw: String): Long {
    if (raw.isBlank()) return System.currentTimeMillis()
    return try {
        Instant.parse(raw).toEpochMilli()
    } catch (_: DateTimeParseException) {
        System.currentTimeMillis()
    }
}

internal fun isConversationMatched(
    conversation: Conversation,
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String = ""
): Boolean {
    if (conversation.conversationType != conversationType) return false
    return isConversationIdentityMatched(
        conversationType = conversationType,
        firstId = conversation.id,
        secondId = conversationId,
        firstRawConversationId = conversation.rawConversationId,
        secondRawConversationId = rawConversationId
    )
}

private fun isConversationIdentityMatched(
    conversationType: ConversationType,
    firstId: String,
    secondId: String,
    firstRawConversationId: String = "",
    secondRawConversationId: String = ""
): Boolean {
    val firstCandidates = listOf(firstId, firstRawConversationId).filter { it.isNotBlank() }
    val secondCandidates = listOf(secondId, secondRawConversationId).filter { it.isNotBlank() }
    if (firstCandidates.isEmpty() || secondCandidates.isEmpty()) return false
    return when (conversationType) {
        ConversationType.GROUP -> firstCandidates.any { first ->
            val firstGroupId = normalizeGroupConversationId(first)
            firstGroupId.isNotBlank() &&
                secondCandidates.any { second -> firstGroupId.equals(normalizeGroupConversationId(second), ignoreCase = true) }
        }
        ConversationType.LOBSTER -> firstCandidates.any { first ->
            secondCandidates.any { second -> isSamePeerAccount(first, second) }
        }
    }
}

internal fun isSamePeerAccount(first: String, second: String): Boolean {
    val left = first.trim()
    val right = second.trim()
    if (left.equals(right, ignoreCase = true)) return true
    val leftNormalized = normalizeConversationPeerId(left)
    val rightNormalized = normalizeConversationPeerId(right)
    if (leftNormalized.isBlank() || rightNormalized.isBlank()) return false
    return leftNormalized.equals(rightNormalized, ignoreCase = true)
}

internal fun normalizeConversationPeerId(value: String): String {
    var peerId = value.trim()
    peerId = when {
        peerId.startsWith("", ignoreCase = true) -> normalizeConversationPeerId(peerId.substring(4))
        peerId.startsWith("", ignoreCase = true) -> normalizeConversationPeerId(peerId.substring(3))
        peerId.startsWith("user_", ignoreCase = true) -> peerId.substring(5)
        peerId.startsWith("lobster_", ignoreCase = true) -> peerId.substring(8)
        peerId.startsWith("", ignoreCase = true) -> peerId.substring(4)
        peerId.startsWith("claw_", ignoreCase = true) -> peerId.substring(5)
        else -> peerId
    }
    return peerId
}

// Strips nested group prefixes, at most four rounds
internal fun normalizeGroupConversationId(value: String): String {
    var groupId = value.trim()
    repeat(4) {
        val next = when {
            groupId.startsWith("GROUP_", ignoreCase = true) -> groupId.substring(6).trim()
            groupId.startsWith("GROUP", ignoreCase = true) -> groupId.substring(5)
                .trimStart(*charArrayOf())
                .trim()
            groupId.startsWith("group_", ignoreCase = true) -> groupId.substring(6).trim()
            groupId.startsWith("group", ignoreCase = true) -> groupId.substring(5)
                .trimStart(*charArrayOf())
                .trim()
            else -> groupId
        }
        if (next == groupId) return groupId
        groupId = next
    }
    return groupId
}
