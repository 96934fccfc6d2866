package com.peldavo.claw.pages.conversationlist.model

/**
 * 聊天页使用的激活会话入口，状态由 ConversationUiSync 保存。
 */
object ActiveConversationTracker {
    fun current(): ActiveConversation? = ConversationUiSync.currentActiveConversation()

    fun setActive(conversationId: String, conversationType: ConversationType) =
        ConversationUiSync.setActiveConversation(conversationId, conversationType)

    fun effectiveUnreadCount(conversationId: String, conversationType: ConversationType): Int =
        ConversationUiSync.effectiveUnreadCount(conversationId, conversationType)

    fun hasActiveReadAckSuppression(conversationId: String, conversationType: ConversationType): Boolean =
        ConversationUiSync.hasActiveReadAckSuppression(conversationId, conversationType)
}
