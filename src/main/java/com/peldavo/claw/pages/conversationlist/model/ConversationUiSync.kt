/*
 * Holds process-wide, in-memory conversation list state and broadcasts conversation events between
 * the list and chat screens. Publish and register methods first update local lists and maps, then
 * emit on hot SharedFlows or StateFlows that screens collect. Local read anchors and local pin
 * states override server values whenever a list passes through applyLocalOverrides or
 * effectiveConversations. Read anchors are also saved per signed-in user through PreferenceManager
 * and reloaded lazily while the in-memory map is empty. Entries are matched through the top-level
 * helpers that normalize group ids and peer ids, and the local maps use a normalized "type:id"
 * key. All of this state lives in a singleton and lasts until resetSessionScopedState clears it.
 */
package com.peldavo.claw.pages.conversationlist.model

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 合并同一会话的两份数据。
 * 较新的一方决定最后一条消息、未读数等摘要字段，空白字段回退到当前值。
 */
internal fun mergePendingConversation(
    current: Conversation,
    incoming: Conversation
): Conversation {
    // Ties go to incoming. With both times at 100, incoming's last message and unread count win.
    // With current at 200 and incoming at 100, current keeps them and lastMessageTime stays 200.
    val incomingIsMoreRecent = incoming.lastMessageTime >= current.lastMessageTime
    // Name, avatar and raw id take the incoming value whenever it is not blank, whatever the
    // times. hasMentionMe is sticky: it is true if either side has it.
    return current.copy(
        clawName = incoming.clawName.ifBlank { current.clawName },
        clawAvatar = incoming.clawAvatar.ifBlank { current.clawAvatar },
        lastMessage = if (incomingIsMoreRecent) incoming.lastMessage else current.lastMessage,
        lastMessageTime = maxOf(current.lastMessageTime, incoming.lastMessageTime),
        unreadCount = if (incomingIsMoreRecent) incoming.unreadCount else current.unreadCount,
        rawConversationId = incoming.rawConversationId.ifBlank { current.rawConversationId },
        lastMessageSenderName = if (incomingIsMoreRecent) {
            incoming.lastMessageSenderName.ifBlank { current.lastMessageSenderName }
        } else {
            current.lastMessageSenderName
        },
        lastMessageType = if (incomingIsMoreRecent) {
            incoming.lastMessageType.ifBlank { current.lastMessageType }
        } else {
            current.lastMessageType
        },
        hasMentionMe = current.hasMentionMe || incoming.hasMentionMe
    )
}

/**
 * 本地会话匹配规则。
 * 群聊比较规范化后的群 id，龙虾单聊比较规范化后的对端身份。
 */
internal fun isConversationMatched(
    conversation: Conversation,
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String = ""
): Boolean {
    // Different types never match, so a group and a lobster chat that share an id stay distinct.
    if (conversation.conversationType != conversationType) {
        return false
    }
    // Both the display id and the raw id are tried on each side, with blank ones dropped. A
    // conversation matches if any candidate and target pair is equal after normalization. If every
    // target id is blank, nothing matches.
    val candidateIds = listOf(conversation.id, conversation.rawConversationId).filter { it.isNotBlank() }
    val targetIds = listOf(conversationId, rawConversationId).filter { it.isNotBlank() }
    // An entry with no usable id never matches anything.
    if (candidateIds.isEmpty()) {
        return false
    }
    return candidateIds.any { candidateId ->
        targetIds.any { targetId ->
            when (conversationType) {
                // Group ids are compared case-insensitively after their group prefixes are
                // stripped. For example, "group_ABC" normalizes to "ABC", which equals "abc" when
                // case is ignored, so the two match.
                ConversationType.GROUP -> localNormalizeGroupConversationId(candidateId)
                    .equals(localNormalizeGroupConversationId(targetId), ignoreCase = true)

                ConversationType.LOBSTER -> localIsSamePeerAccount(candidateId, targetId)
            }
        }
    }
}

/**
 * Two peer ids match when the trimmed strings are equal ignoring case. Otherwise both are
 * normalized through localNormalizeConversationPeerId and must give the same non-blank id. The
 * non-blank check stops two ids that both normalize to nothing from counting as the same peer.
 */
private fun localIsSamePeerAccount(first: String, second: String): Boolean {
    val normalizedFirst = first.trim()
    val normalizedSecond = second.trim()
    if (normalizedFirst.equals(normalizedSecond, ignoreCase = true)) {
        return true
    }
    val firstPeerId = localNormalizeConversationPeerId(normalizedFirst)
    val secondPeerId = localNormalizeConversationPeerId(normalizedSecond)
    return firstPeerId.isNotBlank() && secondPeerId.isNotBlank() && firstPeerId.equals(secondPeerId, ignoreCase = true)
}

/**
 * 去掉身份前缀，只保留后面的对端 id。
 * 前两种前缀剥离后会继续递归规范化，其余前缀只剥离一次。
 */
internal fun localNormalizeConversationPeerId(value: String): String {
    val normalized = value.trim()
    return when {
        normalized.startsWith("", ignoreCase = true) -> localNormalizeConversationPeerId(normalized.substring(4))
        normalized.startsWith("", ignoreCase = true) -> localNormalizeConversationPeerId(normalized.substring(3))
        normalized.startsWith("user_", ignoreCase = true) -> normalized.substring(5)
        normalized.startsWith("lobster_", ignoreCase = true) -> normalized.substring(8)
        normalized.startsWith("", ignoreCase = true) -> normalized.substring(4)
        normalized.startsWith("claw_", ignoreCase = true) -> normalized.substring(5)
        else -> normalized
    }
}

/**
 * Strips leading group prefixes case-insensitively, trimming whitespace after each one. It runs at
 * most four rounds and returns early once a round changes nothing. Example: "group_GROUP_abc"
 * becomes "GROUP_abc", then "abc", and the third round returns "abc" unchanged.
 */
internal fun localNormalizeGroupConversationId(value: String): String {
    var normalized = value.trim()
    repeat(4) {
        val next = when {
            normalized.startsWith("GROUP_", ignoreCase = true) -> normalized.substring(6).trim()
            normalized.startsWith("GROUP", ignoreCase = true) -> normalized.substring(5).trim()
            normalized.startsWith("group_", ignoreCase = true) -> normalized.substring(6).trim()
            normalized.startsWith("group", ignoreCase = true) -> normalized.substring(5).trim()
            else -> normalized
        }
        if (next == normalized) {
            return normalized
        }
        normalized = next
    }
    return normalized
}

object ConversationUiSync {

    /**
     * These event streams have no replay, so an event sent while nobody collects is lost. When a
     * slow collector has filled the extra buffer, tryEmit returns false instead of suspending, so
     * publishers never block. The summary and read streams get 64 slots and the rest get 32.
     */
    private val summaryUpdates = MutableSharedFlow<ConversationSummaryUpdate>(extraBufferCapacity = 64)

    private val readUpdates = MutableSharedFlow<ConversationReadUpdate>(extraBufferCapacity = 64)

    private val deleteUpdates = MutableSharedFlow<ConversationDeleteUpdate>(extraBufferCapacity = 32)

    private val clearUpdates = MutableSharedFlow<ConversationClearUpdate>(extraBufferCapacity = 32)

    private val pinUpdates = MutableSharedFlow<ConversationPinUpdate>(extraBufferCapacity = 32)

    private val pendingConversationUpdates = MutableSharedFlow<PendingConversationUpdate>(extraBufferCapacity = 32)

    private val groupNameUpdates = MutableSharedFlow<ConversationGroupNameUpdate>(extraBufferCapacity = 32)

    /**
     * The conversation currently open on screen, or null; as a StateFlow, each new collector
     * receives the current value at once.
     */
    private val activeConversation = MutableStateFlow<ActiveConversation?>(null)

    /**
     * Whether the conversation list screen is showing; this object only stores it and hands it
     * back through isConversationListActive.
     */
    private val conversationListActive = MutableStateFlow(false)

    /**
     * Time in ms after a read ack during which a repeat ack for the same or an older anchor is
     * held back.
     */
    private const val READ_ACK_SUPPRESS_WINDOW_MS = 5000L

    /**
     * Local placeholders for conversations not yet in the server list. They are merged into every
     * effective list until the conversation is deleted or state is reset.
     */
    private val pendingConversations = mutableListOf<Conversation>()

    /**
     * Maps a normalized conversation key to its newest read timestamp in ms. An empty map is also
     * taken to mean the anchors have not yet been loaded from storage.
     */
    private val localReadAnchors = mutableMapOf<String, Long>()

    /**
     * Maps a normalized conversation key to the pin state last set locally; this value overrides
     * the server's isPinned.
     */
    private val localPinStates = mutableMapOf<String, Boolean>()

    /**
     * Maps a normalized key to the pair (anchor timestamp, expiry time in ms) of the most recently
     * allowed read ack.
     */
    private val readAckSuppressionByConversationKey = mutableMapOf<String, Pair<Long, Long>>()

    /**
     * The last server list given to updateCachedConversations, with local overrides already
     * applied; effectiveUnreadCount reads from it.
     */
    private var cachedConversations: List<Conversation> = emptyList()

    /**
     * 获取会话摘要更新流。
     */
    fun observeSummaryUpdates(): SharedFlow<ConversationSummaryUpdate> = summaryUpdates.asSharedFlow()

    /**
     * 获取会话已读状态更新流。
     */
    fun observeReadUpdates(): SharedFlow<ConversationReadUpdate> = readUpdates.asSharedFlow()

    /**
     * 获取会话删除事件流。
     */
    fun observeDeleteUpdates(): SharedFlow<ConversationDeleteUpdate> = deleteUpdates.asSharedFlow()

    /**
     * 获取清空会话记录事件流。
     */
    fun observeClearUpdates(): SharedFlow<ConversationClearUpdate> = clearUpdates.asSharedFlow()

    /**
     * 获取置顶状态变化事件流。
     */
    fun observePinUpdates(): SharedFlow<ConversationPinUpdate> = pinUpdates.asSharedFlow()

    /**
     * 获取待创建会话的本地更新流。
     */
    fun observePendingConversationUpdates(): SharedFlow<PendingConversationUpdate> =
        pendingConversationUpdates.asSharedFlow()

    /**
     * 获取群名变更事件流。
     */
    fun observeGroupNameUpdates(): SharedFlow<ConversationGroupNameUpdate> = groupNameUpdates.asSharedFlow()

    /**
     * 获取待创建会话列表快照。
     */
    fun pendingConversationsSnapshot(): List<Conversation> = pendingConversations.toList()

    /**
     * 更新会话列表缓存，并套用本地已读与置顶覆盖。
     */
    fun updateCachedConversations(conversations: List<Conversation>) {
        // Anchors are loaded first so that, on a cold start, the override below already sees
        // persisted reads.
        restorePersistedReadAnchorsIfNeeded()
        cachedConversations = applyLocalOverrides(conversations)
    }

    /**
     * 合并后端会话列表与本地待创建占位会话，返回最终展示列表。
     */
    fun effectiveConversations(base: List<Conversation>): List<Conversation> {
        // With no placeholders, the server list only gets local overrides and keeps its order.
        if (pendingConversations.isEmpty()) {
            return applyLocalOverrides(base)
        }
        val merged = base.toMutableList()
        // Each placeholder merges into the first matching server entry as the incoming side, so it
        // wins only if its last message is as new or newer. Placeholders that match nothing are
        // appended at the end in registration order.
        pendingConversations.forEach { pending ->
            val index = merged.indexOfFirst {
                isConversationMatched(
                    conversation = it,
                    conversationId = pending.id,
                    conversationType = pending.conversationType,
                    rawConversationId = pending.rawConversationId
                )
            }
            if (index >= 0) {
                merged[index] = mergePendingConversation(
                    current = merged[index],
                    incoming = pending
                )
            } else {
                merged.add(pending)
            }
        }
        // Overrides run last so that placeholders also receive local read and pin state.
        return applyLocalOverrides(merged)
    }

    /**
     * 获取指定会话的有效未读数（含本地已读锚点校正）。
     */
    fun effectiveUnreadCount(conversationId: String, conversationType: ConversationType): Int {
        // A blank key, from an id that normalizes to nothing, gives 0 unread. The lookup compares
        // normalized keys rather than calling isConversationMatched, so raw ids are not
        // considered. A missing conversation or a negative count also gives 0.
        val key = localReadAnchorKey(conversationId, conversationType).ifBlank { return 0 }
        val conversation = effectiveConversations(cachedConversations)
            .firstOrNull { localReadAnchorKey(it.id, it.conversationType) == key }
        return conversation?.unreadCount?.coerceAtLeast(0) ?: 0
    }

    /**
     * 判断指定会话是否处于已读抑制窗口内。
     */
    fun hasActiveReadAckSuppression(conversationId: String, conversationType: ConversationType): Boolean {
        // Only the expiry time is checked here; the stored anchor plays no part.
        val key = localReadAnchorKey(conversationId, conversationType).ifBlank { return false }
        val held = readAckSuppressionByConversationKey[key] ?: return false
        return System.currentTimeMillis() <= held.second
    }

    /**
     * 判断内存中是否存在指定待创建会话。
     */
    fun containsConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = ""
    ): Boolean {
        // Only placeholders are searched, not the cached server list.
        val normalizedRaw = rawConversationId.trim()
        return pendingConversations.any {
            isConversationMatched(
                conversation = it,
                conversationId = conversationId,
                conversationType = conversationType,
                rawConversationId = normalizedRaw
            )
        }
    }

    /**
     * 注册待创建会话占位项，供会话列表立即展示。
     */
    fun registerPendingConversation(
        conversationId: String,
        conversationType: ConversationType,
        title: String,
        avatar: String = "",
        rawConversationId: String = "",
        lastMessage: String = "",
        lastMessageType: String = "text",
        unreadCount: Int = 0,
        lastMessageTime: Long = System.currentTimeMillis()
    ) {
        // Blank ids are ignored, a blank title falls back to the id, and negative unread counts
        // become 0.
        val normalizedId = conversationId.trim()
        if (normalizedId.isBlank()) return
        val normalizedTitle = title.trim().ifBlank { normalizedId }
        val normalizedUnread = unreadCount.coerceAtLeast(0)
        val pending = Conversation(
            id = normalizedId,
            clawName = normalizedTitle,
            clawAvatar = avatar,
            lastMessage = lastMessage,
            lastMessageTime = lastMessageTime,
            unreadCount = normalizedUnread,
            conversationType = conversationType,
            rawConversationId = rawConversationId.trim(),
            lastMessageType = lastMessageType.ifBlank { "text" }
        )
        // Registering the same conversation again merges into the existing placeholder instead of
        // adding a duplicate.
        val existedIndex = pendingConversations.indexOfFirst {
            isConversationMatched(
                conversation = it,
                conversationId = normalizedId,
                conversationType = conversationType,
                rawConversationId = rawConversationId
            )
        }
        if (existedIndex >= 0) {
            val merged = mergePendingConversation(
                current = pendingConversations[existedIndex],
                incoming = pending
            )
            pendingConversations[existedIndex] = merged
        } else {
            pendingConversations.add(pending)
        }
        // The event carries the item built from this call's arguments, not the merged placeholder.
        pendingConversationUpdates.tryEmit(
            PendingConversationUpdate(conversation = pending)
        )
    }

    /**
     * 基于消息对象推送会话摘要更新事件。
     */
    fun publishMessage(conversationId: String, conversationType: ConversationType, message: Message) {
        // A blank summary falls back to the localized new-message text.
        val summaryText = message.summaryText.ifBlank {
            L10n.text(R.string.pages_conversationlist_new_message)
        }
        val timestamp = message.timestamp
        // This is the enum name in lowercase; for example, MessageType.SYSTEM gives "system".
        val summaryMessageType = message.type.name.lowercase()
        // The sender label is filled only for group chats. It is empty for system messages, the
        // signed-in user's id for the user's own messages, and otherwise the sender's display
        // name, falling back to their user id. Lobster chats always send an empty label.
        val senderId = when (conversationType) {
            ConversationType.GROUP -> {
                if (message.type == MessageType.SYSTEM) {
                    ""
                } else if (message.sender == MessageSenderType.USER) {
                    AuthState.userId()
                } else {
                    message.senderDisplayName.ifBlank { message.senderUserId }
                }
            }
            ConversationType.LOBSTER -> ""
        }
        val hasMentionMe = message.hasMentionMe
        // The result of tryEmit is ignored, so a full buffer drops the update without notice.
        summaryUpdates.tryEmit(
            ConversationSummaryUpdate(
                conversationId = conversationId,
                conversationType = conversationType,
                lastMessage = summaryText,
                lastMessageTime = timestamp,
                lastMessageType = summaryMessageType,
                lastMessageSenderName = senderId,
                hasMentionMe = hasMentionMe
            )
        )
    }

    /**
     * 发布会话已读更新事件，并返回是否需要发送已读回执（处于抑制窗口内时为 false）。
     */
    fun publishConversationRead(
        conversationId: String,
        conversationType: ConversationType,
        anchorTimestamp: Long
    ): Boolean {
        // This check runs before the anchor is recorded. It returns false when an ack for the same
        // or a newer anchor went out less than 5 s ago. Even then, the read is still recorded and
        // broadcast below.
        val shouldEmitReadReceipt = beginReadAckSuppression(
            conversationId = conversationId,
            conversationType = conversationType,
            anchorTimestamp = anchorTimestamp
        )
        recordReadAnchor(
            conversationId = conversationId,
            conversationType = conversationType,
            anchorTimestamp = anchorTimestamp
        )
        // Unread counts are zeroed at once in both the cache and the placeholders, so
        // effectiveUnreadCount reads 0 before a new server list arrives. Matching here ignores raw
        // ids.
        cachedConversations = cachedConversations.map {
            if (isConversationMatched(it, conversationId, conversationType)) {
                it.copy(unreadCount = 0)
            } else {
                it
            }
        }
        for (index in pendingConversations.indices) {
            val item = pendingConversations[index]
            if (isConversationMatched(item, conversationId, conversationType)) {
                pendingConversations[index] = item.copy(unreadCount = 0)
            }
        }
        readUpdates.tryEmit(
            ConversationReadUpdate(
                conversationId = conversationId,
                conversationType = conversationType,
                anchorTimestamp = anchorTimestamp
            )
        )
        return shouldEmitReadReceipt
    }

    /**
     * 记录会话被删除事件，并同步清理本地缓存状态。
     */
    fun publishConversationDeleted(conversationId: String, conversationType: ConversationType) {
        // The placeholder, local pin state, read anchor and suppression window are all dropped, so
        // a conversation recreated later under the same id starts clean. The cached server list is
        // left unchanged.
        pendingConversations.removeAll {
            isConversationMatched(it, conversationId, conversationType)
        }
        val localStateKey = localConversationStateKey(conversationId, conversationType)
        if (localStateKey.isNotBlank()) {
            localPinStates.remove(localStateKey)
        }
        clearReadAnchor(conversationId, conversationType)
        deleteUpdates.tryEmit(
            ConversationDeleteUpdate(
                conversationId = conversationId,
                conversationType = conversationType
            )
        )
    }

    /**
     * 记录会话记录被清空事件。
     */
    fun publishConversationCleared(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        clearedAt: Long = System.currentTimeMillis()
    ) {
        // Only broadcasts the event; no local state changes here.
        clearUpdates.tryEmit(
            ConversationClearUpdate(
                conversationId = conversationId,
                conversationType = conversationType,
                rawConversationId = rawConversationId,
                clearedAt = clearedAt
            )
        )
    }

    /**
     * 发布会话置顶状态变更事件并更新本地状态。
     */
    fun publishConversationPinned(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        pinned: Boolean
    ) {
        // The local pin state outlives later server lists: applyLocalPinStates reapplies it until
        // the conversation is deleted or state is reset.
        val localStateKey = localConversationStateKey(conversationId, conversationType)
        if (localStateKey.isNotBlank()) {
            localPinStates[localStateKey] = pinned
        }
        cachedConversations = cachedConversations.map {
            if (isConversationMatched(it, conversationId, conversationType, rawConversationId)) {
                it.copy(isPinned = pinned)
            } else {
                it
            }
        }
        for (index in pendingConversations.indices) {
            val item = pendingConversations[index]
            if (!isConversationMatched(item, conversationId, conversationType, rawConversationId)) continue
            pendingConversations[index] = item.copy(isPinned = pinned)
        }
        pinUpdates.tryEmit(
            ConversationPinUpdate(
                conversationId = conversationId,
                conversationType = conversationType,
                rawConversationId = rawConversationId,
                pinned = pinned
            )
        )
    }

    /**
     * 发布群名变更事件。
     */
    fun publishGroupNameChanged(conversationId: String, newName: String) {
        // Only broadcasts the event; cached and placeholder names are not changed here.
        groupNameUpdates.tryEmit(
            ConversationGroupNameUpdate(
                conversationId = conversationId,
                newName = newName
            )
        )
    }

    /**
     * 获取当前激活会话状态流。
     */
    fun observeActiveConversation(): StateFlow<ActiveConversation?> = activeConversation.asStateFlow()

    /**
     * 获取当前激活会话快照。
     */
    fun currentActiveConversation(): ActiveConversation? = activeConversation.value

    /**
     * 设置当前激活会话。
     */
    fun setActiveConversation(conversationId: String, conversationType: ConversationType) {
        activeConversation.value = ActiveConversation(conversationId, conversationType)
    }

    /**
     * 清理当前激活会话（仅当会话匹配时清理）。
     */
    fun clearActiveConversation(conversationId: String, conversationType: ConversationType) {
        // Clears only when the stored conversation is the one named. This way, a clear from a
        // screen being left does not undo a newer set for another conversation.
        val current = activeConversation.value ?: return
        if (current.conversationId == conversationId && current.conversationType == conversationType) {
            activeConversation.value = null
        }
    }

    /**
     * 判断会话列表是否处于激活状态。
     */
    fun isConversationListActive(): Boolean = conversationListActive.value

    /**
     * 设置会话列表激活状态。
     */
    fun setConversationListActive(active: Boolean) {
        conversationListActive.value = active
    }

    /**
     * 将本地已读锚点应用到会话列表并校正未读数。
     */
    fun applyLocalReadAnchors(conversations: List<Conversation>): List<Conversation> {
        // Empty lists return early and skip the reload from storage.
        if (conversations.isEmpty()) return conversations
        restorePersistedReadAnchorsIfNeeded()
        return conversations.map(::applyLocalReadAnchor)
    }

    /**
     * 将本地置顶状态覆盖到会话列表。
     */
    fun applyLocalPinStates(conversations: List<Conversation>): List<Conversation> {
        // With no local pins, the input list is returned as it is.
        if (conversations.isEmpty() || localPinStates.isEmpty()) return conversations
        return conversations.map(::applyLocalPinState)
    }

    /**
     * 套用所有本地覆盖状态（已读锚点 + 置顶）。
     */
    fun applyLocalOverrides(conversations: List<Conversation>): List<Conversation> {
        // Read anchors are applied first, then pin states. They change different fields, so the
        // order only affects which copies get made.
        return applyLocalPinStates(applyLocalReadAnchors(conversations))
    }

    /**
     * 判断消息时间戳是否已被本地已读锚点覆盖。
     */
    fun isMessageCoveredByLocalReadAnchor(
        conversationId: String,
        conversationType: ConversationType,
        messageTimestamp: Long
    ): Boolean {
        // Non-positive timestamps are never covered. The comparison is inclusive: with an anchor
        // of 1000, a message at 1000 counts as read and one at 1001 does not.
        if (messageTimestamp <= 0L) return false
        val key = localReadAnchorKey(conversationId, conversationType).ifBlank { return false }
        restorePersistedReadAnchorsIfNeeded()
        val anchor = localReadAnchors[key]
        return anchor != null && messageTimestamp <= anchor
    }

    /**
     * 记录本地已读锚点，并持久化到当前用户会话存储。
     */
    fun recordReadAnchor(conversationId: String, conversationType: ConversationType, anchorTimestamp: Long) {
        val key = localReadAnchorKey(conversationId, conversationType).ifBlank { return }
        restorePersistedReadAnchorsIfNeeded()
        // A non-positive anchor is replaced by the current time.
        val resolvedAnchor = if (anchorTimestamp > 0L) anchorTimestamp else System.currentTimeMillis()
        val existing = localReadAnchors[key] ?: Long.MIN_VALUE
        // Anchors only move forward, so a smaller or equal timestamp is ignored and not persisted.
        // If no user id is available, the anchor is kept in memory only.
        if (resolvedAnchor > existing) {
            localReadAnchors[key] = resolvedAnchor
            val userId = AuthState.userId().trim()
            if (userId.isNotBlank()) {
                PreferenceManager.saveConversationReadAnchor(
                    userId = userId,
                    conversationKey = key,
                    timestamp = resolvedAnchor
                )
            }
        }
    }

    /**
     * 清理指定会话的本地已读锚点与抑制窗口。
     */
    fun clearReadAnchor(conversationId: String, conversationType: ConversationType) {
        // Persists 0 for this key instead of deleting the stored entry.
        val key = localReadAnchorKey(conversationId, conversationType).ifBlank { return }
        localReadAnchors.remove(key)
        readAckSuppressionByConversationKey.remove(key)
        val userId = AuthState.userId().trim()
        if (userId.isNotBlank()) {
            PreferenceManager.saveConversationReadAnchor(
                userId = userId,
                conversationKey = key,
                timestamp = 0L
            )
        }
    }

    /**
     * 清理会话相关的内存状态，并清除当前用户持久化的已读锚点。
     */
    fun resetSessionScopedState() {
        // The persisted anchors removed are those of whichever user is signed in at call time. So
        // this must run before AuthState switches users if the previous user's data is to be
        // cleared.
        localReadAnchors.clear()
        localPinStates.clear()
        readAckSuppressionByConversationKey.clear()
        pendingConversations.clear()
        cachedConversations = emptyList()
        activeConversation.value = null
        conversationListActive.value = false
        val userId = AuthState.userId().trim()
        if (userId.isNotBlank()) {
            PreferenceManager.clearConversationReadAnchors(userId)
        }
    }

    /**
     * 内存缓存为空时从偏好存储恢复已读锚点。
     */
    private fun restorePersistedReadAnchorsIfNeeded() {
        // Storage is read only while the map is empty. Once any anchor is in memory, no further
        // loads happen until the map becomes empty again.
        if (localReadAnchors.isNotEmpty()) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        localReadAnchors.putAll(PreferenceManager.getConversationReadAnchors(userId))
    }

    /**
     * 将本地已读锚点应用到单条会话。
     */
    private fun applyLocalReadAnchor(conversation: Conversation): Conversation {
        // Conversations with nothing unread, or with no anchor, pass through unchanged.
        if (conversation.unreadCount <= 0) return conversation
        val key = localReadAnchorKey(conversation.id, conversation.conversationType)
        val anchor = localReadAnchors[key] ?: return conversation
        val now = System.currentTimeMillis()
        // Unread is forced to 0 while the suppression window is active, or while the last message
        // is not newer than the suppressed anchor. Once the window has expired and a newer message
        // exists, the entry is removed and the normal anchor check decides. Example: anchor 500
        // expiring at 6000, now 7000, message at 800. The suppression entry is removed, and unread
        // is kept unless the stored anchor is at least 800.
        val suppression = readAckSuppressionByConversationKey[key]
        if (suppression != null) {
            val suppressedAnchor = suppression.first
            if (now <= suppression.second || conversation.lastMessageTime <= suppressedAnchor) {
                return conversation.copy(unreadCount = 0)
            }
            readAckSuppressionByConversationKey.remove(key)
        }
        // A missing message time (0 or less) also counts as read.
        return if (conversation.lastMessageTime <= 0L || conversation.lastMessageTime <= anchor) {
            conversation.copy(unreadCount = 0)
        } else {
            conversation
        }
    }

    /**
     * 将本地置顶状态应用到单条会话。
     */
    private fun applyLocalPinState(conversation: Conversation): Conversation {
        val localStateKey = localConversationStateKey(
            conversation.id,
            conversation.conversationType
        )
        // An entry whose id normalizes to blank, or that has no local pin, keeps the server's
        // value.
        if (localStateKey.isBlank()) return conversation
        val localPinned = localPinStates[localStateKey] ?: return conversation
        return if (conversation.isPinned == localPinned) {
            conversation
        } else {
            conversation.copy(isPinned = localPinned)
        }
    }

    /**
     * 启动短时间已读回执抑制窗口（防重复 ack）。
     */
    private fun beginReadAckSuppression(
        conversationId: String,
        conversationType: ConversationType,
        anchorTimestamp: Long
    ): Boolean {
        // A blank key always allows the receipt. Example: at now 1000 with anchor 500, the window
        // becomes (500, 6000) and true is returned. A call at 3000 with anchor 400 then returns
        // false. A call at 3000 with anchor 700 returns true and resets the window to (700, 8000).
        val key = localReadAnchorKey(conversationId, conversationType).ifBlank { return true }
        val now = System.currentTimeMillis()
        val resolvedAnchor = if (anchorTimestamp > 0L) anchorTimestamp else now
        val suppression = readAckSuppressionByConversationKey[key]
        if (suppression != null && resolvedAnchor <= suppression.first && now <= suppression.second) {
            return false
        }
        // Every allowed ack replaces the stored pair with the new anchor and a fresh 5 s expiry.
        readAckSuppressionByConversationKey[key] = resolvedAnchor to (now + READ_ACK_SUPPRESS_WINDOW_MS)
        return true
    }

    /**
     * 生成已读锚点与抑制窗口使用的统一会话键。
     */
    private fun localReadAnchorKey(conversationId: String, conversationType: ConversationType): String {
        // Read anchors, suppression windows and pin states all use this key, so they stay in step
        // for one conversation.
        return localConversationStateKey(conversationId, conversationType)
    }

    /**
     * 将会话标识标准化为本地状态键。
     */
    private fun localConversationStateKey(conversationId: String, conversationType: ConversationType): String {
        // Example for a group: "group_ABC" normalizes to "ABC" and gives the key "group:abc". An
        // id that normalizes to blank gives an empty key, which callers treat as having no local
        // state.
        val normalizedId = when (conversationType) {
            ConversationType.GROUP -> localNormalizeGroupConversationId(conversationId)
            ConversationType.LOBSTER -> localNormalizeConversationPeerId(conversationId)
        }
        if (normalizedId.isBlank()) return ""
        return "${conversationType.value}:${normalizedId.lowercase()}"
    }
}
