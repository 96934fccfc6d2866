package com.peldavo.claw.common.network.api.real

import android.net.Uri
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ComplaintChatDataItem
import com.peldavo.claw.common.network.api.ComplaintSubmitRequest
import com.peldavo.claw.common.network.api.MediaUploadResult
import com.peldavo.claw.common.network.api.UserFeedbackSubmitRequest
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.profile.model.UserProfile
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.Locale
import java.util.UUID

class RealApiService : ApiService {

    private fun buildLocalFileMessage(
        conversationId: String,
        userId: String,
        fileMeta: FileMeta,
        remoteUrl: String?
    ): Message {
        return Message(
            messageId = UUID.randomUUID().toString(),
            conversationId = conversationId,
            displayText = fileMeta.fileName,
            senderType = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            statusType = MessageStatus.SENT,
            contentType = MessageType.FILE,
            senderId = userId,
            fileMeta = fileMeta.copy(
                fileUrl = remoteUrl?.trim().orEmpty().ifBlank { fileMeta.fileUrl }
            )
        )
    }

    private fun buildLocalVoiceMessage(
        conversationId: String,
        userId: String,
        voiceMeta: VoiceMeta,
        remoteUrl: String? = null
    ): Message {
        val resolvedUrl = remoteUrl?.trim().orEmpty().ifBlank { voiceMeta.url }
        return Message(
            messageId = UUID.randomUUID().toString(),
            conversationId = conversationId,
            senderType = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            statusType = MessageStatus.SENT,
            contentType = MessageType.VOICE,
            senderId = userId,
            voiceMeta = voiceMeta.copy(url = resolvedUrl)
        )
    }

    private suspend fun resolveMessageMediaUpload(userId: String, mediaUri: String): MediaUploadResult {
        val trimmedUri = mediaUri.trim()
        if (trimmedUri.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_response_empty))
        }
        val keep = isHttpUrl(trimmedUri)
        if (keep) return MediaUploadResult(fileUrl = trimmedUri)
        return uploadMedia(userId.trim(), trimmedUri, "message")
    }

    private fun buildImagePayload(
        mediaUrl: String,
        mimeType: String,
        sizeBytes: Long,
        width: Int,
        height: Int
    ): MessageImagePayload {
        return MessageImagePayload(
            mediaId = UUID.randomUUID().toString().replace("-", "").take(16),
            format = resolveImageFormat(mimeType),
            url = mediaUrl,
            sizeBytes = sizeBytes.coerceAtLeast(0L),
            width = width.coerceAtLeast(0),
            height = height.coerceAtLeast(0)
        )
    }

    private fun buildVideoPayload(
        mediaUrl: String,
        draft: LocalMediaDraft,
        uploadedSize: Long
    ): MessageVideoPayload {
        val videoSize = draft.sizeBytes?.takeIf { it > 0L } ?: uploadedSize.takeIf { it > 0L } ?: 0L
        return MessageVideoPayload(
            mediaUrl,
            videoSize,
            (draft.durationSec ?: 0L).coerceAtLeast(0L).toInt(),
            resolveVideoFormat(draft),
            "",
            0L,
            0,
            0,
            "",
        )
    }

    private fun resolveVoiceUploadUri(voiceMeta: VoiceMeta): String =
        voiceMeta.localUri?.trim().orEmpty().ifBlank { voiceMeta.url.trim() }
            .ifBlank { throw IllegalArgumentException(L10n.text(R.string.error_response_empty)) }

    private fun resolveVoiceDurationSeconds(voiceMeta: VoiceMeta): Int {
        val durationMs = voiceMeta.durationMs.coerceAtLeast(0L)
        if (durationMs <= 0L) return 1
        val seconds = ((durationMs + 999L) / 1000L).toInt().coerceAtLeast(1)
        return seconds
    }

    private fun resolveFileNameFromUri(rawUri: String, fallback: String): String {
        val trimmedUri = rawUri.trim()
        if (trimmedUri.isBlank()) return fallback
        val fileName = Uri.parse(trimmedUri).lastPathSegment
            ?.substringAfterLast('/')
            ?.trim()
            .orEmpty()
        val isNameAvailable = fileName.isNotBlank()
        if (isNameAvailable) return fileName
        return fallback
    }

    private fun resolveVideoFormat(draft: LocalMediaDraft): String {
        val fromName = draft.fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT)
        val isNameFormatAvailable = fromName.isNotBlank()
        if (isNameFormatAvailable) return fromName
        val fromMime = draft.mimeType.substringAfter('/', "").trim().lowercase(Locale.ROOT)
        return fromMime
    }

    private fun resolveImageFormat(mimeType: String): Int =
        when (mimeType.trim().lowercase(Locale.ROOT)) {
            "image/png" -> 3
            "image/gif" -> 2
            "image/bmp" -> 4
            else -> 1
        }

    private fun isHttpUrl(value: String): Boolean =
        value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)

    private fun shouldUseImDirectC2C(conversationId: String): Boolean {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return false
        val isSystemConversation = AuthState.clawId().trim().let { it.isNotBlank() && normalizedConversationId == it }
        if (isSystemConversation) return false
        if (normalizedConversationId.startsWith("lobster_", ignoreCase = true)) return false
        return !normalizedConversationId.startsWith("", ignoreCase = true)
    }

    private fun applyProfilePatch(profile: UserProfile, patch: LocalProfilePatch?): UserProfile {
        if (patch == null) return profile
        return profile.copy(
            userCode = patch.displayUserCode?.takeIf { it.isNotBlank() } ?: profile.userCode,
            phone = patch.phone?.takeIf { it.isNotBlank() } ?: profile.phone,
            email = patch.email?.takeIf { it.isNotBlank() } ?: profile.email,
            userIdChangesRemaining = patch.userIdChangesRemaining ?: profile.userIdChangesRemaining
        )
    }

    private fun buildComplaintImageArray(urls: List<String>): JsonArray =
        JsonArray().apply {
            urls.forEach { url ->
                add(url)
            }
        }

    private fun buildComplaintSubmitPayloadCandidates(
        request: ComplaintSubmitRequest,
        evidenceUrls: List<String>
    ): List<JsonObject> {
        val normalizedUserId = request.userId.trim()
        val normalizedConversationId = request.conversationId.trim()
        val normalizedConversationType = request.conversationType.value.trim()
        val normalizedReason = request.reason.trim()
        val normalizedDescription = request.description.trim()
        val chatId = complaintChatId(
            rawConversationId = normalizedConversationId,
            conversationType = request.conversationType
        )
        return listOf(
            JsonObject().apply {
                addProperty("chat_type", complaintChatType(request.conversationType))
                addProperty("chat_id", chatId)
                addProperty("complaint_type", normalizedReason)
                addProperty("description", normalizedDescription)
                add("chat_data", buildComplaintChatDataArray(request.chatData))
                add("picture_url", buildComplaintImageArray(evidenceUrls))
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("conversation_id", normalizedConversationId)
                addProperty("conversation_type", normalizedConversationType)
                addProperty("reason", normalizedReason)
                addProperty("description", normalizedDescription)
                add("image_urls", buildComplaintImageArray(evidenceUrls))
                add("chat_data", buildComplaintChatDataArray(request.chatData))
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("target_id", normalizedConversationId)
                addProperty("target_type", normalizedConversationType)
                addProperty("reason", normalizedReason)
                addProperty("content", normalizedDescription)
                add("images", buildComplaintImageArray(evidenceUrls))
                add("chat_data", buildComplaintChatDataArray(request.chatData))
            }
        )
    }

    private fun complaintChatType(conversationType: ConversationType): String =
        when (conversationType) {
            ConversationType.LOBSTER -> ""
            ConversationType.GROUP -> "Group"
        }

    private fun complaintChatId(rawConversationId: String, conversationType: ConversationType): String =
        when (conversationType) {
            ConversationType.LOBSTER -> normalizeComplaintC2CChatId(rawConversationId)
            ConversationType.GROUP -> normalizeComplaintGroupChatId(rawConversationId)
        }

    private fun normalizeComplaintGroupChatId(raw: String): String {
        val value = raw.trim()
        return when {
            value.startsWith("GROUP_", ignoreCase = true) -> value.substring(6).trim()
            value.startsWith("GROUP", ignoreCase = true) -> value.substring(5).trimStart(*charArrayOf()).trim()
            else -> value
        }
    }

    private fun normalizeComplaintC2CChatId(raw: String): String {
        val value = raw.trim()
        val stripped = when {
            value.startsWith("", ignoreCase = true) -> value.substring(4).trim()
            value.startsWith("", ignoreCase = true) -> value.substring(3).trimStart(*charArrayOf()).trim()
            else -> value
        }
        return stripTencentConversationId(stripped)
    }

    private fun buildComplaintChatDataArray(items: List<ComplaintChatDataItem>): JsonArray =
        JsonArray().apply {
            items.forEach { item ->
                add(
                    JsonObject().apply {
                        addProperty("From_Account", item.fromAccount)
                        addProperty("Nickname", item.nickname)
                        addProperty("MsgSeq", item.msgSeq)
                        addProperty("MsgRandom", item.msgRandom)
                        addProperty("MsgTimeStamp", item.msgTimeStamp)
                        add(
                            "MsgBody",
                            JsonArray().apply {
                                item.msgBody.forEach { body ->
                                    add(
                                        JsonObject().apply {
                                            addProperty("MsgType", body.msgType)
                                            add("MsgContent", body.msgContent.toJsonObject())
                                        }
                                    )
                                }
                            }
                        )
                    }
                )
            }
        }

    private fun Map<String, Any?>.toJsonObject(): JsonObject =
        JsonObject().apply {
            forEach { (key, rawValue) ->
                when (rawValue) {
                    null -> add(key, JsonNull.INSTANCE)
                    is Number -> addProperty(key, rawValue)
                    is Boolean -> addProperty(key, rawValue)
                    is String -> addProperty(key, rawValue)
                    else -> addProperty(key, rawValue.toString())
                }
            }
        }

    private fun buildUserFeedbackSubmitPayloadCandidates(
        request: UserFeedbackSubmitRequest,
        pictureUrls: List<String>
    ): List<JsonObject> {
        val normalizedUserId = request.userId.trim()
        val normalizedFeedbackType = request.feedbackType.trim()
        val normalizedDescription = request.description.trim()
        return listOf(
            JsonObject().apply {
                addProperty("feedback_type", normalizedFeedbackType)
                addProperty("description", normalizedDescription)
                add("picture_url", buildFeedbackImageArray(pictureUrls))
            },
            JsonObject().apply {
                addProperty("userId", normalizedUserId)
                addProperty("feedbackType", normalizedFeedbackType)
                addProperty("description", normalizedDescription)
                add("pictureUrl", buildFeedbackImageArray(pictureUrls))
                addProperty("platform", "android")
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("feedback_type", normalizedFeedbackType)
                addProperty("feedback_content", normalizedDescription)
                add("image_urls", buildFeedbackImageArray(pictureUrls))
                addProperty("source", "android")
            },
            JsonObject().apply {
                addProperty("uid", normalizedUserId)
                addProperty("suggestion", normalizedDescription)
                addProperty("category", normalizedFeedbackType)
                add("images", buildFeedbackImageArray(pictureUrls))
                addProperty("source", "android")
            }
        )
    }

    private fun buildFeedbackImageArray(urls: List<String>): JsonArray =
        JsonArray().apply {
            urls.forEach { url ->
                add(url)
            }
        }

    private fun buildNotificationListPayloadCandidates(userId: String): List<JsonObject> {
        val normalizedUserId = userId.trim()
        return listOf(
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("notification_type", "report_result")
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
            },
            JsonObject().apply {
                addProperty("userId", normalizedUserId)
            }
        )
    }

    private fun buildNotificationReadPayloadCandidates(userId: String): List<JsonObject> {
        val normalizedUserId = userId.trim()
        return listOf(
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("notification_type", "report_result")
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
            },
            JsonObject().apply {
                addProperty("userId", normalizedUserId)
            }
        )
    }

}
