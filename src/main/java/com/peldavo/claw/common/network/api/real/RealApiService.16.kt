package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta

// Retracts messages and sends file, group file and voice messages, keeping local copies of what was sent.
class RealApiService : ApiService {
    private companion object

    private val localGroupMessages = mutableMapOf<String, MutableList<Message>>()
    private val localConversationMessages = mutableMapOf<String, MutableList<Message>>()
    private val localRetractedMessages = mutableSetOf<String>()

    override suspend fun retractMessage(userId: String, messageId: String, conversationId: String) {
        ensureImSessionReady()
        // A failed remote revoke still retracts the local copies.
        runCatching {
            IMClient.revokeMessage(messageId)
        }
        // The id is recorded even when the remote revoke above failed.
        localRetractedMessages.add(messageId)
        localConversationMessages[conversationId]?.let { messages ->
            val index = messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                // The entry is replaced in place with cleared content, so the message keeps its
                // position in the list.
                messages[index] = messages[index].copy(
                    content = "",
                    isRetracted = true
                )
            }
        }
        // Group file messages are stored in both maps, so both lists are checked. Each list entry
        // is replaced separately by its own retracted copy.
        localGroupMessages[conversationId]?.let { messages ->
            val index = messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                messages[index] = messages[index].copy(
                    content = "",
                    isRetracted = true
                )
            }
        }
    }

    override suspend fun sendFileMessage(
        conversationId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        val normalizedFrom = userId.trim()
        val normalizedTo = conversationId.trim()
        val uploaded = resolveMessageMediaUpload(
            userId = normalizedFrom,
            mediaUri = fileMeta.fileUrl
        )
        // A blank name falls back to one derived from the uploaded URL, or "file_" plus the
        // current epoch milliseconds.
        val normalizedFileName = fileMeta.fileName.trim().ifBlank {
            resolveFileNameFromUri(uploaded.url, fallback = "file_${System.currentTimeMillis()}")
        }
        // The caller's size wins, then the uploaded size. For example, a caller size of 0 and an
        // uploaded size of 2048 send 2048. If neither is positive, 0 is sent.
        val finalFileSize = when {
            fileMeta.fileSize > 0L -> fileMeta.fileSize
            uploaded.size > 0L -> uploaded.size
            else -> 0L
        }
        val response = backend.sendMessage(
            SendMessageRequest(
                userId = normalizedFrom,
                toUserId = normalizedTo,
                msgType = "file",
                file = MessageFilePayload(
                    url = uploaded.url,
                    fileName = normalizedFileName,
                    fileSize = finalFileSize
                )
            )
        )
        // The local copy is only added after ensureSuccess returns, so no local copy is kept
        // unless it does.
        ensureSuccess(response)

        // This receives the caller's fileMeta, not the trimmed name and resolved size sent to the
        // backend.
        val message = buildLocalFileMessage(
            conversationId = normalizedTo,
            userId = normalizedFrom,
            fileMeta = fileMeta,
            remoteUrl = uploaded.url
        )
        // This list is keyed by the conversationId as passed, not the trimmed one used in the
        // message, so a later retract must use the same string.
        localConversationMessages.getOrPut(conversationId) { mutableListOf() }.add(message)
        return message
    }

    override suspend fun sendGroupFileMessage(
        groupId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        val normalizedFrom = userId.trim()
        val normalizedGroupId = groupId.trim()
        val uploaded = resolveMessageMediaUpload(
            userId = normalizedFrom,
            mediaUri = fileMeta.fileUrl
        )
        val normalizedFileName = fileMeta.fileName.trim().ifBlank {
            resolveFileNameFromUri(uploaded.url, fallback = "file_${System.currentTimeMillis()}")
        }
        val finalFileSize = when {
            fileMeta.fileSize > 0L -> fileMeta.fileSize
            uploaded.size > 0L -> uploaded.size
            else -> 0L
        }
        val response = backend.sendGroupMessage(
            SendGroupMessageRequest(
                userId = normalizedFrom,
                groupId = normalizedGroupId,
                msgType = "file",
                file = MessageFilePayload(
                    url = uploaded.url,
                    fileName = normalizedFileName,
                    fileSize = finalFileSize
                )
            )
        )
        ensureSuccess(response)

        val message = buildLocalFileMessage(
            conversationId = normalizedGroupId,
            userId = normalizedFrom,
            fileMeta = fileMeta,
            remoteUrl = uploaded.url
        )
        // The same message instance goes into both the conversation list and the group list.
        localConversationMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        localGroupMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        return message
    }

    override suspend fun sendVoiceMessage(
        conversationId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        val normalizedFrom = userId.trim()
        val normalizedTo = conversationId.trim()
        val voiceUri = resolveVoiceUploadUri(voiceMeta)
        val uploaded = resolveMessageMediaUpload(
            userId = normalizedFrom,
            mediaUri = voiceUri
        )
        // Voice has no caller-given size, so a negative upload size is sent as 0.
        val finalFileSize = uploaded.size.coerceAtLeast(0L)
        val finalDuration = resolveVoiceDurationSeconds(voiceMeta)
        val response = backend.sendMessage(
            SendMessageRequest(
                userId = normalizedFrom,
                toUserId = normalizedTo,
                msgType = "voice",
                voice = MessageVoicePayload(
                    url = uploaded.url,
                    fileSize = finalFileSize,
                    duration = finalDuration
                )
            )
        )
        ensureSuccess(response)
        val message = buildLocalVoiceMessage(
            conversationId = normalizedTo,
            userId = normalizedFrom,
            voiceMeta = voiceMeta,
            remoteUrl = uploaded.url
        )
        localConversationMessages.getOrPut(conversationId) { mutableListOf() }.add(message)
        return message
    }

}
