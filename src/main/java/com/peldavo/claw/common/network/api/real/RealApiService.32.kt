package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.google.gson.JsonElement
import com.google.gson.JsonObject

private fun JsonElement.trimmedString(): String {
    if (!isJsonPrimitive) return ""
    return runCatching { asString.trim() }.getOrDefault("")
}

internal fun JsonElement.toReplyThreadMessages(conversationId: String): List<Message> {
    // Accepts a bare array or an object wrapping one under "messages", "list" or "items". The
    // first of these keys holding an array wins; anything else yields an empty list.
    val rawArray = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val container = asJsonObject
            when {
                container.get("messages")?.isJsonArray == true -> container.getAsJsonArray("messages").toList()
                container.get("list")?.isJsonArray == true -> container.getAsJsonArray("list").toList()
                container.get("items")?.isJsonArray == true -> container.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    // Array elements that are not objects are dropped.
    return rawArray.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val stored = parseStoredMsgContent(obj)
        val messageId = stringField(obj, "id", "message_id", "msg_id")
        val messageTimestamp = longField(obj, "timestamp", "time", "created_at")
        val messageSenderId = stringField(obj, "sender_user_id", "sender_id", "from_user_id")
        // Without a server id, the id is built from conversation, timestamp and sender, e.g.
        // "c1_1700_u2". Two messages sharing all three get the same id.
        val stableMessageId = firstNonBlank(
            messageId,
            "${conversationId}_${messageTimestamp}_${messageSenderId}"
        )
        val parsedSenderId = firstNonBlank(
            stringField(obj, "sender_user_id", "sender_id", "from_user_id"),
            stringField(obj, "user_id")
        )
        // Only positive "timestamp"/"time" values count. Otherwise the "created_at"/"updated_at"
        // text is parsed.
        val parsedCreatedAt = (longField(obj, "timestamp", "time")?.takeIf { it > 0L })
            ?: parseEpochMillis(stringField(obj, "created_at", "updated_at"))
        val parsedMessageType = messageTypeFromApi(
            stringField(obj, "msg_type", "type", "message_type")
        )
        val parsedText = normalizeMessageLineBreaks(
            firstNonBlank(
                stored.text,
                stringField(obj, "content", "text"),
                stringField(obj, "body"),
                stringField(obj, "summary")
            )
        )
        val parsedReplyToMessageId = firstNonBlank(
            stringField(obj, "quoted_message_id", "reply_to_message_id", "source_message_id"),
            stringField(obj, "target_message_id")
        )
        // Only replies survive: an entry with no quoted, reply-to, source or target id is dropped,
        // so this list never holds ordinary thread messages.
        if (parsedReplyToMessageId.isBlank()) return@mapNotNull null
        Message(
            id = stableMessageId,
            conversationId = firstNonBlank(stringField(obj, "conversation_id"), conversationId),
            content = parsedText,
            sender = if (parsedSenderId == AuthState.userId()) MessageSenderType.USER else MessageSenderType.CLAW,
            timestamp = parsedCreatedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
            status = MessageStatus.SENT,
            messageType = parsedMessageType,
            senderUserId = parsedSenderId,
            senderDisplayName = firstNonBlank(
                stringField(
                    obj,
                    "sender_display_name",
                    "sender_name",
                    "sender_nickname",
                    "nickname",
                    "from_user_name",
                    "from_nickname"
                )
            ).trim(),
            senderAvatar = firstNonBlank(
                stringField(
                    obj,
                    "sender_avatar",
                    "sender_avatar_url",
                    "sender_face_url",
                    "from_user_avatar",
                    "from_avatar",
                    "avatar",
                    "face_url"
                )
            ).trim(),
            replyToMessageId = parsedReplyToMessageId,
            isRetracted = stringField(obj, "status", "message_status")
                .lowercase()
                .contains("retract"),
        )
    }
}

internal fun stringField(obj: JsonObject, vararg keys: String): String {
    keys.forEach { key ->
        val value = obj.get(key)
        // Non-primitive values are skipped. Numbers and booleans come back as their text form.
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val text = value.asString.trim()
        if (text.isNotBlank()) return text
    }
    return ""
}

internal fun longField(obj: JsonObject, vararg keys: String): Long? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val primitive = value.asJsonPrimitive
        when {
            primitive.isNumber -> return runCatching { primitive.asLong }.getOrNull()
            primitive.isString -> {
                val text = primitive.asString.trim()
                // A non-blank string that is not a whole number returns null at once; later keys
                // are not tried, e.g. "1.5" gives null.
                if (text.isNotBlank()) return text.toLongOrNull()
            }
        }
    }
    return null
}

internal fun doubleField(obj: JsonObject, vararg keys: String): Double? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val primitive = value.asJsonPrimitive
        when {
            primitive.isNumber -> return runCatching { primitive.asDouble }.getOrNull()
            primitive.isString -> {
                val text = primitive.asString.trim()
                if (text.isNotBlank()) return text.toDoubleOrNull()
            }
        }
    }
    return null
}

internal fun boolField(obj: JsonObject, vararg keys: String): Boolean? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val primitive = value.asJsonPrimitive
        when {
            primitive.isBoolean -> return primitive.asBoolean
            primitive.isString -> {
                // Unrecognised strings such as "maybe" fall through to the next key instead of
                // returning.
                when (primitive.asString.trim().lowercase()) {
                    "1", "yes", "true" -> return true
                    "0", "no", "false" -> return false
                }
            }
            primitive.isNumber -> return primitive.asInt != 0
        }
    }
    return null
}

private fun firstLongField(vararg objectsAndKeys: Any): Long? {
    // Keys are the String arguments and objects are the JsonObject arguments, in any mix. Objects
    // are searched in argument order, and other types are ignored.
    val keys = objectsAndKeys.filterIsInstance<String>().toTypedArray()
    if (keys.isEmpty()) return null
    objectsAndKeys.filterIsInstance<JsonObject>().forEach { obj ->
        longField(obj, *keys)?.let { return it }
    }
    return null
}

private fun firstBoolField(vararg objectsAndKeys: Any): Boolean? {
    val keys = objectsAndKeys.filterIsInstance<String>().toTypedArray()
    if (keys.isEmpty()) return null
    objectsAndKeys.filterIsInstance<JsonObject>().forEach { obj ->
        boolField(obj, *keys)?.let { return it }
    }
    return null
}

internal fun firstNonBlank(vararg values: String): String {
    values.forEach { value ->
        if (value.isNotBlank()) return value
    }
    return ""
}

private fun normalizeMessageLineBreaks(text: String): String {
    if (text.isEmpty()) return text
    val unicodeNormalized = text
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace('\u2028', '\n')
        .replace('\u2029', '\n')
    return decodeEscapedLineBreaksIfNeeded(unicodeNormalized)
}

private fun decodeEscapedLineBreaksIfNeeded(text: String): String {
    if (text.isEmpty()) return text
    val hasRealLineBreak = text.contains('\n') || text.contains('\r')
    // A text that already has real line breaks keeps literal "\n" sequences untouched, so only
    // fully escaped text is decoded.
    if (hasRealLineBreak) return text
    val hasEscapedLineBreak = text.contains("\\n") || text.contains("\\r")
    if (!hasEscapedLineBreak) return text
    // Windows single-path like C:\new_folder must not be turned into newlines.
    if (looksLikeSingleWindowsPath(text)) return text
    return text
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
}

/**
 * Matches a drive letter, colon and backslash with no whitespace, e.g. "C:\new_folder". "C:\a b"
 * is not treated as a path.
 */
private fun looksLikeSingleWindowsPath(text: String): Boolean {
    val value = text.trim()
    if (value.length < 4) return false
    if (!value[0].isLetter()) return false
    if (!(value[1] == ':' && value[2] == '\\')) return false
    return value.none { it.isWhitespace() }
}

internal fun mergeMessages(primary: List<Message>, secondary: List<Message>): List<Message> {
    // With nothing to merge, this only sorts; sortedBy is stable, so equal timestamps keep list
    // order.
    if (secondary.isEmpty()) return primary.sortedBy { it.timestamp }

    val consumedSecondary = mutableSetOf<Int>()
    // Each secondary entry may match at most one local message. The local copy keeps its content
    // but takes the secondary timestamp.
    val merged = primary.map { local ->
        val index = secondary.indices
            .filter { it !in consumedSecondary }
            .firstOrNull { isLikelyLocalEcho(local, secondary[it]) }
        if (index != null) {
            consumedSecondary += index
            local.copy(timestamp = secondary[index].timestamp)
        } else {
            local
        }
    }
    val extraSecondary = secondary.filterIndexed { index, _ -> index !in consumedSecondary }
    if (extraSecondary.isEmpty()) return merged.sortedBy { it.timestamp }

    // Deduplicate by id (or a composite key), keeping the entry with the later timestamp.
    val byKey = LinkedHashMap<String, Message>()
    (merged + extraSecondary).forEach { message ->
        val key = message.id.ifBlank {
            "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
        }
        val existing = byKey[key]
        // On equal timestamps the later entry replaces the earlier one. Because extraSecondary
        // comes after merged, secondary entries win ties.
        byKey[key] = if (existing != null && message.timestamp < existing.timestamp) existing else message
    }
    return byKey.values.sortedBy { it.timestamp }
}
