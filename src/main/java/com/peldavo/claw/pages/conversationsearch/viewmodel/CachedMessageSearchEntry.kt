/*
 * Holds a list of grouped message search results together with the time they were cached.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

internal data class CachedMessageSearchEntry(
    val groups: List<ConversationMessageSearchResult>,
    val cachedAt: Long,
)
