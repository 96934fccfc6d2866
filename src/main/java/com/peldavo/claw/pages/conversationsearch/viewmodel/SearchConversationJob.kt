/*
 * Searches one conversation's messages while holding a permit from a shared semaphore. When there
 * is at least one match, it appends a summary holding the newest match and the match count to a
 * list shared with other jobs.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.searchConversationJob(
    limiter: Semaphore,
    mutex: Any,
    model: ConversationSearchViewModel,
    conversation: Conversation,
    query: String,
    perConversationLimit: Int,
    cacheOnly: Boolean,
    partialResults: MutableList<ConversationMessageSearchResult>,
) {
    // The permit caps how many conversations are searched at the same time.
    limiter.withPermit {
        // A failed lookup counts as no matches, so an error in one conversation does not fail the
        // whole search.
        val matches: List<Message> = runCatching {
            model.api.searchMessagesLocal(
                conversation.id,
                conversation.conversationType,
                query,
                null,
                perConversationLimit,
                cacheOnly,
            )
        }.getOrElse { emptyList() }
        // When there are no matches, the job leaves the permit block without adding anything.
        val latest = matches.maxByOrNull { it.timestamp } ?: return@withPermit
        // Several jobs append to the same list, so locking on mutex serializes the adds.
        synchronized(mutex) {
            partialResults.add(
                ConversationMessageSearchResult(
                    conversation,
                    latest,
                    matches.size,
                ),
            )
        }
    }
}
