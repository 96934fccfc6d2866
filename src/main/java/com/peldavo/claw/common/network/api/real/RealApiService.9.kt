package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Sends messages through the backend and keeps a local copy of each one it sends. A copy is cached
 * only after the backend reports success.
 */
class RealApiService : ApiService {

    // Messages sent from this device, cached by conversation id and by group id.
    private val localConversationMessages = mutableMapOf<String, MutableList<Message>>()

    /**
     * Holds only group sends, keyed by group id. The same Message objects also appear in
     * localConversationMessages.
     */
    private val localGroupMessages = mutableMapOf<String, MutableList<Message>>()

    override suspend fun sendGroupMessage(
        groupId: String,
        userId: String,
        content: String,
        atUserIds: List<String>?,
        atAll: Boolean,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?,
    ): Message {
        // Whitespace-only content is rejected here, before any network call, and the trimmed text
        // is what both the server and the local copy receive.
        val trimmed = content.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_message_empty))
        }
        val response = backend.sendGroupMessage(
            SendGroupMessageRequest(
                userId = userId,
                groupId = groupId,
                type = "text",
                content = trimmed,
                atUserIds = atUserIds,
                atAll = atAll,
                quote = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let {
                    QuoteReplyRequest(
                        messageId = it,
                        senderUserId = quotedSenderUserId?.trim().orEmpty(),
                        preview = quotedPreview?.trim().orEmpty(),
                    )
                },
            ),
        )
        // This runs before caching, so a failed send leaves no local message behind.
        ensureSuccess(response)
        val message = buildLocalTextMessage(
            conversationId = groupId,
            userId = userId,
            text = trimmed,
            quotedMessageId = quotedMessageId,
            quotedSenderUserId = quotedSenderUserId,
            quotedPreview = quotedPreview,
        )
        // A group send is cached in both maps under the same group id.
        localConversationMessages.getOrPut(groupId) { mutableListOf() } += message
        localGroupMessages.getOrPut(groupId) { mutableListOf() } += message
        return message
    }

    suspend fun sendMergeForwardMessage(
        conversationId: String,
        userId: String,
        bundle: com.peldavo.claw.pages.chat.model.MergeForwardBundle,
        conversationType: com.peldavo.claw.pages.conversationlist.model.ConversationType,
    ): Message {
        val convId = conversationId.trim()
        val uid = userId.trim()
        // Both ids are checked after trimming, so an id of only spaces is rejected.
        if (convId.isBlank() || uid.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_message_empty))
        }
        val encoded = com.peldavo.claw.pages.chat.model.encodeMergeForwardBundle(bundle)
        val desc = com.peldavo.claw.pages.chat.model.buildMergeForwardCustomDesc(bundle)
        val customPayload = MessageCustomPayload(
            content = encoded,
            customDesc = desc,
        )
        // Conversation types other than LOBSTER and GROUP skip the backend but still get a cached
        // local message below.
        when (conversationType) {
            ConversationType.LOBSTER -> {
                val response = backend.sendMessage(
                    SendMessageRequest(
                        userId = uid,
                        conversationId = convId,
                        type = "custom",
                        custom = customPayload,
                    ),
                )
                ensureSuccess(response)
            }
            ConversationType.GROUP -> {
                val response = backend.sendGroupMessage(
                    SendGroupMessageRequest(
                        userId = uid,
                        groupId = convId,
                        type = "custom",
                        custom = customPayload,
                    ),
                )
                ensureSuccess(response)
            }
            else -> Unit
        }
        // The local text falls back to the bundle's custom description when the record content is
        // blank.
        val recordContent = com.peldavo.claw.pages.chat.model.encodeForwardRecordContentFromMergeForwardBundle(bundle)
        val message = buildLocalTextMessage(
            conversationId = convId,
            userId = uid,
            text = recordContent.ifBlank { desc },
            quotedMessageId = null,
            quotedSenderUserId = null,
            quotedPreview = null,
        )
        localConversationMessages.getOrPut(convId) { mutableListOf() } += message
        // Only GROUP sends are added to the group map.
        if (conversationType == ConversationType.GROUP) {
            localGroupMessages.getOrPut(convId) { mutableListOf() } += message
        }
        return message
    }

    override suspend fun sendMediaMessage(
        conversationId: String,
        userId: String,
        draft: LocalMediaDraft,
    ): Message {
        val convId = conversationId.trim()
        val uid = userId.trim()
        val uploaded = resolveMessageMediaUpload(uid, draft.localUri)
        when (draft.type) {
            MessageType.IMAGE -> {
                val response = backend.sendMessage(
                    SendMessageRequest(
                        userId = uid,
                        conversationId = convId,
                        type = "image",
                        image = buildImagePayload(
                            mediaUrl = uploaded.url,
                            mimeType = draft.mimeType,
                            sizeBytes = uploaded.size.takeIf { it > 0L } ?: draft.sizeBytes ?: 0L,
                            width = draft.width ?: 0,
                            height = draft.height ?: 0,
                        ),
                    ),
                )
                ensureSuccess(response)
            }
            MessageType.VIDEO -> {
                val response = backend.sendMessage(
                    SendMessageRequest(
                        userId = uid,
                        conversationId = convId,
                        type = "video",
                        video = buildVideoPayload(
                            mediaUrl = uploaded.url,
                            draft = draft,
                            uploadedSize = uploaded.size,
                        ),
                    ),
                )
                ensureSuccess(response)
            }
            else -> throw IllegalArgumentException("unsupported media draft type: ${draft.type}")
        }
        val localMessage = buildLocalMediaMessage(
            conversationId = convId,
            draft = draft,
            remoteUrl = uploaded.url,
        )
        localConversationMessages.getOrPut(conversationId) { mutableListOf() } += localMessage
        return localMessage
    }

}
