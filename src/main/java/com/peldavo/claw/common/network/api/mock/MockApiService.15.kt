package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.UserIdAvailabilityResult
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.login.model.User
import kotlinx.coroutines.delay

object MockApiService : ApiService {
    private val users = linkedMapOf<String, User>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val groupsById = mutableMapOf<String, GroupInfo>()
    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()
    private val userCodeRegex = Regex("^[A-Za-z0-9_]{4,20}$")

    override suspend fun searchMessages(
        userId: String,
        conversationId: String,
        keyword: String,
        type: String?
    ): List<Message> {
        delay(180)
        val normalized = keyword.trim().lowercase()
        // A blank keyword returns nothing, because an empty string is contained in every message
        // and would otherwise match them all.
        if (normalized.isBlank()) return emptyList()
        return messages[conversationId].orEmpty().filter { message ->
            if (type != null && message.type.name.lowercase() != type.lowercase()) return@filter false
            message.content.lowercase().contains(normalized) ||
                message.fileMeta?.fileName?.lowercase()?.contains(normalized) == true
        }
    }

    override suspend fun setGroupAdmin(
        userId: String,
        groupId: String,
        targetUserId: String,
        isAdmin: Boolean
    ) {
        delay(120)
        // An unknown group id is ignored without an error.
        val group = groupsById[groupId] ?: return
        val updatedMembers = group.members.map { member ->
            if (member.userId == targetUserId) {
                member.copy(role = if (isAdmin) "admin" else "member")
            } else {
                member
            }
        }
        groupsById[groupId] = group.copy(members = updatedMembers, updatedAt = nowIso())
    }

    override suspend fun updateGroupAvatar(userId: String, groupId: String, avatarUrl: String) {
        delay(100)
        val group = groupsById[groupId] ?: return
        groupsById[groupId] = group.copy(avatarUrl = avatarUrl, updatedAt = nowIso(), avatar = avatarUrl)
    }

    override suspend fun updateGroupAnnouncement(userId: String, groupId: String, announcement: String) {
        delay(100)
        val group = groupsById[groupId] ?: return
        groupsById[groupId] = group.copy(
            announcement = announcement.trim().take(500),
            updatedAt = nowIso()
        )
    }

    override suspend fun updateUserId(userId: String, newUserId: String) {
        delay(200)
        val next = newUserId.trim()
        require(userCodeRegex.matches(next)) { L10n.text(R.string.pages_edit_userid_invalid) }
        val currentPatch = localProfilePatchByUserId[userId]
        // A user with no patch yet starts with 4 changes. For example, a first rename stores 3 and
        // the fifth rename fails the check below.
        val current = (currentPatch?.userIdChangesRemaining ?: 4).coerceAtLeast(0)
        check(current > 0) { L10n.text(R.string.pages_edit_userid_no_changes) }
        localProfilePatchByUserId[userId] = (currentPatch ?: LocalProfilePatch()).copy(
            displayUserCode = next,
            userIdChangesRemaining = (current - 1).coerceAtLeast(0)
        )
    }

    override suspend fun checkUserIdAvailability(userId: String, newUserId: String): UserIdAvailabilityResult {
        delay(120)
        val next = newUserId.trim()
        require(userCodeRegex.matches(next)) { L10n.text(R.string.pages_edit_userid_invalid) }

        // User IDs currently shown for every known user, normalized for comparison
        val existingUserIds = users.keys
            .map { key ->
                val code = localProfilePatchByUserId[key]?.displayUserCode?.takeIf { it.isNotBlank() }
                code ?: users[key]?.id ?: key
            }
            .map { it.trim().lowercase() }
            .toSet()

        val currentPatch = localProfilePatchByUserId[userId]
        val currentUserId = currentPatch?.displayUserCode?.takeIf { it.isNotBlank() }
            ?: users[userId]?.id
            ?: userId
        // Only reports the remaining count and never decrements it; updateUserId does that.
        val current = (currentPatch?.userIdChangesRemaining ?: 4).coerceAtLeast(0)
        // The user's own current code counts as available, even with different letter case, so
        // re-entering it is not reported as taken.
        val available = next.equals(currentUserId, ignoreCase = true) || next.lowercase() !in existingUserIds
        return UserIdAvailabilityResult(
            available = available,
            changesRemaining = current
        )
    }

}
