/*
 * Serializes a conversation's normalized messages, with its id, type and snapshot time, into JSON
 * and stores that in the chat history cache under the user and conversation key.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.pages.chat.model.Message

internal fun ChatViewModel.persistHistoryCache(
    userId: String,
    conversationKey: String,
    conversationId: String,
    conversationTypeValue: String,
    normalizedMessages: List<Message>,
    cachedAtSnapshot: Long
) {
    // If serialization fails, the save is skipped instead of throwing.
    val content = runCatching {
        gson.toJson(
            ChatViewModel.ChatHistoryCacheSnapshot(
                conversationId,
                conversationTypeValue,
                normalizedMessages,
                cachedAtSnapshot
            )
        )
    }.getOrNull() ?: return
    ApiCacheManager.saveChatHistoryCache(
        userId,
        conversationKey,
        content
    )
}
