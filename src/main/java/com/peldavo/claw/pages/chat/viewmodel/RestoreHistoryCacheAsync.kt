/*
 * Loads cached history on the IO dispatcher, then applies it to state only if the load is still
 * current.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationType
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun ChatViewModel.restoreHistoryCacheAsync(
    requestToken: Long,
    conversationId: String,
    conversationType: ConversationType,
    conversationContext: ChatViewModel.FileSizeHydrationConversation
) {
    viewModelScope.launch {
        // Staleness is judged after this returns, by comparing requestToken with
        // historyCacheLoadToken at that moment.
        val cached = withContext(Dispatchers.IO) {
            restoreHistoryCacheMessages(conversationId, conversationType, conversationContext)
        }
        // Drop the result if a newer load started or the conversation changed meanwhile
        if (requestToken != historyCacheLoadToken ||
            state.conversationId != conversationId ||
            state.conversationType != conversationType
        ) {
            return@launch
        }
        // The cache only fills an empty list, so messages that are already shown are never
        // replaced by cached ones; file sizes that are still missing are then hydrated.
        if (cached.isNotEmpty() && state.messages.isEmpty()) {
            state = state.copy(messages = cached)
            hydrateMissingFileSizes(cached)
        }
    }
}
