/*
 * Drives a conversation search screen, exposing keyword, scope and three result lists as Compose
 * state. `search` snapshots the keyword, scope and user, then starts independent coroutines for
 * contacts, conversations and message hits; each callback checks `isCurrentSearch` before writing
 * state, so results from superseded searches are dropped. Message search for the CHAT scope is a
 * chain in which each stage's callback starts the next stage, merging its groups into
 * `messageResults` by conversation. The chain saves results in a 30-second, size-bounded LRU cache
 * guarded by a lock, and a repeat search reads that cache. Top-level helpers filter contacts and
 * decide whether to offer an add-friend hint.
 */
package com.peldavo.claw.pages.conversationsearch.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationsearch.api.ConversationSearchApi
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.util.PinyinSearchMatcher

/**
 * The API defaults to a fresh `ConversationSearchApi`, but a different one can be passed in
 * through the constructor.
 */
class ConversationSearchViewModel(
    internal val api: ConversationSearchApi = ConversationSearchApi()
) : BaseViewModel() {
    var keyword by mutableStateOf("")
        private set
    var scope by mutableStateOf(ConversationSearchScope.CHAT)
        private set
    var conversationResults by mutableStateOf(listOf<Conversation>())
        private set
    var contactResults by mutableStateOf(listOf<Friend>())
        internal set
    var messageResults by mutableStateOf(listOf<ConversationMessageSearchResult>())
        private set
    var searchingMessages by mutableStateOf(false)
        private set
    /**
     * Null means no add-friend hint is shown; both `search` and `updateKeyword` reset it before
     * any new hint can be resolved.
     */
    var addFriendHintKeyword by mutableStateOf<String?>(null)
        internal set
    /**
     * False until `search` passes its blank and session checks, which lets the screen tell "not
     * searched yet" apart from "searched, nothing found".
     */
    var hasSearched by mutableStateOf(false)
        private set
    /**
     * Contacts shown immediately at the start of `search` are filtered from this list, before the
     * network refresh returns.
     */
    internal var friendsCache = listOf<Friend>()
    /**
     * Only `search` increments this; async handlers compare their captured token against it to
     * detect that a newer search has started.
     */
    internal var searchRequestToken = 0
        private set
    /**
     * The map is access-ordered, so even a `get` reorders entries; reads and writes therefore both
     * take this lock.
     */
    private val messageSearchCacheLock = Any()
    /**
     * The third argument `true` selects access order, so the first key is always the least
     * recently read or written entry, which eviction relies on.
     */
    private val messageSearchCache = LinkedHashMap<String, CachedMessageSearchEntry>(SEARCH_CACHE_MAX_ENTRIES, 0.75f, true)

    /**
     * Results are not cleared here, but in-flight callbacks from the old scope fail the scope
     * check in `isCurrentSearch` and are discarded.
     */
    fun updateScope(value: ConversationSearchScope) {
        scope = value
    }

    /**
     * Any real change wipes all results so stale hits for the old keyword never show; pending
     * callbacks for it are rejected because `isCurrentSearch` compares the keyword.
     */
    fun updateKeyword(value: String) {
        if (keyword == value) return
        keyword = value
        conversationResults = emptyList()
        contactResults = emptyList()
        messageResults = emptyList()
        searchingMessages = false
        addFriendHintKeyword = null
        hasSearched = false
    }

    fun search() {
        val submittedKeyword = keyword.trim()
        // A blank keyword or a missing session leaves all state untouched, including
        // `hasSearched`.
        if (submittedKeyword.isBlank() || !AuthState.hasSession()) return

        // Each search gets a new token so results of older searches are ignored.
        val requestToken = searchRequestToken + 1
        searchRequestToken = requestToken
        // Scope and user are captured now, because the user may change the scope before the
        // callbacks run.
        val requestScope = scope
        val requestUserId = AuthState.userId()
        val normalizedKeyword = submittedKeyword.lowercase()
        // The cache key lowercases the keyword, so "Hi" and "hi" share an entry.
        val cachedMessageResults = readMessageSearchCache(buildMessageSearchCacheKey(requestScope, normalizedKeyword))

        hasSearched = true
        addFriendHintKeyword = null
        conversationResults = emptyList()
        messageResults = cachedMessageResults.orEmpty()
        contactResults = filterContacts(friendsCache, submittedKeyword)
        // The spinner is shown only for a CHAT search with no cache entry; a cache hit already has
        // results to show.
        searchingMessages = requestScope == ConversationSearchScope.CHAT && cachedMessageResults == null

        refreshContactsAsync(requestToken, requestScope, submittedKeyword, requestUserId)

        if (requestScope == ConversationSearchScope.CHAT) {
            searchConversationsAsync(requestToken, requestScope, submittedKeyword, requestUserId)
            // On a cache hit the cached groups are shown at once and only the remote stage runs to
            // refresh them, skipping the local stages.
            if (cachedMessageResults != null) {
                searchMessageGroupsAsync(requestToken, requestScope, submittedKeyword, requestUserId)
            } else {
                // On a miss the stages run in order: local conversation list, cache-only scan (20
                // conversations, 60 history, 180 ms), full local scan (10 conversations, 40
                // history, 800 ms), then remote. Each stage
                // writes the cache so a repeat search can reuse partial results.
                searchMessageGroupsLocalAsync(requestToken, requestScope, submittedKeyword, requestUserId)
            }
        }
    }

    /**
     * Has no error handler, so on failure `conversationResults` stays empty for this search.
     */
    private fun searchConversationsAsync(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        requestUserId: String
    ) {
        launch(showLoading = false, block = {
            filterTeamLobsterConversations(api.searchConversations(requestUserId, requestKeyword), requestUserId)
        }, onSuccess = { conversations ->
            if (isCurrentSearch(requestToken, requestScope, requestKeyword)) conversationResults = conversations
        })
    }

    /**
     * A failure of either the friends or the teams call becomes an empty list, so the refresh
     * still completes with partial data.
     */
    private fun refreshContactsAsync(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        requestUserId: String
    ) {
        launch(showLoading = false, block = {
            val friends = runCatching { api.getFriends(requestUserId) }.getOrDefault(emptyList())
            val teams = runCatching { api.getTeams(requestUserId) }.getOrDefault(emptyList())
            TeamLobsterVisibility.filterPersonalFriends(friends, teams)
        }, onSuccess = ContactsRefreshHandler(requestToken, this, requestKeyword, requestScope, requestUserId))
    }

    internal fun resolveAddFriendHintAsync(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        requestUserId: String,
        sourceFriends: List<Friend>
    ) {
        launch(showLoading = false, block = {
            runCatching { api.searchUser(requestUserId, requestKeyword) }.getOrNull()
        }, onSuccess = AddFriendHintHandler(requestToken, this, requestKeyword, requestScope, sourceFriends))
    }

    private fun searchMessageGroupsAsync(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        requestUserId: String
    ) {
        // Merges remote groups into whatever the earlier stages produced; it is the last stage of
        // the chain.
        launch(showLoading = false, block = {
            val conversations = runCatching { api.getConversations(requestUserId) }
                .getOrDefault(emptyList())
            val personalConversations = filterTeamLobsterConversations(conversations, requestUserId)
            // Drop duplicate conversations that share id and type.
            val seenConversationKeys = HashSet<Pair<Any?, Any?>>()
            val visibleConversations = personalConversations
                .filter { seenConversationKeys.add(it.id to it.conversationType) }
                .sortedWith(ConversationLastMessageComparator())
                .take(MAX_MESSAGE_SEARCH_CONVERSATIONS)

            if (visibleConversations.isEmpty()) {
                // With no visible conversations the result is empty, and `mergeMessageGroups` then
                // returns the current list unchanged before it is cached.
                emptyList()
            } else {
                searchMessageGroupsRemote(visibleConversations, requestUserId, requestKeyword)
            }
        }, onSuccess = { groups ->
            if (!isCurrentSearch(requestToken, requestScope, requestKeyword)) return@launch
            messageResults = mergeMessageGroups(messageResults, groups)
            writeMessageSearchCache(requestScope, requestKeyword, messageResults)
        }, onError = SearchMessageGroupsErrorHandler)
    }

    /**
     * First stage of a cache-miss message search; it only collects, dedupes and sorts local
     * conversations and passes them to the next stage.
     */
    private fun searchMessageGroupsLocalAsync(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        requestUserId: String
    ) {
        launch(showLoading = false, block = {
            val conversations = runCatching { api.getLocalConversations() }.getOrDefault(emptyList())
            val personalConversations = filterTeamLobsterConversations(conversations, requestUserId)
            // Drop duplicate conversations that share id and type.
            val seenConversationKeys = HashSet<Pair<Any?, Any?>>()
            personalConversations
                .filter { seenConversationKeys.add(it.id to it.conversationType) }
                .sortedWith(LastMessageTimeComparator())
        }, onSuccess = { conversations ->
            if (!isCurrentSearch(requestToken, requestScope, requestKeyword)) return@launch
            if (conversations.isEmpty()) {
                // No local conversations means no local scan, so the spinner stops, the current
                // results are cached and the remote stage starts directly.
                searchingMessages = false
                writeMessageSearchCache(requestScope, requestKeyword, messageResults)
                searchMessageGroupsAsync(requestToken, requestScope, requestKeyword, requestUserId)
            } else {
                // Calls the member overload with the sorted conversations, which starts the
                // cached-history stage.
                searchMessageGroupsCachedLocalAsync(
                    requestToken = requestToken,
                    requestScope = requestScope,
                    requestKeyword = requestKeyword,
                    requestUserId = requestUserId,
                    conversations = conversations
                )
            }
        }, onError = {
            if (!isCurrentSearch(requestToken, requestScope, requestKeyword)) return@launch
            searchingMessages = false
            searchMessageGroupsAsync(requestToken, requestScope, requestKeyword, requestUserId)
        })
    }

    /**
     * Runs the cache-history stage through the suspend overload taking conversations and keyword;
     * on success or error it continues to the IM-local stage.
     */
    private fun searchMessageGroupsCachedLocalAsync(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        requestUserId: String,
        conversations: List<Conversation>
    ) {
        launch(showLoading = false, block = {
            searchMessageGroupsCachedLocalAsync(conversations, requestKeyword)
        }, onSuccess = { groups ->
            if (!isCurrentSearch(requestToken, requestScope, requestKeyword)) return@launch
            if (groups.isNotEmpty()) {
                // Empty groups skip the merge and cache write, leaving the current list as it is.
                messageResults = mergeMessageGroups(messageResults, groups)
                writeMessageSearchCache(requestScope, requestKeyword, messageResults)
            }
            searchMessageGroupsImLocalAsync(requestToken, requestScope, requestKeyword, requestUserId, conversations)
        }, onError = {
            if (!isCurrentSearch(requestToken, requestScope, requestKeyword)) return@launch
            searchMessageGroupsImLocalAsync(requestToken, requestScope, requestKeyword, requestUserId, conversations)
        })
    }

    /**
     * Last local stage; success and error both stop the spinner, cache the current results and
     * hand off to the remote stage, so the remote search runs without the spinner.
     */
    private fun searchMessageGroupsImLocalAsync(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        requestUserId: String,
        conversations: List<Conversation>
    ) {
        launch(showLoading = false, block = {
            searchMessageGroupsImLocalAsync(conversations, requestKeyword)
        }, onSuccess = { groups ->
            if (!isCurrentSearch(requestToken, requestScope, requestKeyword)) return@launch
            if (groups.isNotEmpty()) {
                messageResults = mergeMessageGroups(messageResults, groups)
            }
            searchingMessages = false
            writeMessageSearchCache(requestScope, requestKeyword, messageResults)
            searchMessageGroupsAsync(requestToken, requestScope, requestKeyword, requestUserId)
        }, onError = {
            if (!isCurrentSearch(requestToken, requestScope, requestKeyword)) return@launch
            searchingMessages = false
            writeMessageSearchCache(requestScope, requestKeyword, messageResults)
            searchMessageGroupsAsync(requestToken, requestScope, requestKeyword, requestUserId)
        })
    }

    /**
     * All three must match: for example, a callback for token 3 is ignored once `search` has set
     * token 4, even if the keyword is the same.
     */
    private fun isCurrentSearch(
        requestToken: Int,
        requestScope: ConversationSearchScope,
        requestKeyword: String
    ): Boolean {
        // Trims both sides and ignores case, so a keyword edited only in case or surrounding
        // spaces still counts as current.
        return requestToken == searchRequestToken &&
            scope == requestScope &&
            keyword.trim().equals(requestKeyword.trim(), ignoreCase = true)
    }

    private fun buildMessageSearchCacheKey(requestScope: ConversationSearchScope, requestKeyword: String): String {
        // For example, a keyword of " Hello " yields the scope value, a colon, then "hello".
        return "${requestScope.value}:${requestKeyword.trim().lowercase()}"
    }

    private fun readMessageSearchCache(cacheKey: String): List<ConversationMessageSearchResult>? {
        synchronized(messageSearchCacheLock) {
            val entry = messageSearchCache[cacheKey] ?: return null
            // An entry aged exactly 30 000 ms is still returned; older ones are removed on read,
            // so expired entries leave the map only when looked up.
            if (System.currentTimeMillis() - entry.cachedAt > SEARCH_CACHE_TTL_MS) {
                messageSearchCache.remove(cacheKey)
                return null
            }
            // The stored list itself is returned, so a hit shows exactly what the last stage
            // wrote.
            return entry.groups
        }
    }

    private fun writeMessageSearchCache(
        requestScope: ConversationSearchScope,
        requestKeyword: String,
        groups: List<ConversationMessageSearchResult>
    ) {
        // Only CHAT-scope results are cached, matching the only scope that reads the cache in
        // `search`.
        if (requestScope != ConversationSearchScope.CHAT) return
        val cacheKey = buildMessageSearchCacheKey(requestScope, requestKeyword)
        synchronized(messageSearchCacheLock) {
            // Rewriting a key also resets its timestamp, so each stage extends the entry's
            // 30-second life.
            messageSearchCache[cacheKey] = CachedMessageSearchEntry(
                groups = groups,
                cachedAt = System.currentTimeMillis()
            )
            // Because the map is access-ordered, the first key is the least recently used; the
            // `break` guards the loop if the map is unexpectedly empty.
            while (messageSearchCache.size > SEARCH_CACHE_MAX_SIZE) {
                val oldestKey = messageSearchCache.keys.firstOrNull() ?: break
                messageSearchCache.remove(oldestKey)
            }
        }
    }

    private fun mergeMessageGroups(
        current: List<ConversationMessageSearchResult>,
        incoming: List<ConversationMessageSearchResult>
    ): List<ConversationMessageSearchResult> {
        // Empty input returns the same list instance and skips re-sorting.
        if (incoming.isEmpty()) return current
        val merged = LinkedHashMap<String, ConversationMessageSearchResult>()
        (current + incoming).forEach { group ->
            val key = "${group.conversation.conversationType.value}:${group.conversation.id}"
            val existing = merged[key]
            if (existing == null) {
                merged[key] = group
                return@forEach
            }
            // Ties go to `group`, the later item in `current + incoming`; for example, current
            // (time 100, count 3) and incoming (time 90, count 5) keep current's conversation and
            // message with count 5.
            val newest = if (group.latestMessage.timestamp >= existing.latestMessage.timestamp) group else existing
            merged[key] = ConversationMessageSearchResult(
                conversation = newest.conversation,
                latestMessage = newest.latestMessage,
                matchedCount = maxOf(existing.matchedCount, group.matchedCount)
            )
        }
        // The order comes from `MergeMessageGroupsComparator`, applied after all duplicates are
        // folded, then capped at 30 groups.
        return merged.values
            .sortedWith(MergeMessageGroupsComparator())
            .take(MAX_MESSAGE_GROUP_RESULTS)
    }

    /**
     * Conversations are filtered against teams and lobsters fetched from the API; either call
     * failing counts as an empty list.
     */
    private suspend fun filterTeamLobsterConversations(
        conversations: List<Conversation>,
        userId: String
    ): List<Conversation> {
        // Empty input returns early, avoiding the two API calls.
        if (conversations.isEmpty()) return conversations
        val teams = runCatching { api.getTeams(userId) }.getOrDefault(emptyList())
        val lobsters = runCatching { api.getLobsters(userId) }.getOrDefault(emptyList())
        return TeamLobsterVisibility.filterPersonalConversations(conversations, teams, lobsters)
    }

    private companion object {
        /**
         * Entries older than 30 seconds are treated as misses.
         */
        const val SEARCH_CACHE_TTL_MS = 30_000L
        /**
         * Limits the number of cached keywords; writes past 30 evict the least recently used
         * entries.
         */
        const val SEARCH_CACHE_MAX_SIZE = 30
    }
}

/**
 * Caps how many of the sorted conversations the remote stage searches.
 */
private const val MAX_MESSAGE_SEARCH_CONVERSATIONS = 40
/**
 * Upper bound on the merged list returned by `mergeMessageGroups`.
 */
internal const val MAX_MESSAGE_GROUP_RESULTS = 30
internal const val MESSAGE_SEARCH_PARALLELISM = 6
internal const val LOCAL_MESSAGE_SEARCH_PARALLELISM = 4
internal const val MAX_LOCAL_CACHE_MESSAGE_SEARCH_CONVERSATIONS = 20
internal const val MAX_LOCAL_IM_MESSAGE_SEARCH_CONVERSATIONS = 10

internal const val REMOTE_MESSAGE_SEARCH_TIMEOUT_MS = 4_500L
internal const val LOCAL_CACHE_STAGE_TIMEOUT_MS = 180L
internal const val LOCAL_IM_STAGE_TIMEOUT_MS = 800L
internal const val LOCAL_CACHE_HISTORY_SCAN_LIMIT = 60
internal const val LOCAL_IM_HISTORY_SCAN_LIMIT = 40

/**
 * Used only as the cache map's initial capacity; the eviction limit is the companion's
 * `SEARCH_CACHE_MAX_SIZE`.
 */
private const val SEARCH_CACHE_MAX_ENTRIES = 30

/**
 * A match on any of user id, user code, nickname or remark, as decided by `PinyinSearchMatcher`,
 * keeps the friend.
 */
internal fun filterContacts(
    friends: List<Friend>,
    keyword: String
): List<Friend> {
    val normalizedKeyword = keyword.trim()
    // A blank or all-space keyword matches nobody rather than everyone.
    if (normalizedKeyword.isBlank()) {
        return emptyList()
    }
    // `distinctBy` keeps the first friend for each `userId`; sorting uses the first non-blank of
    // remark, nickname, user code, user id, so a friend with an empty remark and nickname "Amy"
    // sorts as "Amy", using case-sensitive string order.
    return friends
        .asSequence()
        .filter { friend ->
            PinyinSearchMatcher.matchesAny(
                normalizedKeyword,
                friend.userId,
                friend.userCode,
                friend.nickname,
                friend.remark
            )
        }
        .distinctBy { it.userId }
        .sortedBy { it.remark.ifBlank { it.nickname.ifBlank { it.userCode.ifBlank { it.userId } } } }
        .toList()
}

/**
 * Returns the trimmed keyword to show in an add-friend hint, or null to show none; a null remote
 * result falls through to the pattern check.
 */
internal fun buildAddFriendHintKeyword(
    keyword: String,
    friends: List<Friend>,
    remoteSearch: UserSearchResult?
): String? {
    val exactKeyword = keyword.trim()
    if (exactKeyword.isBlank()) return null
    // A friend whose id or code equals the keyword, ignoring case, is already known, so no hint is
    // shown.
    if (friends.any {
            it.userId.equals(exactKeyword, ignoreCase = true) ||
                it.userCode.equals(exactKeyword, ignoreCase = true)
        }
    ) {
        return null
    }

    val relation = remoteSearch?.relation?.trim()?.lowercase().orEmpty()
    // These relation values, matched after trimming and lowercasing, suppress the hint.
    if (relation == "friend" || relation == "pending" || relation == "self" || relation == "pending_sent") {
        return null
    }

    // A remote match with a non-blank user id is enough for a hint, whatever the keyword looks
    // like.
    val hasExactUserTarget = remoteSearch?.userId?.isBlank() == false
    if (hasExactUserTarget) {
        return exactKeyword
    }

    // Only suggest adding a friend for keywords shaped like a mobile number or a user code.
    val mobile = Regex("^1\\d{10}$")
    // Six to twenty ASCII letters or digits, so "abc123" matches but "ab12" and anything with a
    // space do not; the mobile pattern requires a 1 followed by exactly ten digits.
    val userCode = Regex("^[A-Za-z0-9]{6,20}$")
    return if (mobile.matches(exactKeyword) || userCode.matches(exactKeyword)) {
        exactKeyword
    } else {
        null
    }
}
