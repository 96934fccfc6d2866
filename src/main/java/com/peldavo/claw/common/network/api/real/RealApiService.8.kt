package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.google.gson.JsonElement

class RealApiService : ApiService {
    private val localGroupMessages = mutableMapOf<String, MutableList<Message>>()
    private val localConversationMessages = mutableMapOf<String, MutableList<Message>>()

    // Ids of messages retracted locally; [getMessages] marks them as retracted
    // when rebuilding the history.
    private val localRetractedMessages = mutableSetOf<String>()

    override suspend fun getMessages(conversationId: String, conversationType: ConversationType): List<Message> {
        val cutoffMs = resolveConversationClearCutoff(conversationId, conversationType)
        val remoteMessages = when (conversationType) {
            ConversationType.LOBSTER -> {
                ensureImSessionReady()
                // Unlike the group branch, session or history failures here propagate to the
                // caller.
                IMClient.getHistoryMessages(conversationId, ConversationType.LOBSTER, 200)
                    .sortedBy { it.timestamp }
            }

            ConversationType.GROUP -> {
                val currentUserId = AuthState.userId().trim()
                val requestedConversationId = conversationId.trim()
                val localConversationId = stripGroupConversationPrefix(requestedConversationId)
                // A failed or empty IM history is not an error here; either case falls through to
                // the backend group history below.
                val historyByCurrentUserId = runCatching {
                    ensureImSessionReady()
                    IMClient.getHistoryMessages(conversationId, ConversationType.GROUP, 200)
                }
                    .getOrDefault(emptyList())
                    .takeIf { it.isNotEmpty() }
                    ?.sortedBy { it.timestamp }
                    .orEmpty()

                if (historyByCurrentUserId.isNotEmpty()) {
                    historyByCurrentUserId
                } else {
                    // Candidate ids: the requested id, the same id with the group prefix stripped,
                    // and the id and IM group id of a matching group. The set drops duplicates, so
                    // each distinct id is queried once.
                    buildSet {
                        if (requestedConversationId.isNotBlank()) {
                            add(requestedConversationId)
                        }
                        if (localConversationId.isNotBlank()) {
                            add(localConversationId)
                        }
                        // Groups are only looked up for a signed-in user, and a failed lookup just
                        // adds no extra ids.
                        if (currentUserId.isNotBlank()) {
                            runCatching { getGroups(currentUserId) }
                                .getOrNull()
                                .orEmpty()
                                .firstOrNull { group ->
                                    group.id.equals(requestedConversationId, ignoreCase = true) ||
                                        group.imGroupId.equals(requestedConversationId, ignoreCase = true) ||
                                        group.id.equals(localConversationId, ignoreCase = true) ||
                                        group.imGroupId.equals(localConversationId, ignoreCase = true)
                                }
                                ?.let { matchedGroup ->
                                    if (matchedGroup.id.isNotBlank()) add(matchedGroup.id)
                                    if (matchedGroup.imGroupId.isNotBlank()) add(matchedGroup.imGroupId)
                                }
                        }
                    }
                        .asSequence()
                        // Group history is only requested for a known user.
                        .filter { currentUserId.isNotBlank() }
                        .mapNotNull { groupId ->
                            runCatching {
                                // The sequence is lazy, so candidates are queried in order only
                                // until one returns a non-empty list. A failed request becomes
                                // null and the next id is tried.
                                val payload: JsonElement = requireData(
                                    backend.getGroupHistoryMessages(
                                        GroupHistoryRequest(
                                            userId = currentUserId,
                                            groupId = groupId,
                                            type = 7,
                                            limit = 500
                                        )
                                    )
                                )
                                // Messages are tagged with the id the caller asked for, so they
                                // match its conversation even when a different candidate id
                                // answered.
                                payload.toSearchedMessages(requestedConversationId.ifBlank { groupId })
                            }.getOrNull()
                        }
                        .firstOrNull { it.isNotEmpty() }
                        .orEmpty()
                        .sortedBy { it.timestamp }
                }
            }
        }
        val cacheCandidateIds = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = "",
            conversationType = conversationType
        )
        // Both local maps are read for every candidate key, so a message cached under any alias of
        // the conversation is merged in.
        val localMessages = cacheCandidateIds
            .flatMap { localKey ->
                localConversationMessages[localKey].orEmpty() + localGroupMessages[localKey].orEmpty()
            }
        val mergedMessages = mergeMessages(remoteMessages, localMessages)
        // A cutoff of zero or less means the conversation was never cleared; otherwise only
        // messages strictly newer than the cutoff are kept.
        val filtered = if (cutoffMs > 0L) mergedMessages.filter { it.timestamp > cutoffMs } else mergedMessages
        // Locally retracted messages are returned with their content cleared.
        return filtered.map { message ->
            if (localRetractedMessages.contains(message.id)) {
                message.copy(
                    content = "",
                    isDeleted = true
                )
            } else {
                message
            }
        }
    }

    override suspend fun sendMessage(
        conversationId: String,
        userId: String,
        content: String,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?
    ): Message {
        // Content is trimmed before the check, so whitespace-only input is rejected without a
        // network call.
        val normalizedContent = content.trim()
        if (normalizedContent.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_message_empty))
        }
        val response = backend.sendMessage(
            SendMessageRequest(
                senderId = userId,
                conversationId = conversationId,
                messageType = "text",
                content = normalizedContent,
                quote = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let { quotedId ->
                    QuoteReplyRequest(
                        messageId = quotedId,
                        senderUserId = quotedSenderUserId?.trim().orEmpty(),
                        preview = quotedPreview?.trim().orEmpty()
                    )
                }
            )
        )
        // The message is cached locally only after the backend accepts it, so a failed send leaves
        // no local copy.
        ensureSuccess(response)
        return buildLocalTextMessage(
            conversationId = conversationId,
            userId = userId,
            text = normalizedContent,
            quotedMessageId = quotedMessageId,
            quotedSenderUserId = quotedSenderUserId,
            quotedPreview = quotedPreview
        ).also { message ->
            localConversationMessages.getOrPut(conversationId) { mutableListOf() }.add(message)
        }
    }

}
