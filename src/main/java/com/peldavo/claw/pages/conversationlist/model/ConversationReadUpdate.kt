package com.peldavo.claw.pages.conversationlist.model

/**
 * 会话已读回执最小事件载荷。
 */
data class ConversationReadUpdate(
    val conversationId: String,
    val conversationType: ConversationType,
    val anchorTimestamp: Long
)
