package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Stores every conversation and group in memory for the life of the process. Nothing here is
 * persisted.
 */
object MockApiService : ApiService {
    /**
     * Direct chats and groups share this map, keyed by conversation id or group id. An id used for
     * both would share one list.
     */
    private val messages = mutableMapOf<String, MutableList<Message>>()

    private val groupsById = mutableMapOf<String, GroupInfo>()

    override suspend fun leaveGroup(userId: String, groupId: String) {
        delay(120)
        // Throws IllegalStateException for an id absent from groupsById.
        val group = groupsById[groupId] ?: error("\u7fa4\u4e0d\u5b58\u5728")
        // If userId is not a member, the list is unchanged, but updatedAt still moves. memberCount
        // is recounted from the list, so it always matches members.
        val members = group.members.filterNot { it.userId == userId }
        groupsById[groupId] = group.copy(memberCount = members.size, updatedAt = nowIso(), members = members)
    }

    override suspend fun getMessages(conversationId: String, conversationType: ConversationType): List<Message> {
        delay(120)
        // toList returns a snapshot, so later reply appends don't change what the caller holds. An
        // unknown id gives an empty list.
        return messages[conversationId]?.toList().orEmpty()
    }

    override suspend fun sendMessage(
        conversationId: String,
        userId: String,
        content: String,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?,
    ): Message {
        delay(110)
        val text = content.trim()
        // The check runs after trimming, so whitespace-only content is rejected with
        // IllegalArgumentException. The stored text is the trimmed form.
        require(text.isNotBlank()) { L10n.text(R.string.error_message_empty) }
        val message = Message(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            text = text,
            sender = MessageSenderType.USER,
            timestampMs = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            replyTo = quotedMessageId?.trim()?.takeIf { it.isNotBlank() },
            quotedMessage = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let {
                // Built only when the trimmed quotedMessageId is non-blank. The sender is USER
                // only on an exact, untrimmed match with userId, so a null quotedSenderUserId
                // gives CLAW. The timestamp is now, not the quoted message's time.
                Message(
                    id = it,
                    conversationId = conversationId,
                    text = quotedPreview?.trim().orEmpty(),
                    sender = if (quotedSenderUserId == userId) MessageSenderType.USER else MessageSenderType.CLAW,
                    timestampMs = System.currentTimeMillis(),
                    status = MessageStatus.SENT,
                    type = MessageType.TEXT,
                    senderName = quotedSenderUserId?.trim().orEmpty().ifBlank { "\u6210\u5458" }
                )
            }
        )
        // The reply coroutine captures this list instance, so it appends to the same conversation.
        val list = messages.getOrPut(conversationId) { mutableListOf() }
        list.add(message)
        // A fresh scope not tied to the caller, so cancelling the send does not cancel the reply.
        // The reply lands about 800 ms after this returns, following the sent message.
        val scope = CoroutineScope(Dispatchers.Default)
        // Simulated assistant reply after a short delay
        scope.launch {
            delay(800)
            list.add(
                Message(
                    id = UUID.randomUUID().toString(),
                    conversationId = conversationId,
                    text = "\u6536\u5230",
                    sender = MessageSenderType.CLAW,
                    timestampMs = System.currentTimeMillis(),
                    status = MessageStatus.SENT
                )
            )
        }
        return message
    }

    override suspend fun sendGroupMessage(
        groupId: String,
        userId: String,
        content: String,
        atUserIds: List<String>,
        atAll: Boolean,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?,
    ): Message {
        delay(100)
        val text = content.trim()
        require(text.isNotBlank()) { L10n.text(R.string.error_message_empty) }
        val message = Message(
            id = UUID.randomUUID().toString(),
            conversationId = groupId,
            text = text,
            sender = MessageSenderType.USER,
            timestampMs = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            replyTo = quotedMessageId?.trim()?.takeIf { it.isNotBlank() },
            quotedMessage = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let {
                Message(
                    id = it,
                    conversationId = groupId,
                    text = quotedPreview?.trim().orEmpty(),
                    sender = if (quotedSenderUserId == userId) MessageSenderType.USER else MessageSenderType.CLAW,
                    timestampMs = System.currentTimeMillis(),
                    status = MessageStatus.SENT,
                    type = MessageType.TEXT,
                    senderName = quotedSenderUserId?.trim().orEmpty().ifBlank { "\u6210\u5458" }
                )
            }
        )
        val list = messages.getOrPut(groupId) { mutableListOf() }
        list.add(message)
        val scope = CoroutineScope(Dispatchers.Default)
        // Simulated group reply echoing the sent text
        scope.launch {
            delay(800)
            list.add(
                Message(
                    id = UUID.randomUUID().toString(),
                    conversationId = groupId,
                    text = "\u6536\u5230\uff1a$text",
                    sender = MessageSenderType.CLAW,
                    timestampMs = System.currentTimeMillis(),
                    status = MessageStatus.SENT
                )
            )
        }
        return message
    }

    override suspend fun sendMediaMessage(
        conversationId: String,
        userId: String,
        draft: LocalMediaDraft,
    ): Message {
        delay(320)
        val message = buildMockMediaMessage(conversationId, draft)
        val list = messages.getOrPut(conversationId) { mutableListOf() }
        // Drop the local placeholder for this draft before adding the sent message
        list.removeAll { it.id == draft.id }
        list.add(message)
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            delay(800)
            list.add(
                Message(
                    id = UUID.randomUUID().toString(),
                    conversationId = conversationId,
                    text = "\u6536\u5230",
                    sender = MessageSenderType.CLAW,
                    timestampMs = System.currentTimeMillis(),
                    status = MessageStatus.SENT
                )
            )
        }
        return message
    }

    override suspend fun sendGroupMediaMessage(
        groupId: String,
        userId: String,
        draft: LocalMediaDraft,
    ): Message {
        delay(280)
        val message = buildMockMediaMessage(groupId, draft)
        val list = messages.getOrPut(groupId) { mutableListOf() }
        // Drop the local placeholder for this draft before adding the sent message
        list.removeAll { it.id == draft.id }
        list.add(message)
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            delay(800)
            list.add(
                Message(
                    id = UUID.randomUUID().toString(),
                    conversationId = groupId,
                    text = "\u6536\u5230",
                    sender = MessageSenderType.CLAW,
                    timestampMs = System.currentTimeMillis(),
                    status = MessageStatus.SENT
                )
            )
        }
        return message
    }
}
