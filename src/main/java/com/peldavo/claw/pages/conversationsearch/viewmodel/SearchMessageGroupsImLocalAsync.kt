/*
 * Searches only the first MAX_LOCAL_IM_MESSAGE_SEARCH_CONVERSATIONS conversations through
 * searchMessageGroupsLocal. It passes the IM scan limit, the IM stage timeout and false as the
 * boolean argument.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun ConversationSearchViewModel.searchMessageGroupsImLocalAsync(
    conversations: List<Conversation>,
    query: String,
): List<ConversationMessageSearchResult> {
    val limitedConversations = conversations.take(MAX_LOCAL_IM_MESSAGE_SEARCH_CONVERSATIONS)
    // With no conversations to search, an empty list is returned without calling the local search.
    if (limitedConversations.isEmpty()) return emptyList()
    return searchMessageGroupsLocal(
        query,
        limitedConversations,
        LOCAL_IM_HISTORY_SCAN_LIMIT,
        false,
        LOCAL_IM_STAGE_TIMEOUT_MS,
    )
}
