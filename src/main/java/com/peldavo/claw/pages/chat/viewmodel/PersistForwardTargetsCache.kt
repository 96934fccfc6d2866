/*
 * Serializes the three forward target lists and their cache time into one snapshot with the view
 * model's gson, then saves the JSON for the account through ApiCacheManager.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun ChatViewModel.persistForwardTargetsCache(
    accountId: String,
    recentConversations: List<Conversation>,
    createChatCandidates: List<Conversation>,
    createGroupCandidates: List<Conversation>,
    cachedAt: Long
) {
    // If serialization throws or yields null, the function returns and nothing is saved.
    val json = runCatching {
        gson.toJson(
            ChatViewModel.ForwardTargetsCacheSnapshot(
                recentConversations = recentConversations,
                createChatCandidates = createChatCandidates,
                createGroupCandidates = createGroupCandidates,
                cachedAt = cachedAt
            )
        )
    }.getOrNull() ?: return
    ApiCacheManager.saveForwardTargetsCache(accountId, json)
}
