/*
 * Searches only the first MAX_LOCAL_CACHE_MESSAGE_SEARCH_CONVERSATIONS conversations through
 * searchMessageGroupsLocal. It passes the cache scan limit, the cache stage timeout and true as
 * the boolean argument.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun ConversationSearchViewModel.searchMessageGroupsCachedLocalAsync(
    conversations: List<Conversation>,
    query: String,
): List<ConversationMessageSearchResult> {
    val limitedConversations = conversations.take(MAX_LOCAL_CACHE_MESSAGE_SEARCH_CONVERSATIONS)
    // Empty input returns at once without starting a search.
    if (limitedConversations.isEmpty()) return emptyList()
    return searchMessageGroupsLocal(
        query,
        limitedConversations,
        LOCAL_CACHE_HISTORY_SCAN_LIMIT,
        true,
        LOCAL_CACHE_STAGE_TIMEOUT_MS,
    )
}
