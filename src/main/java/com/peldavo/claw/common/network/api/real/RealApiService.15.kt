package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType

class RealApiService : ApiService {

    private companion object

    private val localGroupMessages = mutableMapOf<String, MutableList<Message>>()
    private val localConversationMessages = mutableMapOf<String, MutableList<Message>>()
    private val clearedConversationCutoffById = mutableMapOf<String, Long>()
    private val pinnedConversations = mutableSetOf<String>()
    private val mutedConversations = mutableSetOf<String>()
    private val deletedConversations = mutableSetOf<String>()
    private val localRetractedMessages = mutableSetOf<String>()

    fun getLocalHistorySnapshot(
        conversationId: String,
        conversationType: ConversationType,
        limit: Int
    ): List<Message> {
        val safeLimit = limit.coerceAtLeast(1)
        val cacheKeys = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = "",
            conversationType = conversationType
        )
        if (cacheKeys.isEmpty()) return emptyList()

        // Merge both caches; for duplicate keys the newer message wins.
        val merged = linkedMapOf<String, Message>()
        cacheKeys.forEach { key ->
            localConversationMessages[key].orEmpty()
                .forEach { message ->
                    val stableKey = message.id.ifBlank {
                        "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
                    }
                    merged[stableKey] = merged[stableKey]?.let { existing ->
                        if (message.timestamp < existing.timestamp) existing else message
                    } ?: message
                }
            localGroupMessages[key].orEmpty()
                .forEach { message ->
                    val stableKey = message.id.ifBlank {
                        "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
                    }
                    merged[stableKey] = merged[stableKey]?.let { existing ->
                        if (message.timestamp < existing.timestamp) existing else message
                    } ?: message
                }
        }
        if (merged.isEmpty()) return emptyList()

        val clearCutoff = resolveConversationClearCutoff(
            conversationId = conversationId,
            conversationType = conversationType
        )
        return merged.values
            .asSequence()
            .sortedBy { it.timestamp }
            .filter { it.timestamp > clearCutoff }
            .map { message ->
                if (localRetractedMessages.contains(message.id)) {
                    message.copy(content = "", isRetracted = true)
                } else {
                    message
                }
            }
            .toList()
            .takeLast(safeLimit)
    }

    private fun resolveConversationClearCutoff(
        conversationId: String,
        conversationType: ConversationType
    ): Long {
        val scopedUserId = AuthState.userId().trim()
        val cutoffCandidates = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = "",
            conversationType = conversationType
        )
        return cutoffCandidates.maxOfOrNull { candidate ->
            val memoryCutoff = clearedConversationCutoffById[candidate] ?: 0L
            val persistedCutoff = if (scopedUserId.isBlank()) {
                0L
            } else {
                PreferenceManager.getConversationClearCutoff(
                    userId = scopedUserId,
                    conversationId = candidate
                )
            }
            maxOf(memoryCutoff, persistedCutoff)
        } ?: 0L
    }

    private fun resolveConversationCacheCandidateIds(
        conversationId: String,
        rawConversationId: String,
        conversationType: ConversationType
    ): Set<String> {
        val output = linkedSetOf<String>()

        fun addCandidate(raw: String) {
            val value = raw.trim()
            if (value.isBlank()) return
            output += value
            val normalized = normalizeConversationIdForDelete(value)
            if (normalized.isNotBlank()) {
                output += normalized
            }
            val stripped = stripGroupConversationPrefix(value).trimStart(*charArrayOf()).trim()
            if (stripped.isNotBlank()) {
                output += stripped
            }
        }

        addCandidate(conversationId)
        addCandidate(rawConversationId)

        when (conversationType) {
            ConversationType.LOBSTER -> {
                val lobsterUserId = normalizeConversationIdForDelete(conversationId).trim()
                if (lobsterUserId.isNotBlank()) {
                    output += "user_$lobsterUserId"
                    output += "lobster_$lobsterUserId"
                    output += "$lobsterUserId"
                    output += "$lobsterUserId"
                }
            }
            ConversationType.GROUP -> {
                val rawGroupId = stripGroupConversationPrefix(conversationId).trimStart(*charArrayOf()).trim()
                if (rawGroupId.isNotBlank()) {
                    output += "group_$rawGroupId"
                    output += "GROUP$rawGroupId"
                    output += "GROUP_$rawGroupId"
                }
            }
            else -> {}
        }

        return output
    }

    override suspend fun searchConversations(userId: String, keyword: String): List<Conversation> {
        val query = keyword.trim().lowercase()
        if (query.isBlank()) return emptyList()
        ensureImSessionReady()
        // Merge all sources; for duplicate keys the more recent conversation wins.
        val merged = linkedMapOf<String, Conversation>()
        (
            runCatching { IMClient.getConversations() }.getOrDefault(emptyList()) +
                runCatching { getConversations(userId) }.getOrDefault(emptyList()) +
                runCatching { getGroups(userId) }.getOrDefault(emptyList()).map { group ->
                    Conversation(
                        id = group.id,
                        clawName = group.name,
                        avatar = group.avatar,
                        lastMessage = group.lastMessage,
                        lastMessageTime = group.lastMessageTime ?: parseEpochMillis(group.updatedAt),
                        conversationType = ConversationType.GROUP,
                        dmTarget = "GROUP${group.id}",
                        onboardingState = "completed",
                        groupId = group.imGroupId,
                        isPinned = pinnedConversations.contains(group.id),
                        isMuted = mutedConversations.contains(group.id)
                    )
                }
            ).forEach { conversation ->
                val key = "${conversation.conversationType.value}:${conversation.id}"
                merged[key] = merged[key]?.let { existing ->
                    if (conversation.lastMessageTime < existing.lastMessageTime) existing else conversation
                } ?: conversation
            }
        return merged.values
            .filterNot { deletedConversations.contains(it.id) }
            .map { it.copy(isPinned = pinnedConversations.contains(it.id), isMuted = mutedConversations.contains(it.id)) }
            .filter { convo ->
                convo.clawName.lowercase().contains(query) ||
                    convo.lastMessage.lowercase().contains(query) ||
                    convo.id.lowercase().contains(query)
            }
            .sortedWith(
                compareByDescending<Conversation> { it.isPinned }
                    .thenByDescending { it.lastMessageTime }
            )
    }

}
