package com.peldavo.claw.pages.conversationlist.model

/**
 * Row model for the conversation list. As a data class, equality compares every field, so any
 * field change yields an unequal copy. Optional fields default to an unpinned, unmuted lobster
 * conversation with a text last message.
 */
data class Conversation(
    val id: String,                       // 统一 id
    val clawName: String,
    val clawAvatar: String,
    val lastMessage: String,
    val lastMessageTime: Long,
    val unreadCount: Int,
    val conversationType: ConversationType = ConversationType.LOBSTER,
    val rawConversationId: String = "",   // 原始 id
    val pipelineId: String = "",          // 关联的 pipeline ID
    val lobsterStatus: String = "",       // 虾状态
    val imGroupId: String = "",           // IM 群聊 ID
    val isPinned: Boolean = false,        // 是否置顶
    val isMuted: Boolean = false,         // 是否勿扰
    val lastMessageSenderName: String = "", // 最后一条消息的用户名
    val lastMessageType: String = "text",   // 最后一条消息的类型
    val hasMentionMe: Boolean = false,      // 是否有人 @ 我
)
