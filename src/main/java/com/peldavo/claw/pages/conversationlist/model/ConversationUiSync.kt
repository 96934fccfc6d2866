package com.peldavo.claw.pages.conversationlist.model

/**
 * 合并同一会话的两份数据。
 * 较新的一方决定最后一条消息、未读数等摘要字段，空白字段回退到当前值。
 */
internal fun mergePendingConversation(
    current: Conversation,
    incoming: Conversation
): Conversation {
    val incomingIsMoreRecent = incoming.lastMessageTime >= current.lastMessageTime
    return current.copy(
        clawName = incoming.clawName.ifBlank { current.clawName },
        clawAvatar = incoming.clawAvatar.ifBlank { current.clawAvatar },
        lastMessage = if (incomingIsMoreRecent) incoming.lastMessage else current.lastMessage,
        lastMessageTime = maxOf(current.lastMessageTime, incoming.lastMessageTime),
        unreadCount = if (incomingIsMoreRecent) incoming.unreadCount else current.unreadCount,
        rawConversationId = incoming.rawConversationId.ifBlank { current.rawConversationId },
        lastMessageSenderName = if (incomingIsMoreRecent) {
            incoming.lastMessageSenderName.ifBlank { current.lastMessageSenderName }
        } else {
            current.lastMessageSenderName
        },
        lastMessageType = if (incomingIsMoreRecent) {
            incoming.lastMessageType.ifBlank { current.lastMessageType }
        } else {
            current.lastMessageType
        },
        hasMentionMe = current.hasMentionMe || incoming.hasMentionMe
    )
}

/**
 * 本地会话匹配规则。
 * 群聊比较规范化后的群 id，龙虾单聊比较规范化后的对端身份。
 */
internal fun isConversationMatched(
    candidate: Conversation,
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String = ""
): Boolean {
    if (candidate.conversationType != conversationType) {
        return false
    }
    val candidateIds = listOf(candidate.id, candidate.rawConversationId).filter { it.isNotBlank() }
    val targetIds = listOf(conversationId, rawConversationId).filter { it.isNotBlank() }
    if (candidateIds.isEmpty()) {
        return false
    }
    return candidateIds.any { candidateId ->
        targetIds.any { targetId ->
            when (conversationType) {
                ConversationType.GROUP -> localNormalizeGroupConversationId(candidateId)
                    .equals(localNormalizeGroupConversationId(targetId), ignoreCase = true)

                ConversationType.LOBSTER -> localIsSamePeerAccount(candidateId, targetId)
            }
        }
    }
}

private fun localIsSamePeerAccount(first: String, second: String): Boolean {
    val normalizedFirst = first.trim()
    val normalizedSecond = second.trim()
    if (normalizedFirst.equals(normalizedSecond, ignoreCase = true)) {
        return true
    }
    val firstPeerId = localNormalizeConversationPeerId(normalizedFirst)
    val secondPeerId = localNormalizeConversationPeerId(normalizedSecond)
    return firstPeerId.isNotBlank() && secondPeerId.isNotBlank() && firstPeerId.equals(secondPeerId, ignoreCase = true)
}

/**
 * 去掉身份前缀，只保留后面的对端 id。
 * 前两种前缀剥离后会继续递归规范化，其余前缀只剥离一次。
 */
internal fun localNormalizeConversationPeerId(value: String): String {
    val normalized = value.trim()
    return when {
        normalized.startsWith("", ignoreCase = true) -> localNormalizeConversationPeerId(normalized.substring(4))
        normalized.startsWith("", ignoreCase = true) -> localNormalizeConversationPeerId(normalized.substring(3))
        normalized.startsWith("user_", ignoreCase = true) -> normalized.substring(5)
        normalized.startsWith("lobster_", ignoreCase = true) -> normalized.substring(8)
        normalized.startsWith("", ignoreCase = true) -> normalized.substring(4)
        normalized.startsWith("claw_", ignoreCase = true) -> normalized.substring(5)
        else -> normalized
    }
}

internal fun localNormalizeGroupConversationId(value: String): String {
    var normalized = value.trim()
    repeat(4) {
        val next = when {
            normalized.startsWith("GROUP_", ignoreCase = true) -> normalized.substring(6).trim()
            normalized.startsWith("GROUP", ignoreCase = true) -> normalized.substring(5).trim()
            normalized.startsWith("group_", ignoreCase = true) -> normalized.substring(6).trim()
            normalized.startsWith("group", ignoreCase = true) -> normalized.substring(5).trim()
            else -> normalized
        }
        if (next == normalized) {
            return normalized
        }
        normalized = next
    }
    return normalized
}
