package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.friends.model.Friend
import com.google.gson.JsonElement

// Converts JSON payloads into friend lists and user search results.
internal fun JsonElement.toFriendList(): List<Friend> {
    val rows = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            val nested = listOf("friends", "list", "items")
                .firstOrNull { obj.get(it)?.isJsonArray == true }
            // An object holding none of these arrays gives an empty friend list.
            if (nested != null) obj.getAsJsonArray(nested).toList() else emptyList()
        }
        else -> emptyList()
    }
    return rows.mapNotNull { element ->
        val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val friendWrapper = obj.get("friend")?.takeIf { it.isJsonObject }?.asJsonObject
        val nestedFriend = friendWrapper
            ?.get("user")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
        // A row's friend_id is preferred over its own id, then the wrapper, then the nested user.
        val userId = firstNonBlank(
            obj.stringField("friend_id", "friendId"),
            obj.stringField("id", "user_id", "userId"),
            friendWrapper?.stringField("id", "user_id", "userId", "friend_id", "friendId").orEmpty(),
            nestedFriend?.stringField("id", "user_id", "userId").orEmpty()
        )
        if (userId.isBlank()) return@mapNotNull null
        // The remark is kept apart so it can both outrank the nickname and be passed on as is.
        val serverRemark = firstNonBlank(
            obj.stringField("remark"),
            obj.stringField("friend_remark")
        )
        // Ends with userId, so userCode is never blank here.
        val userCode = firstNonBlank(
            obj.stringField("user_code", "userCode", "custom_user_id", "customUserId"),
            friendWrapper?.stringField("user_code", "userCode", "custom_user_id", "customUserId").orEmpty(),
            nestedFriend?.stringField("user_code", "userCode", "custom_user_id", "customUserId").orEmpty(),
            userId
        )
        val nickname = firstNonBlank(
            serverRemark,
            DisplayNameResolver.sanitizeNickname(obj.stringField("nickname", "name")),
            DisplayNameResolver.sanitizeNickname(friendWrapper?.stringField("nickname", "name").orEmpty()),
            DisplayNameResolver.sanitizeNickname(nestedFriend?.stringField("nickname", "name").orEmpty()),
            userCode,
            userId
        )
        // Falls back to the first letter of the name when no avatar is given.
        val avatarUrl = firstNonBlank(
            obj.stringField("avatar", "avatar_url"),
            friendWrapper?.stringField("avatar", "avatar_url").orEmpty(),
            nestedFriend?.stringField("avatar", "avatar_url").orEmpty(),
            nickname.take(1)
        )
        val userType = firstNonBlank(
            obj.stringField("type", "user_type", "userType"),
            friendWrapper?.stringField("type", "user_type", "userType").orEmpty(),
            nestedFriend?.stringField("type", "user_type", "userType").orEmpty()
        )
        val lobsterType = firstNonBlank(
            obj.stringField("lobster_type", "lobsterType"),
            friendWrapper?.stringField("lobster_type", "lobsterType").orEmpty(),
            nestedFriend?.stringField("lobster_type", "lobsterType").orEmpty()
        )
        // Status is only worked out for rows that look like a lobster; every other friend gets an
        // empty status.
        val lobsterStatus = if (
            userType.contains("lobster", ignoreCase = true) ||
            userType.contains("claw", ignoreCase = true) ||
            userType.contains("bot", ignoreCase = true) ||
            lobsterType.isNotBlank() ||
            userId.startsWith("lobster_", ignoreCase = true)
        ) {
            // The row's own plain "status" is tried last, after both wrappers' status fields.
            val statusValue = firstNonBlank(
                obj.stringField("lobster_status", "lobsterStatus"),
                friendWrapper?.stringField("lobster_status", "lobsterStatus", "status").orEmpty(),
                nestedFriend?.stringField("lobster_status", "lobsterStatus", "status").orEmpty(),
                obj.stringField("status")
            )
            // A blank or unrecognised status counts as "completed", and "error" is folded into
            // "failed".
            when (LobsterStatus.normalize(statusValue)) {
                "creating" -> "creating"
                "completed" -> "completed"
                "failed", "error" -> "failed"
                "inactive" -> "inactive"
                "deleted" -> "deleted"
                else -> "completed"
            }
        } else ""
        // Without a row "id" the friend id is built from the user id, e.g. user "42" gives
        // "friend_42".
        Friend(
            firstNonBlank(obj.stringField("id"), "friend_$userId"),
            userId,
            userCode,
            nickname,
            avatarUrl,
            userType,
            lobsterType,
            lobsterStatus,
            firstLongField(
                obj,
                friendWrapper,
                nestedFriend,
                "public_agent_id",
                "publicAgentId"
            )?.toInt(),
            firstBoolField(
                obj,
                friendWrapper,
                nestedFriend,
                "is_shareable",
                "isShareable"
            ),
            serverRemark
        )
    }
}

/**
 * Returns the first row left after filtering and de-duplication, or null when none remains.
 */
internal fun JsonElement.toUserSearchResult(currentUserId: String?): UserSearchResult? =
    toUserSearchResults(currentUserId).firstOrNull()

internal fun JsonElement.toUserSearchResults(
    currentUserId: String?
): List<UserSearchResult> {
    val rows = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            val nested = listOf("data", "list", "items", "users", "results")
                .firstOrNull { obj.get(it)?.isJsonArray == true }
            // An object with none of these array keys is treated as a single user row, unlike the
            // friend list, which yields nothing in that case.
            if (nested != null) obj.getAsJsonArray(nested).toList() else listOf(this)
        }
        else -> emptyList()
    }
    val seen = linkedSetOf<String>()
    return rows.mapNotNull { element ->
        val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        // Only an explicit false drops the row; a missing "found" field keeps it.
        if (obj.boolField("found") == false) return@mapNotNull null
        val user = obj.get("user")?.takeIf { it.isJsonObject }?.asJsonObject ?: obj
        val userId = firstNonBlank(
            user.stringField("id", "user_id", "userId"),
            obj.stringField("user_id", "userId"),
            obj.stringField("id")
        )
        // Ids are compared lowercased, so "U1" and "u1" count as one user and only the first row
        // seen is kept; rows with a blank id are dropped.
        if (userId.isBlank() || !seen.add(userId.lowercase())) return@mapNotNull null

        val relationStatus = firstNonBlank(
            obj.stringField("relation", "relation_status"),
            user.stringField("relation", "relation_status"),
            if (userId.equals(currentUserId, ignoreCase = true)) "self" else ""
        ).ifBlank { "stranger" }
        val userCode = firstNonBlank(
            user.stringField("user_code", "userCode", "custom_user_id", "customUserId"),
            obj.stringField("user_code", "userCode", "custom_user_id", "customUserId"),
            userId
        )
        // Blank or whitespace names fall through to the release name, then userCode, then userId.
        val nickname = firstNonBlank(user.stringField("nickname", "name"), obj.stringField("nickname", "name"))
            .trim()
            .ifBlank {
                firstNonBlank(
                    user.stringField("release_name", "releaseName"),
                    obj.stringField("release_name", "releaseName")
                ).trim()
            }
            .ifBlank { userCode }
            .ifBlank { userId }

        UserSearchResult(
            userId,
            userCode,
            nickname,
            firstNonBlank(user.stringField("avatar"), obj.stringField("avatar")),
            firstNonBlank(user.stringField("phone"), obj.stringField("phone")),
            relationStatus
        )
    }
}
