package com.peldavo.claw.pages.conversationlist.model

/**
 * 会话摘要更新事件，携带会话最后一条消息与时间。
 */
data class ConversationSummaryUpdate(
    val conversationId: String,
    val conversationType: ConversationType,
    val lastMessage: String,
    val lastMessageTime: Long,
    val lastMessageType: String = "text",
    val lastMessageSenderName: String = "",
    val hasMentionMe: Boolean = false
)
