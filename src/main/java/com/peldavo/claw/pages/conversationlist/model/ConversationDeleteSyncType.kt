package com.peldavo.claw.pages.conversationlist.model

/**
 * 会话删除同步事件的种类。
 */
enum class ConversationDeleteSyncType {
    DELETE_UPDATED,
}
