/*
 * Loads history through the IM client and branches on conversation type. Single chats query two
 * prefixed peer IDs and merge the results.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * 拉取历史消息：未初始化时返回空列表；群聊直接查询群会话，单聊在 user_/lobster_ 两端会话中合并并按时间升序。
 */
internal suspend fun fetchHistoryMessages(
    conversationType: ConversationType,
    conversationId: String,
    count: Int
): List<Message> = if (!TencentIMClient.initialized) {
    emptyList()
} else if (conversationType == ConversationType.GROUP) {
    TencentIMClient.fetchGroupHistoryMessages(conversationId, count)
} else {
    val candidateSessionIds = linkedSetOf("lobster_$conversationId", "user_$conversationId")
    // Messages with the same id from both sessions collapse to one, and the later entry wins
    // before the ascending timestamp sort.
    candidateSessionIds.flatMap { sessionId ->
        TencentIMClient.fetchC2CHistoryMessages(
            imUserId = sessionId,
            localConversationId = conversationId,
            count = count
        )
    }.associateBy { it.id }
        .values
        .sortedBy { it.timestamp }
}
