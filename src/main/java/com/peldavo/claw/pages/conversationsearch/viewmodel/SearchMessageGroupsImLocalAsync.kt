package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun ConversationSearchViewModel.searchMessageGroupsImLocalAsync(
    conversations: List<Conversation>,
    query: String,
): List<ConversationMessageSearchResult> {
    // Only the first 10 conversations are searched; with none, no search runs.
    val limitedConversations = conversations.take(10)
    if (limitedConversations.isEmpty()) return emptyList()
    return searchMessageGroupsLocal(
        query,
        limitedConversations,
        40,
        false,
        800L,
    )
}
