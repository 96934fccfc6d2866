package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.pages.chat.model.Message
import com.google.gson.JsonElement
import com.google.gson.JsonObject

// Helpers that turn JSON payloads into chat messages and face-to-face room members, merge
// duplicate members, and decide whether a member profile is useful.

internal fun toSearchedMessages(element: JsonElement, defaultConversationId: String): List<Message> {
    // Keys are tried in this fixed order and the first one holding an array wins, even if that
    // array is empty, so a payload with "messages": [] yields nothing even when "list" has rows.
    // Only one level of "data" nesting is searched.
    val raw = when {
        element.isJsonArray -> element.asJsonArray.toList()
        element.isJsonObject -> {
            val obj = element.asJsonObject
            when {
                obj["messages"]?.isJsonArray == true -> obj.getAsJsonArray("messages").toList()
                obj["list"]?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                obj["items"]?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                obj["records"]?.isJsonArray == true -> obj.getAsJsonArray("records").toList()
                obj["history"]?.isJsonArray == true -> obj.getAsJsonArray("history").toList()
                obj["rows"]?.isJsonArray == true -> obj.getAsJsonArray("rows").toList()
                obj["message_list"]?.isJsonArray == true -> obj.getAsJsonArray("message_list").toList()
                obj["msg_list"]?.isJsonArray == true -> obj.getAsJsonArray("msg_list").toList()
                obj["data"]?.isJsonArray == true -> obj.getAsJsonArray("data").toList()
                obj["data"]?.isJsonObject == true -> {
                    val dataObj = obj.getAsJsonObject("data")
                    when {
                        dataObj["messages"]?.isJsonArray == true -> dataObj.getAsJsonArray("messages").toList()
                        dataObj["list"]?.isJsonArray == true -> dataObj.getAsJsonArray("list").toList()
                        dataObj["items"]?.isJsonArray == true -> dataObj.getAsJsonArray("items").toList()
                        dataObj["records"]?.isJsonArray == true -> dataObj.getAsJsonArray("records").toList()
                        dataObj["history"]?.isJsonArray == true -> dataObj.getAsJsonArray("history").toList()
                        dataObj["rows"]?.isJsonArray == true -> dataObj.getAsJsonArray("rows").toList()
                        dataObj["message_list"]?.isJsonArray == true -> dataObj.getAsJsonArray("message_list").toList()
                        dataObj["msg_list"]?.isJsonArray == true -> dataObj.getAsJsonArray("msg_list").toList()
                        else -> emptyList()
                    }
                }
                else -> emptyList()
            }
        }
        else -> emptyList()
    }

    // Rows that are not JSON objects are dropped rather than failing the whole result.
    return raw.mapNotNull { row ->
        if (!row.isJsonObject) return@mapNotNull null
        toMessage(row.asJsonObject, defaultConversationId)
    }
}

private fun memberObjectField(obj: JsonObject, vararg keys: String): JsonObject? {
    keys.forEach { key ->
        obj[key]?.takeIf { it.isJsonObject }?.asJsonObject?.let { return it }
    }
    return null
}

private fun memberArrayField(obj: JsonObject, vararg keys: String): List<JsonElement> {
    keys.forEach { key ->
        obj[key]?.takeIf { it.isJsonArray }?.asJsonArray?.let { return it.toList() }
    }
    return emptyList()
}

private fun extractMemberRows(obj: JsonObject?): List<JsonElement> {
    obj ?: return emptyList()
    memberArrayField(
        obj,
        "members",
        "member_list",
        "memberList",
        "member_infos",
        "memberInfos",
        "users",
        "user_list",
        "userList",
        "list",
        "items",
    ).takeIf { it.isNotEmpty() }?.let { return it }

    // The identity check stops a self-reference from looping. Nested rows are used only if
    // non-empty; otherwise the search continues with member_ids on this object.
    memberObjectField(obj, "value", "room", "data")?.let { nested ->
        if (nested !== obj) {
            extractMemberRows(nested).takeIf { it.isNotEmpty() }?.let { return it }
        }
    }

    val memberIds = memberArrayField(obj, "member_ids", "memberIds")
    // An id list counts as rows only if at least one entry is an object. Plain string ids are left
    // for the extractMemberIds fallback.
    if (memberIds.any { it.isJsonObject }) return memberIds
    return emptyList()
}

private fun extractMemberIds(obj: JsonObject?): List<String> {
    obj ?: return emptyList()
    memberArrayField(obj, "member_ids", "memberIds")
        .takeIf { it.isNotEmpty() }
        ?.let { return it.mapNotNull { id -> if (id.isJsonPrimitive) id.asString.trim() else if (id.isJsonObject) stringField(id.asJsonObject, "user_id", "userId", "id", "member_id", "memberId").trim() else null }.filter { it.isNotBlank() } }

    memberObjectField(obj, "value", "room", "data")?.let { nested ->
        if (nested !== obj) {
            // Once a nested object is found, its result is returned as is, even if empty. Other
            // keys are not searched.
            return extractMemberIds(nested)
        }
    }
    return emptyList()
}

private fun parseMemberRow(obj: JsonObject): FaceToFaceRoomMember? {
    val userObj = memberObjectField(obj, "user", "member", "profile", "identity")
    val userId = firstNonBlank(
        stringField(obj, "user_id", "userId", "id", "member_id", "memberId"),
        userObj?.let { stringField(it, "id", "user_id", "userId", "member_id", "memberId") }.orEmpty(),
    )
    // A row with no usable id is dropped, since members are keyed by userId.
    if (userId.isBlank()) return null
    // The nickname falls back to the userId, so it is never blank when an id exists.
    val nickname = firstNonBlank(
        stringField(obj, "nickname", "name", "user_name", "userName", "display_name", "displayName"),
        userObj?.let { stringField(it, "nickname", "name", "user_name", "userName", "display_name", "displayName") }.orEmpty(),
        userId,
    )
    val avatar = firstNonBlank(
        stringField(obj, "avatar", "avatar_url", "avatarUrl", "face_url", "faceUrl", "icon", "icon_url", "iconUrl"),
        userObj?.let { stringField(it, "avatar", "avatar_url", "avatarUrl", "face_url", "faceUrl", "icon", "icon_url", "iconUrl") }.orEmpty(),
    )
    return FaceToFaceRoomMember(
        userId = userId,
        nickname = nickname,
        avatar = avatar,
    )
}

internal fun toFaceToFaceMembers(element: JsonElement): List<FaceToFaceRoomMember> {
    val rows = when {
        element.isJsonArray -> element.asJsonArray.toList()
        element.isJsonObject -> extractMemberRows(element.asJsonObject)
        else -> emptyList()
    }
    val parsed = rows.mapNotNull { row ->
        when {
            row.isJsonObject -> parseMemberRow(row.asJsonObject)
            row.isJsonPrimitive -> row.asString.trim().takeIf { it.isNotBlank() }?.let { id ->
                FaceToFaceRoomMember(userId = id, nickname = id, avatar = "")
            }
            else -> null
        }
    }
    // Bare member_ids are consulted only when no row produced a member.
    if (parsed.isNotEmpty()) return parsed
    if (element.isJsonObject) {
        val fallbackIds = extractMemberIds(element.asJsonObject)
        if (fallbackIds.isNotEmpty()) {
            return fallbackIds.map { id ->
                FaceToFaceRoomMember(userId = id, nickname = id, avatar = "")
            }
        }
    }
    return emptyList()
}

internal fun mergeFaceToFaceMembers(
    primaryMembers: List<FaceToFaceRoomMember>,
    fallbackMembers: List<FaceToFaceRoomMember>,
): List<FaceToFaceRoomMember> {
    // Insertion order keeps primary members first, in their own order. Keys are trimmed and
    // lowercased, so "AB " and "ab" collapse into one entry that keeps the first member's userId.
    val merged = linkedMapOf<String, FaceToFaceRoomMember>()

    fun putMember(member: FaceToFaceRoomMember) {
        val userId = member.userId.trim()
        if (userId.isBlank()) return
        val key = userId.lowercase()
        val existing = merged[key]
        merged[key] = if (existing == null) {
            member
        } else {
            mergeFaceToFaceProfile(self = existing, profile = member)
        }
    }

    primaryMembers.forEach(::putMember)
    fallbackMembers.forEach(::putMember)
    return merged.values.toList()
}

private fun mergeFaceToFaceProfile(
    self: FaceToFaceRoomMember,
    profile: FaceToFaceRoomMember,
): FaceToFaceRoomMember {
    // Candidates in priority order: a name that is neither blank nor equal to its userId, own
    // before incoming, then the raw names as a last resort. For example, self "u1"/"u1" merged
    // with profile "u1"/"Alice" gives "Alice".
    val nicknameCandidates = listOfNotNull(
        self.nickname.trim().takeIf { isUsefulFaceToFaceProfileName(it, self.userId) },
        profile.nickname.trim().takeIf { isUsefulFaceToFaceProfileName(it, profile.userId) },
        self.nickname.trim(),
        profile.nickname.trim(),
    )
    return self.copy(
        nickname = firstNonBlank(*nicknameCandidates.toTypedArray()),
        avatar = firstNonBlank(self.avatar.trim(), profile.avatar.trim()),
    )
}

/**
 * True when the name is blank or merely echoes the userId, or the avatar is blank.
 */
internal fun needsFaceToFaceProfile(member: FaceToFaceRoomMember): Boolean =
    !isUsefulFaceToFaceProfileName(member.nickname, member.userId) || member.avatar.trim().isBlank()

private fun isUsefulFaceToFaceProfileName(name: String, userId: String): Boolean {
    val trimmedName = name.trim()
    if (trimmedName.isBlank()) return false
    val trimmedUserId = userId.trim()
    // With no id to compare against, any non-blank name counts as useful.
    if (trimmedUserId.isBlank()) return true
    return !trimmedName.equals(trimmedUserId, ignoreCase = true)
}
