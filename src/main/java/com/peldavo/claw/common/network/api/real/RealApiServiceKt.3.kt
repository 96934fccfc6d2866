package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.encodeForwardRecordContentFromMergeForwardBundle
import com.peldavo.claw.pages.chat.model.parseMergeForwardBundle
import com.peldavo.claw.pages.teams.model.TeamMember
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale

// Top-level helpers of the real API service: they turn JSON into team members and chat messages
// and resolve merge-forward record content.

private val MESSAGE_FILE_SIZE_KEYS = arrayOf(
    "FileSize",
    "fileSize",
    "file_size",
    "fileSizeBytes",
    "file_size_bytes",
    "sizeBytes",
    "size_bytes",
    "contentLength",
    "content_length",
    "bytes",
    "size",
)

/**
 * Accepts a bare array or an object that wraps it under members, list or items, checked in that
 * order. Any other shape gives an empty list.
 */
internal fun JsonElement.toTeamMembers(): List<TeamMember> {
    val list = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val o = asJsonObject
            when {
                o.has("members") && o.get("members").isJsonArray -> o.getAsJsonArray("members").toList()
                o.has("list") && o.get("list").isJsonArray -> o.getAsJsonArray("list").toList()
                o.has("items") && o.get("items").isJsonArray -> o.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return list.mapNotNull { element ->
        val o = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val nested = o["user"]?.takeIf { it.isJsonObject }?.asJsonObject
        // Top-level fields win over the nested "user" object throughout.
        val id = firstNonBlank(
            o.stringField("user_id", "userId", "id"),
            nested?.stringField("id", "user_id") ?: ""
        )
        if (id.isBlank()) return@mapNotNull null
        // The name falls back to the id, and the avatar falls back to the first character of the
        // name, e.g. "x7" gives "x".
        val name = firstNonBlank(
            o.stringField("nickname", "name"),
            nested?.stringField("nickname", "name") ?: "",
            id,
        )
        val avatar = firstNonBlank(
            o.stringField("avatar"),
            nested?.stringField("avatar") ?: "",
            name.take(1),
        )
        // A blank role defaults to "member".
        val role = o.stringField("role").takeUnless { it.isNullOrBlank() } ?: "member"
        // A missing type defaults to "real".
        val userType = firstNonBlank(
            o.stringField("user_type", "type"),
            nested?.stringField("type") ?: "",
            "real",
        )
        val lobsterType = firstNonBlank(
            o.stringField("lobster_type"),
            nested?.stringField("lobster_type") ?: "",
        )
        val lobsterStatus = firstNonBlank(
            o.stringField("lobster_status"),
            nested?.stringField("lobster_status") ?: "",
        )
        val pipelineId = firstNonBlank(
            o.stringField("pipeline_id"),
            nested?.stringField("pipeline_id") ?: "",
        )
        val deployFailureReason = firstNonBlank(
            o.stringField("deploy_failure_reason", "fail_reason"),
            nested?.stringField("deploy_failure_reason", "fail_reason") ?: "",
        )
        val ownerId = firstNonBlank(
            o.stringField("owner", "owner_id"),
            nested?.stringField("owner", "owner_id") ?: "",
        )
        TeamMember(
            id = id,
            name = name,
            avatar = avatar,
            role = role,
            userType = userType,
            lobsterType = lobsterType,
            lobsterStatus = lobsterStatus,
            pipelineId = pipelineId,
            deployFailureReason = deployFailureReason,
            ownerId = ownerId,
        )
    }
}

/**
 * Falls back to a synthetic id when none of the id keys is set, e.g. "g1_42_u7" for conversation
 * g1, time 42 and sender u7. A missing time or sender becomes the text "null" in that id.
 */
private fun JsonObject.toMessage(defaultConversationId: String): Message {
    val content = parseStoredMsgContent()
    val senderUserId = firstNonBlank(
        stringField("sender_user_id", "sender_id", "from_user_id"),
        stringField("user_id"),
    )
    // A zero or negative time counts as absent, so the parsed created_at or updated_at value is
    // used instead.
    val timestampFromFields = longField("timestamp", "time", "msg_time")?.takeIf { it > 0L }
    val id = firstNonBlank(
        stringField("id", "message_id", "msg_id", "msg_key"),
        "${defaultConversationId}_${longField("timestamp", "time", "msg_time", "created_at")}_${stringField("sender_user_id", "sender_id", "from_user_id")}",
    )
    val timestamp = timestampFromFields ?: parseEpochMillis(stringField("created_at", "updated_at"))
    val messageType = messageTypeFromApi(
        firstNonBlank(stringField("msg_type", "type", "message_type"), content.msgType)
    )
    val rawContent = stringField("content", "text")
    val summary = stringField("summary")
    val body = stringField("body")
    val storedForwardContent = resolveMergeForwardRecordContent(content)
    // A merge-forward record found anywhere takes priority over every plain text field.
    val displayContent = (if (storedForwardContent.isNotBlank()) {
        storedForwardContent
    } else if (messageType == MessageType.TEXT) {
        // For TEXT messages the parsed msg_content text comes first. Other types prefer the
        // top-level content, summary and body.
        firstNonBlank(content.text, rawContent, body, summary, content.fileName)
    } else {
        firstNonBlank(rawContent, summary, body, content.text, content.fileName)
    }).normalizeMessageLineBreaks()
    val replyToMessageId = firstNonBlank(
        stringField("quoted_message_id", "reply_to_message_id", "source_message_id"),
        stringField("target_message_id"),
    ).ifBlank { null }
    val conversationId = firstNonBlank(
        stringField("conversation_id"),
        stringField("group_id"),
        defaultConversationId,
    )
    val attachment = if (messageType == MessageType.FILE) {
        FileMeta(
            fileName = firstNonBlank(
                stringField("file_name", "filename"),
                content.fileName,
                displayContent,
            ),
            fileSize = longField(*MESSAGE_FILE_SIZE_KEYS) ?: content.fileSize ?: 0L,
            fileUrl = firstNonBlank(
                stringField("file_url"),
                stringField("url"),
                content.url,
            ),
            mimeType = firstNonBlank(stringField("mime_type"), "application/octet-stream"),
        )
    } else {
        null
    }
    val voice = if (messageType == MessageType.VOICE) {
        VoiceMeta(
            duration = longField("duration_ms", "duration") ?: content.durationMs ?: 0L,
            audioUrl = firstNonBlank(
                stringField("voice_url"),
                stringField("url"),
                content.url,
            ),
            messageId = id,
        )
    } else {
        null
    }
    // A blank sender never counts as self, even when AuthState.userId() is also blank.
    val isSelf = senderUserId.isNotBlank() && senderUserId == AuthState.userId()
    val senderDisplayName = firstNonBlank(
        stringField(
            "sender_display_name",
            "sender_name",
            "sender_nickname",
            "nickname",
            "from_user_name",
            "from_nickname",
        ),
    ).trim()
    val senderAvatarUrl = firstNonBlank(
        stringField(
            "sender_avatar",
            "sender_avatar_url",
            "sender_face_url",
            "from_user_avatar",
            "from_avatar",
            "avatar",
            "face_url",
        ),
    ).trim()
    return Message(
        docId = id,
        conversationId = conversationId,
        content = displayContent,
        senderType = if (isSelf) MessageSenderType.USER else MessageSenderType.CLAW,
        timestamp = if (timestamp > 0L) timestamp else System.currentTimeMillis(),
        status = MessageStatus.SENT,
        messageType = messageType,
        senderUserId = senderUserId,
        senderDisplayName = senderDisplayName,
        senderAvatarUrl = senderAvatarUrl,
        replyToMessageId = replyToMessageId,
        attachment = attachment,
        voice = voice,
        isRecalled = (boolField("is_revoked", "isRevoked") == true) || stringField("status", "message_status").lowercase(Locale.ROOT).contains("retract")
    )
}

/**
 * msg_content may be an object, an array, or a string holding either. A non-JSON string becomes
 * plain text, and malformed JSON yields an empty result.
 */
private fun JsonObject.parseStoredMsgContent(): StoredMsgContent {
    val raw = get("msg_content") ?: return StoredMsgContent()
    val content = when {
        raw.isJsonArray || raw.isJsonObject -> raw
        raw.isJsonPrimitive -> {
            val inline = runCatching { raw.asString.trim() }.getOrDefault("")
            if (inline.isBlank()) return StoredMsgContent()
            if (!inline.startsWith("{") && !inline.startsWith("[")) {
                return StoredMsgContent(text = inline)
            }
            runCatching { JsonParser.parseString(inline) }.getOrNull() ?: return StoredMsgContent()
        }
        else -> return StoredMsgContent()
    }
    val item = when {
        // Only the first object element of an array is read.
        content.isJsonArray -> content.asJsonArray.firstOrNull { it.isJsonObject }?.asJsonObject
        content.isJsonObject -> content.asJsonObject
        else -> null
    } ?: return StoredMsgContent()
    val msgType = item.stringField("MsgType", "msg_type", "type")
    // Without a MsgContent object, only the type survives.
    val msgContent = item.get("MsgContent")?.takeIf { it.isJsonObject }?.asJsonObject ?: return StoredMsgContent(msgType = msgType)
    val image = msgContent.get("ImageInfoArray")
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?.mapNotNull { element -> if (element.isJsonObject) element.asJsonObject else null }
        ?.firstOrNull()
    return StoredMsgContent(
        msgType = msgType,
        text = firstNonBlank(
            msgContent.stringField("Text", "text", "content"),
            item.stringField("text", "content"),
        ),
        url = firstNonBlank(
            msgContent.stringField("Url", "URL", "VideoUrl", "ThumbUrl", "url"),
            image?.stringField("Url", "URL", "url") ?: "",
        ),
        fileName = firstNonBlank(
            msgContent.stringField("FileName", "file_name", "filename"),
            msgContent.stringField("Name", "name"),
        ),
        fileSize = msgContent.longField(*MESSAGE_FILE_SIZE_KEYS, "VideoSize"),
        durationMs = msgContent.longField("duration_ms", "DurationMs")
            ?: msgContent.longField("Second", "VideoSecond")?.times(1_000),
        customData = firstNonBlank(
            msgContent.stringField("Data", "data"),
            msgContent.stringField("Desc", "desc", "description"),
            msgContent.stringField("Ext", "ext"),
            item.stringField("data", "customData"),
        )
    )
}

/**
 * Collects candidate payloads in priority order and returns the first that parses as a bundle and
 * encodes to non-blank text. Returns "" if none does.
 */
private fun JsonObject.resolveMergeForwardRecordContent(stored: StoredMsgContent): String {
    val candidates = mutableListOf<String>()

    fun addCandidate(value: String) {
        val candidate = value.trim()
        if (candidate.isNotBlank()) {
            candidates += candidate
        }
    }

    addCandidate(stored.customData)
    addCandidate(stringField("custom_data", "customData", "custom_payload", "customPayload"))
    addCandidate(stringField("content", "text", "body", "summary"))
    listOf("custom", "customData", "custom_data", "payload").forEach { key ->
        val custom = get(key) ?: return@forEach
        when {
            custom.isJsonPrimitive -> addCandidate(custom.trimmedString())
            custom.isJsonObject -> {
                val customObject = custom.asJsonObject
                addCandidate(customObject.stringField("data", "Data"))
                addCandidate(customObject.stringField("desc", "Desc", "description"))
                // An object payload is also tried as its own JSON text, after its data and desc
                // fields.
                addCandidate(customObject.toString())
            }
        }
    }

    for (candidate in candidates) {
        val bundle = parseMergeForwardBundle(candidate) ?: continue
        val encoded = encodeForwardRecordContentFromMergeForwardBundle(bundle)
        if (encoded.isNotBlank()) {
            return encoded
        }
    }
    return ""
}
