/*
 * Searches the given conversations for the keyword concurrently, with one async job per
 * conversation and a semaphore capping how many run at once. Each job adds its matches to a shared
 * list guarded by a plain lock object. Waiting is bounded by timeoutMs. When the timeout expires,
 * still-active jobs are cancelled and the results gathered so far are returned, newest
 * conversation first, capped at MAX_MESSAGE_GROUP_RESULTS.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import com.peldavo.claw.pages.conversationlist.model.Conversation
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ConversationSearchViewModel.searchMessageGroupsLocal(
    keyword: String,
    conversations: List<Conversation>,
    historyScanLimit: Int,
    cacheOnly: Boolean,
    timeoutMs: Long,
): List<ConversationMessageSearchResult> =
    coroutineScope {
        val limiter = Semaphore(LOCAL_MESSAGE_SEARCH_PARALLELISM)
        val groups = mutableListOf<ConversationMessageSearchResult>()
        // The final snapshot reads groups inside synchronized on this object, so the jobs it is
        // passed to must lock the same object when adding.
        val resultLock = Any()
        val jobs =
            conversations.map { conversation ->
                async {
                    searchConversationJob(
                        limiter = limiter,
                        mutex = resultLock,
                        model = this@searchMessageGroupsLocal,
                        conversation = conversation,
                        query = keyword,
                        perConversationLimit = historyScanLimit,
                        cacheOnly = cacheOnly,
                        partialResults = groups,
                    )
                }
            }
        // withTimeoutOrNull yields null if timeoutMs elapses before all jobs finish, and the Elvis
        // turns that null into false.
        val completed =
            withTimeoutOrNull(timeoutMs) {
                awaitSearchJobs(jobs)
                true
            } ?: false
        if (!completed) {
            jobs
                .filter { it.isActive }
                .forEach { it.cancel() }
        }
        // Snapshot under the lock, since jobs cancelled above may still be adding results.
        synchronized(resultLock) { groups.toList() }
            .sortedByDescending { it.conversation.lastMessageTime }
            .take(MAX_MESSAGE_GROUP_RESULTS)
    }
