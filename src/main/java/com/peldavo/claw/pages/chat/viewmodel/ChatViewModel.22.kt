package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatViewModel : BaseViewModel() {

    private val gson = Gson()
    private var rawConversationId: String = ""
    /**
     * Message ids whose file size is being fetched. A key stays here until its fetch finishes, so
     * repeated calls never start a second fetch for it.
     */
    private val resolvingFileSizeKeys = mutableSetOf<String>()

    private companion object

    /**
     * Rebuilds the cached history for a conversation. It returns an empty list when there is no
     * session, no user id, no cache key, no cached text, or the cached JSON fails to parse.
     */
    private fun restoreHistoryCache(
        conversationId: String,
        conversationType: ConversationType
    ): List<Message> {
        if (!AuthState.hasSession()) return emptyList()
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return emptyList()
        val cacheKey = buildHistoryCacheKey(
            conversationId = conversationId,
            conversationType = conversationType
        )
        if (cacheKey.isBlank()) return emptyList()

        val raw = ApiCacheManager.getChatHistoryCache(userId, cacheKey)
        if (raw.isBlank()) return emptyList()
        val snapshot = runCatching {
            gson.fromJson(raw, ChatHistoryCacheSnapshot::class.java)
        }.getOrNull() ?: return emptyList()
        if (snapshot.messages.isEmpty()) return emptyList()
        val hiddenLocalMessageIds = PreferenceManager.getHiddenLocalMessageIds(
            userId,
            conversationId.trim()
        )
        val clearCutoff = resolvePersistedConversationClearCutoff(
            userId = userId,
            conversationId = conversationId,
            conversationType = conversationType
        )
        // Messages at or before the clear cutoff are dropped only when a cutoff exists (greater
        // than 0). Progress markers and locally hidden ids are also dropped. The newest 120 are
        // kept, the same cap that persistHistoryCache writes.
        return snapshot.messages
            .sortedBy { it.timestamp }
            .filterNot { cutoff -> clearCutoff > 0L && cutoff.timestamp <= clearCutoff }
            .filterNot { isLobsterWorkProgressMarkerMessage(it) }
            .filterNot { it.id in hiddenLocalMessageIds }
            .takeLast(120)
    }

    /**
     * The cutoff may have been stored under any id variant, so the latest one found wins. Blank
     * ids give no candidates, and the result is 0, meaning nothing is cut.
     */
    private fun resolvePersistedConversationClearCutoff(
        userId: String,
        conversationId: String,
        conversationType: ConversationType
    ): Long {
        val candidates = linkedSetOf<String>()
        addCutoffCandidate(candidates, conversationType, conversationId)
        return candidates.asSequence()
            .map { candidate -> PreferenceManager.getConversationClearCutoff(userId, candidate) }
            .maxOrNull()
            ?: 0L
    }

    // Collects the id variants under which a clear cutoff may have been stored.
    private fun addCutoffCandidate(
        candidates: LinkedHashSet<String>,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
        val trimmed = rawConversationId.trim()
        if (trimmed.isBlank()) return
        candidates += trimmed
        candidates += trimmed.lowercase(Locale.ROOT)
        when (conversationType) {
            ConversationType.GROUP -> {
                // "GROUP_" is removed before "GROUP" so "GROUP_abc" becomes "abc", not "_abc". Any
                // underscores left over are trimmed. For example, "GROUP_abc" yields "abc",
                // "group_abc", "GROUPabc" and "GROUP_abc".
                val groupId = trimmed
                    .removePrefix("GROUP_")
                    .removePrefix("GROUP")
                    .removePrefix("group_")
                    .trimStart('_')
                    .trim()
                if (groupId.isBlank()) return
                candidates += groupId
                candidates += groupId.lowercase(Locale.ROOT)
                candidates += "group_$groupId"
                candidates += "group_${groupId.lowercase(Locale.ROOT)}"
                candidates += "GROUP$groupId"
                candidates += "GROUP_$groupId"
            }

            ConversationType.LOBSTER -> {
                // "C2C" is removed in any letter case before the other prefixes are checked. For
                // example, "c2cuser_42" becomes "user_42" and then "42".
                val withoutC2c = if (trimmed.startsWith("C2C", ignoreCase = true)) {
                    trimmed.substring(3)
                } else {
                    trimmed
                }
                val normalizedId = withoutC2c
                    .removePrefix("c2c_")
                    .removePrefix("C2C_")
                    .removePrefix("user_")
                    .removePrefix("lobster_")
                    .removePrefix("bot_")
                    .removePrefix("claw_")
                    .trim()
                if (normalizedId.isBlank()) return
                candidates += normalizedId
                candidates += normalizedId.lowercase(Locale.ROOT)
                candidates += "user_$normalizedId"
                candidates += "lobster_$normalizedId"
                candidates += "C2C$normalizedId"
                candidates += "C2C_$normalizedId"
            }

            else -> Unit
        }
    }

    private fun resolveConversationClearCutoff(
        conversationId: String,
        conversationType: ConversationType
    ): Long {
        if (!AuthState.hasSession()) return 0L
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return 0L
        return resolvePersistedConversationClearCutoff(
            userId = userId,
            conversationId = conversationId,
            conversationType = conversationType
        )
    }

    /**
     * The 120 messages are chosen on the calling thread before the launch, so later state changes
     * do not alter what gets written.
     */
    private fun persistHistoryCache(
        messages: List<Message> = state.messages
    ) {
        if (!AuthState.hasSession()) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        val conversationId = state.conversationId.trim()
        if (conversationId.isBlank()) return
        val cacheKey = buildHistoryCacheKey(
            conversationId = conversationId,
            conversationType = state.conversationType
        )
        if (cacheKey.isBlank()) return

        val snapshot = messages
            .sortedBy { it.timestamp }
            .takeLast(120)
        val conversationType = state.conversationType.value
        val savedAt = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val hiddenMessageIds = PreferenceManager.getHiddenLocalMessageIds(
                    userId,
                    conversationId
                )
                val visibleSnapshot = snapshot.filterNot { it.id in hiddenMessageIds }
                // If every message is hidden, the cache entry is removed instead of saving an
                // empty snapshot. Any failure in this block is swallowed.
                if (visibleSnapshot.isEmpty()) {
                    ApiCacheManager.clearChatHistoryCache(userId, cacheKey)
                    return@runCatching
                }
                ApiCacheManager.saveChatHistoryCache(
                    userId = userId,
                    chatCacheKey = cacheKey,
                    conversationId = conversationId,
                    conversationType = conversationType,
                    content = gson.toJson(ChatHistoryCacheSnapshot(messages = visibleSnapshot)),
                    savedAt = savedAt
                )
            }
        }
    }

    /**
     * Only FILE messages with no positive size and a non-blank id need a size lookup. The trimmed
     * id is the key. A blank file name falls back to the message text.
     */
    private fun pendingFileSizeHydrationTarget(message: Message): PendingFileSizeHydration? {
        val fileMeta = message.fileMeta ?: return null
        if (message.type != MessageType.FILE || fileMeta.fileSize > 0L) return null
        val messageId = message.id.trim()
        if (messageId.isBlank()) return null
        val fileUrl = fileMeta.fileUrl.trim()
        val fileName = fileMeta.fileName.trim().ifBlank { message.content.trim() }
        val mimeType = fileMeta.mimeType.trim()
        return PendingFileSizeHydration(
            key = messageId,
            fileUrl = fileUrl,
            fileName = fileName,
            mimeType = mimeType
        )
    }

    private fun currentFileSizeHydrationContext(): FileSizeHydrationConversation {
        return FileSizeHydrationConversation(
            conversationId = state.conversationId.trim(),
            conversationType = state.conversationType,
            routeConversationId = rawConversationId.trim(),
            title = state.title.trim()
        )
    }

    /**
     * Returns the updated list and whether any message changed. The target is recomputed per
     * message, so messages that already have a size are left alone.
     */
    private fun applyResolvedFileSizeMetas(
        messages: List<Message>,
        resolvedSizes: List<Pair<PendingFileSizeHydration, FileMeta>>
    ): Pair<List<Message>, Boolean> {
        if (resolvedSizes.isEmpty()) return messages to false
        var changed = false
        val sizeMap = resolvedSizes.associate { (target, fileMeta) -> target.key to fileMeta }
        val nextMessages = messages.map { message ->
            val fileMeta = message.fileMeta
            if (message.type != MessageType.FILE || fileMeta == null) {
                return@map message
            }
            val target = pendingFileSizeHydrationTarget(message) ?: return@map message
            val resolved = sizeMap[target.key] ?: return@map message
            // A positive size already on the message wins over the resolved one. A non-blank
            // existing URL also wins.
            val nextSize = fileMeta.fileSize.takeIf { it > 0L } ?: resolved.fileSize
            val nextUrl = fileMeta.fileUrl.trim().ifBlank { resolved.fileUrl.trim() }
            if (nextSize <= 0L && nextUrl == fileMeta.fileUrl) {
                return@map message
            }
            changed = true
            message.copy(
                fileMeta = fileMeta.copy(
                    fileSize = nextSize.coerceAtLeast(0L),
                    fileUrl = nextUrl
                )
            )
        }
        return nextMessages to changed
    }

    /**
     * Resolves the targets one at a time and returns the patched list. It neither touches state
     * nor claims keys in resolvingFileSizeKeys.
     */
    private suspend fun hydrateMissingFileSizesBeforeDisplay(
        messages: List<Message>,
        conversationContext: FileSizeHydrationConversation
    ): List<Message> {
        val pendingTargets = messages
            .mapNotNull { pendingFileSizeHydrationTarget(it) }
            .distinctBy { it.key }
        if (pendingTargets.isEmpty()) return messages

        val artifactResolver = MissingFileArtifactResolver(conversationContext)
        val resolvedSizes = pendingTargets.mapNotNull { target ->
            val fileMeta = resolveMissingFileMeta(
                target = target,
                artifactResolver = artifactResolver
            )
            if (fileMeta.fileSize <= 0L && fileMeta.fileUrl.isBlank()) {
                null
            } else {
                target to fileMeta
            }
        }
        return applyResolvedFileSizeMetas(messages, resolvedSizes).first
    }

    private fun hydrateMissingFileSizes(messages: List<Message>) {
        // add() returns false for keys already in flight, so this filter both skips them and
        // claims the new ones.
        val pendingTargets = messages
            .mapNotNull { pendingFileSizeHydrationTarget(it) }
            .distinctBy { it.key }
            .filter { resolvingFileSizeKeys.add(it.key) }
        if (pendingTargets.isEmpty()) return

        // The conversation context is captured before switching threads, so the fetches use the
        // conversation active at call time.
        val conversationContext = currentFileSizeHydrationContext()
        val artifactResolver = MissingFileArtifactResolver(conversationContext)

        viewModelScope.launch(Dispatchers.IO) {
            val fileMetaMutex = Mutex()
            // The claimed keys are released in finally, so a failed or cancelled fetch can be
            // retried later.
            try {
                pendingTargets.map { target ->
                    async {
                        val fileMeta = resolveMissingFileMeta(
                            target = target,
                            artifactResolver = artifactResolver
                        )
                        if (fileMeta.fileSize <= 0L && fileMeta.fileUrl.isBlank()) {
                            return@async
                        }
                        // Each result is applied to the current state.messages, not the list
                        // passed in. The lock keeps parallel results from overwriting each other's
                        // updates.
                        fileMetaMutex.withLock {
                            val applied = applyResolvedFileSizeMetas(
                                messages = state.messages,
                                resolvedSizes = listOf(target to fileMeta)
                            )
                            if (applied.second) {
                                updateState { it.copy(messages = applied.first) }
                                launch(Dispatchers.IO) {
                                    runCatching { persistHistoryCache(applied.first) }
                                }
                            }
                        }
                    }
                }.awaitAll()
            } finally {
                pendingTargets.forEach { target ->
                    resolvingFileSizeKeys.remove(target.key)
                }
            }
        }
    }

}
