/*
 * Queries the remote API for keyword matches in each conversation in parallel, bounded by a
 * semaphore. Each non-empty hit list becomes one result holding its newest message and match
 * count. Results go into a lock-guarded list as jobs finish, so a run cut off by
 * REMOTE_MESSAGE_SEARCH_TIMEOUT_MS still returns the conversations already answered. These are
 * ordered by MessageSearchResultComparator and capped at MAX_MESSAGE_GROUP_RESULTS.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.conversationlist.model.Conversation
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ConversationSearchViewModel.searchMessageGroupsRemote(
    conversations: List<Conversation>,
    userId: String,
    keyword: String,
): List<ConversationMessageSearchResult> =
    coroutineScope {
        val limiter = Semaphore(MESSAGE_SEARCH_PARALLELISM)
        val groups = mutableListOf<ConversationMessageSearchResult>()
        val resultLock = Any()
        val jobs =
            conversations.map { conversation ->
                async {
                    limiter.withPermit {
                        val searchedMessages =
                            runCatching {
                                api.searchMessages(userId, conversation.id, keyword, null)
                            }.getOrDefault(emptyList())
                        searchedMessages
                            .takeIf { it.isNotEmpty() }
                            ?.let { messages ->
                                val latest = messages.maxByOrNull { it.timestamp } ?: return@let null
                                val item =
                                    ConversationMessageSearchResult(
                                        conversation = conversation,
                                        latestMessage = latest,
                                        matchedCount = messages.size,
                                    )
                                // Adding to the shared list, instead of relying only on the
                                // returned item, keeps finished results when the timeout stops
                                // awaitAll before every job completes.
                                synchronized(resultLock) { groups += item }
                                item
                            }
                    }
                }
            }
        val completed =
            withTimeoutOrNull(REMOTE_MESSAGE_SEARCH_TIMEOUT_MS) {
                jobs.awaitAll()
                true
            } ?: false
        if (!completed) {
            jobs
                .filter { it.isActive }
                .forEach { it.cancel() }
        }
        // Snapshot under the lock, since jobs cancelled above may still be adding results.
        synchronized(resultLock) { groups.toList() }
            .sortedWith(MessageSearchResultComparator())
            .take(MAX_MESSAGE_GROUP_RESULTS)
    }
