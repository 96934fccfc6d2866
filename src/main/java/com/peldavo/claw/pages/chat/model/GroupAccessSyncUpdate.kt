package com.peldavo.claw.pages.chat.model

/** 会话层接收到群访问权限变化后的统一增量。 */
data class GroupAccessSyncUpdate(
    val conversationId: String,
    val event: GroupAccessSyncEvent?
)
