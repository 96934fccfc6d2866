/*
 * Wraps the friend, lobster, group and team endpoints, and deletes a conversation both on the
 * server and in the local IM client. Every FriendsApi method except deleteConversation forwards
 * one apiService request through the inherited call wrapper. deleteConversation relies on the
 * top-level helpers to compare and expand ids. stripPeerPrefix drops a user_ or lobster_ prefix.
 * normalizePeerAccount builds on it to compare accounts, and buildRawConversationIdCandidates
 * expands one id into the raw id forms the IM delete is tried with.
 */
package com.peldavo.claw.pages.friends.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember

/**
 * Peer id prefixes: stripPeerPrefix removes either one, ignoring case, and
 * buildRawConversationIdCandidates adds both in front of the bare id.
 */
private const val PEER_USER_PREFIX = "user_"
private const val PEER_LOBSTER_PREFIX = "lobster_"

/**
 * Returns an ordered list without duplicates. Blank input, or input that becomes blank once the
 * conversation prefix is removed, yields an empty list, so nothing extra is deleted.
 */
internal fun buildRawConversationIdCandidates(conversationId: String): List<String> {
    // 中文注释：仅处理原始 peerId 候选；先移除会话前缀，再裁剪 peer 前缀，最后组合 user_/lobster_ 与带会话前缀的形态。
    val trimmed = conversationId.trim()
    if (trimmed.isBlank()) {
        return emptyList()
    }

    val withoutConversationPrefix = when {
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(3).trimStart(*charArrayOf())
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(4).trim()
        else -> trimmed
    }
    if (withoutConversationPrefix.isBlank()) {
        return emptyList()
    }

    val userId = stripPeerPrefix(withoutConversationPrefix)
    // Insertion order puts the unstripped id before the user_ and lobster_ forms, and equal
    // entries collapse into one.
    val candidates = linkedSetOf<String>()
    candidates += withoutConversationPrefix
    candidates += userId
    // If withoutConversationPrefix is exactly "user_", stripping leaves "", so no bare "user_" or
    // "lobster_" candidate is added.
    if (userId.isNotBlank()) {
        candidates += PEER_USER_PREFIX + userId
        candidates += PEER_LOBSTER_PREFIX + userId
    }
    // Trims and drops blanks, since the stripped userId may be blank; distinct keeps the first
    // occurrence of each id in order.
    return candidates
        .map { candidate -> candidate.trim() }
        .filter { candidate -> candidate.isNotBlank() }
        .flatMap { candidate ->
            listOf(
                "" + candidate,
                "" + candidate
            )
        }
        .distinct()
}

/**
 * True only when both ids are non-blank and equal after normalization. Two blank ids never match,
 * so an empty id cannot select every conversation in deleteConversation.
 */
internal fun isSamePeerAccount(first: String, second: String): Boolean {
    val left = normalizePeerAccount(first)
    val right = normalizePeerAccount(second)
    return left.isNotBlank() && right.isNotBlank() && left.equals(right, ignoreCase = true)
}

private fun normalizePeerAccount(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) {
        return ""
    }
    val withoutConversationPrefix = when {
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(3).trimStart(*charArrayOf())
        trimmed.startsWith("", ignoreCase = true) -> trimmed.substring(4).trim()
        else -> trimmed
    }
    return stripPeerPrefix(withoutConversationPrefix).trim().lowercase()
}

/**
 * Removes at most one leading prefix, testing user_ before lobster_ and ignoring case: "User_42"
 * gives "42". The input is trimmed first but the result is not, so "user_ 42" gives " 42".
 */
private fun stripPeerPrefix(value: String): String {
    var normalized = value.trim()
    if (normalized.startsWith(PEER_USER_PREFIX, ignoreCase = true)) {
        normalized = normalized.substring(PEER_USER_PREFIX.length)
    } else if (normalized.startsWith(PEER_LOBSTER_PREFIX, ignoreCase = true)) {
        normalized = normalized.substring(PEER_LOBSTER_PREFIX.length)
    } else if (normalized.startsWith("", ignoreCase = true)) {
        normalized = normalized.substring(4)
    }
    return normalized
}

/**
 * FriendsApi holds no fields of its own; any shared state sits in ApiProvider, IMClient or
 * BaseApi.
 */
class FriendsApi : BaseApi() {

    suspend fun getFriends(userId: String): List<Friend> {
        return call { ApiProvider.apiService.getFriends(userId) }
    }

    suspend fun getLobsters(userId: String): List<ClawProfile> {
        return call { ApiProvider.apiService.getLobsters(userId) }
    }

    suspend fun searchUser(userId: String, query: String): UserSearchResult? {
        return call { ApiProvider.apiService.searchUser(userId, query) }
    }

    suspend fun getRegisteredContacts(userId: String, phoneList: List<String>): List<UserSearchResult> {
        return call { ApiProvider.apiService.getRegisteredContacts(userId, phoneList) }
    }

    /**
     * source defaults to "search" and is sent unchanged, the same as in sendFriendRequestByPhone.
     */
    suspend fun sendFriendRequest(userId: String, friendId: String, message: String, source: String = "search") {
        call { ApiProvider.apiService.sendFriendRequest(userId, friendId, message, source) }
    }

    suspend fun sendFriendRequestByPhone(userId: String, phone: String, message: String, source: String = "search") {
        call { ApiProvider.apiService.sendFriendRequestByPhone(userId, phone, message, source) }
    }

    suspend fun getProfile(userId: String): UserProfile {
        return call { ApiProvider.apiService.getProfile(userId) }
    }

    suspend fun updateFriendRemark(userId: String, friendId: String, remark: String) {
        return call { ApiProvider.apiService.updateFriendRemark(userId, friendId, remark) }
    }

    suspend fun updateLobsterBasicInfo(lobsterId: String, nickname: String? = null, avatar: String? = null) {
        return call { ApiProvider.apiService.updateLobsterBasicInfo(lobsterId, nickname, avatar) }
    }

    suspend fun deleteFriend(userId: String, friendId: String) {
        return call { ApiProvider.apiService.deleteFriend(userId, friendId) }
    }

    suspend fun deleteLobster(userId: String, lobsterId: String) {
        return call { ApiProvider.apiService.deleteLobster(userId, lobsterId) }
    }

    // Best-effort removal on the server and of every matching local IM conversation
    suspend fun deleteConversation(userId: String, conversationId: String) {
        // Trimmed once, so the server call, the peer matching and the candidate building all use
        // the same id. A blank id returns before any request is made.
        val targetId = conversationId.trim()
        if (targetId.isBlank()) return
        call {
            // Each step runs in its own runCatching and the results are discarded. A failed server
            // delete therefore does not stop the local IM cleanup, and one failed local delete
            // does not skip the others.
            runCatching { ApiProvider.apiService.deleteConversation(userId, targetId) }
            // Raw ids taken from existing IM conversations go in first and derived candidates
            // follow; repeats are dropped, so each raw id is deleted once.
            val rawConversationCandidates = linkedSetOf<String>()
            runCatching {
                // Only LOBSTER conversations whose id names the same peer account as targetId add
                // their stored rawConversationId; blank raw ids are skipped.
                IMClient.getConversations()
                    .asSequence()
                    .filter { it.conversationType == ConversationType.LOBSTER }
                    .filter { isSamePeerAccount(it.id, targetId) }
                    .map { it.rawConversationId.trim() }
                    .filter { it.isNotBlank() }
                    .forEach { rawConversationCandidates.add(it) }
            }
            buildRawConversationIdCandidates(targetId).forEach { rawConversationCandidates.add(it) }
            rawConversationCandidates.forEach { rawConversationId ->
                runCatching {
                    IMClient.deleteConversation(targetId, ConversationType.LOBSTER, rawConversationId)
                }
            }
            // Runs after all the raw-id deletes and is keyed only by targetId and type.
            runCatching {
                IMClient.deleteConversation(targetId, ConversationType.LOBSTER)
            }
        }
    }

    suspend fun getGroups(userId: String): List<GroupInfo> {
        return call { ApiProvider.apiService.getGroups(userId) }
    }

    suspend fun getTeams(userId: String): List<Team> {
        return call { ApiProvider.apiService.getTeams(userId) }
    }

    suspend fun createTeam(userId: String, name: String): Team {
        // The name is trimmed before sending, so an all-space name goes out as an empty string.
        return call { ApiProvider.apiService.createTeam(userId, name.trim()) }
    }

    suspend fun getTeamMembers(userId: String, teamId: String): List<TeamMember> {
        return call { ApiProvider.apiService.getTeamMembers(userId, teamId) }
    }

    suspend fun getConversations(userId: String): List<Conversation> {
        return call { ApiProvider.apiService.getConversations(userId) }
    }

    // Get members of a specific group
    suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> {
        return call { ApiProvider.apiService.getGroupMembers(userId, groupId) }
    }

    // Set a group member's admin role
    suspend fun setGroupAdmin(
        userId: String,
        groupId: String,
        targetUserId: String,
        isAdmin: Boolean
    ) {
        call { ApiProvider.apiService.setGroupAdmin(userId, groupId, targetUserId, isAdmin) }
    }
}
