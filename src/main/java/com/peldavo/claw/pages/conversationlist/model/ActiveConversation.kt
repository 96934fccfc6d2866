package com.peldavo.claw.pages.conversationlist.model

/**
 * 当前打开的聊天会话。
 */
data class ActiveConversation(
    val conversationId: String,
    val conversationType: ConversationType,
)
