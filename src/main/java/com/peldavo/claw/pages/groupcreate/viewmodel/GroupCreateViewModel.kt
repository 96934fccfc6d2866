/*
 * Loads the signed-in user's display name and contacts, keeps plain friends and lobster entries in
 * two Compose state lists, and lets the UI filter them by keyword and toggle a selection of
 * userIds. Every lookup goes through mergedCandidates, so a selected id that is not in the current
 * lists is left out of selectedFriends and out of the created group. createGroup names the group
 * from selfDisplayName and the selected members, then sets createdGroupInfo and createSucceeded
 * together. Both stay set until clearCreateSuccessFlag is called.
 */
package com.peldavo.claw.pages.groupcreate.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.api.ConversationListApi
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.friends.model.Friend

/**
 * 群聊创建：选择状态只保存在内存，创建成功后返回群信息。
 */
class GroupCreateViewModel(
    private val api: ConversationListApi = ConversationListApi()
) : BaseViewModel() {
    /**
     * Carries the name and contacts out of the background block so that onSuccess applies both in
     * one step.
     */
    private data class GroupCreateRefreshPayload(
        val selfDisplayName: String,
        val contacts: List<Friend>
    )

    /**
     * Holds non-lobster candidates, and lobsters holds lobster candidates. After a refresh,
     * neither list contains failed or team lobster entries.
     */
    var friends by mutableStateOf<List<Friend>>(emptyList())
        private set
    var lobsters by mutableStateOf<List<Friend>>(emptyList())
        private set

    /** 建群自动命名使用的当前用户展示名。 */
    private var selfDisplayName by mutableStateOf("")

    var keyword by mutableStateOf("")
        private set
    /**
     * Holds userIds exactly as they appear on candidates. selectedFriends matches them by plain
     * equality, not by normalized id.
     */
    var selectedFriendIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var createSucceeded by mutableStateOf(false)
        private set
    var createdGroupInfo by mutableStateOf<GroupInfo?>(null)
        private set

    /** 记录已应用过的预选 userId，同一个 userId 只应用一次。 */
    private var appliedInitialSelectedUserId: String = ""

    /**
     * With no session, only the two lists are cleared; the selection, keyword and name are kept.
     * Inside the block, profile and lobster failures are tolerated, but a getFriends failure fails
     * the whole refresh. onSuccess drops failed and team lobster entries and then splits the rest
     * by isLobsterFriendEntry.
     */
    fun refresh() {
        if (!AuthState.hasSession()) {
            friends = emptyList()
            lobsters = emptyList()
            return
        }
        launch(
            false,
            block = {
                val userId = AuthState.userId()
                val profile = runCatching { api.getProfile(userId) }.getOrNull()
                val selfName = profile?.let {
                    // If the profile call fails or resolves to a blank name, the raw userId is
                    // used as the display name.
                    DisplayNameResolver.resolveDisplayName(it.nickname, it.userCode, it.id.ifBlank { userId })
                }.orEmpty().ifBlank { userId }
                val rawFriends = api.getFriends(userId)
                val rawClaws = runCatching { api.getLobsters(userId) }
                val contacts = if (rawClaws.isSuccess) {
                    // This path runs only when the lobster call succeeded. Lobster friend entries
                    // with no matching profile are dropped here, while the failure branch keeps
                    // them.
                    resolveContactsCandidates(
                        friendList = rawFriends,
                        lobsterProfiles = rawClaws.getOrThrow()
                    )
                } else {
                    // lobsters 拉取失败时退回仅好友列表。
                    rawFriends
                }
                GroupCreateRefreshPayload(
                    selfDisplayName = selfName,
                    contacts = contacts
                )
            },
            onSuccess = { payload ->
                selfDisplayName = payload.selfDisplayName
                val pureFriendList = payload.contacts.filter { !isFailedLobsterEntry(it) && !isTeamLobsterEntry(it) }
                    .filter { !isLobsterFriendEntry(it) }
                val lobsterFriendList = payload.contacts.filter { !isFailedLobsterEntry(it) && !isTeamLobsterEntry(it) }
                    .filter { isLobsterFriendEntry(it) }
                friends = pureFriendList
                lobsters = lobsterFriendList
            }
        )
    }

    fun updateKeyword(value: String) {
        keyword = value
    }

    fun clearKeyword() {
        keyword = ""
    }

    /**
     * A new Set is assigned instead of mutated, because mutableStateOf notices only reassignment.
     */
    fun toggleFriend(friendId: String) {
        selectedFriendIds = if (selectedFriendIds.contains(friendId)) {
            selectedFriendIds - friendId
        } else {
            selectedFriendIds + friendId
        }
    }

    /**
     * 应用外部传入的预选对象；联系人中找不到匹配时不记录为已应用，之后可再次尝试。
     */
    fun applyInitialSelectedUser(userId: String) {
        // Surrounding whitespace is ignored, so " u1 " and "u1" count as the same request.
        val normalizedUserId = userId.trim()
        // Repeating a call with the same id does nothing, so a user who deselects that contact is
        // not reselected.
        if (normalizedUserId.isBlank() || normalizedUserId == appliedInitialSelectedUserId) return
        // Matching uses sameLogicalUserId, but the candidate's own userId is stored, so
        // selectedFriends can find it by equality.
        val matched = mergedCandidates().firstOrNull {
            DisplayNameResolver.sameLogicalUserId(it.userId, normalizedUserId)
        } ?: return
        selectedFriendIds = selectedFriendIds + matched.userId
        appliedInitialSelectedUserId = normalizedUserId
    }

    fun clearCreateSuccessFlag() {
        createSucceeded = false
        createdGroupInfo = null
    }

    /**
     * Case-insensitive substring search over nickname, userId and remark. For example, the keyword
     * " Ab " becomes "ab" and matches a nickname like "CAB".
     */
    fun visibleFriends(): List<Friend> {
        val key = keyword.trim().lowercase()
        val merged = mergedCandidates()
        if (key.isBlank()) return merged
        return merged.filter { friend ->
            friend.nickname.lowercase().contains(key) ||
                friend.userId.lowercase().contains(key) ||
                friend.remark.lowercase().contains(key)
        }
    }

    /**
     * The result follows candidate order, not the order in which contacts were selected.
     */
    fun selectedFriends(): List<Friend> {
        if (selectedFriendIds.isEmpty()) return emptyList()
        return mergedCandidates().filter { selectedFriendIds.contains(it.userId) }
    }

    /**
     * 建群候选是好友与小龙虾实体的联合视图，按 userId 去重。
     */
    private fun mergedCandidates(): List<Friend> {
        // Friends come first, and distinctBy keeps the first occurrence, so a friend entry wins
        // over a lobster with the same userId.
        return (friends + lobsters).distinctBy { it.userId }
    }

    /**
     * 建群候选：
     * 1) 好友列表中的非龙虾条目原样保留；
     * 2) lobsters 补成候选（跳过失败/停用/已删除及群龙虾），优先沿用已有龙虾好友条目的字段；
     * 3) 龙虾候选按名称排序后排在好友之前。
     */
    private fun resolveContactsCandidates(
        friendList: List<Friend>,
        lobsterProfiles: List<ClawProfile>
    ): List<Friend> {
        val pureFriendBase = friendList.filter { !isLobsterFriendEntry(it) }
        val lobsterFriendBase = friendList.filter { isLobsterFriendEntry(it) }
        // associateBy keeps the last entry for each normalized id when the friend list repeats
        // one.
        val lobsterFriendMap = lobsterFriendBase.associateBy { normalizeEntityId(it.userId) }
        // Pure friend ids are seeded first, so a profile whose normalized id equals a friend's is
        // skipped. Among the profiles, the first one with a given id wins.
        val occupiedUserIds = pureFriendBase
            .map { normalizeEntityId(it.userId) }
            .toMutableSet()

        val appendedLobsters = lobsterProfiles.mapNotNull { profile ->
            val rawUserId = profile.id.trim()
            if (rawUserId.isBlank()) return@mapNotNull null
            val normalizedStatus = normalizeLobsterStatus(profile.status)
            // normalizeLobsterStatus yields only five values, so only "completed" and "creating"
            // profiles get past this check.
            if (normalizedStatus == "failed" || normalizedStatus == "inactive" || normalizedStatus == "deleted") {
                return@mapNotNull null
            }
            val entityId = normalizeEntityId(rawUserId)
            // The id is claimed before the team check, so a team profile still blocks later
            // profiles with the same id.
            if (!occupiedUserIds.add(entityId)) return@mapNotNull null

            val existingLobster = lobsterFriendMap[entityId]
            val lobsterType = profile.lobsterType.trim().lowercase()
            if (isTeamLobsterProfile(lobsterType, existingLobster?.userType, rawUserId)) return@mapNotNull null
            // Prefixes are stripped in sequence and case-sensitively, so "lobster_claw_x" becomes
            // "x". A bare "bot_" strips to blank and falls back to the raw id.
            val resolvedUserCode = existingLobster?.userCode?.trim().orEmpty()
                .ifBlank {
                    rawUserId
                        .removePrefix("lobster_")
                        .removePrefix("claw_")
                        .removePrefix("bot_")
                        .ifBlank { rawUserId }
                }
            // Nickname priority is the profile name, then the existing entry's nickname, then the
            // resolved userCode.
            val resolvedNickname = profile.name.trim()
                .ifBlank { existingLobster?.nickname?.trim().orEmpty().ifBlank { resolvedUserCode } }
            // An unprefixed type such as "assistant" becomes "lobster_assistant", so
            // isLobsterFriendEntry still puts it in the lobsters list during onSuccess.
            val resolvedUserType = if (lobsterType.isBlank()) {
                existingLobster?.userType?.trim().orEmpty().ifBlank { "lobster" }
            } else if (lobsterType.startsWith("lobster") || lobsterType.startsWith("claw") || lobsterType.startsWith("bot")) {
                lobsterType
            } else {
                "lobster_$lobsterType"
            }
            Friend(
                id = existingLobster?.id?.trim().orEmpty().ifBlank { "lobster_$entityId" },
                userId = existingLobster?.userId?.trim().orEmpty().ifBlank { rawUserId },
                userCode = resolvedUserCode,
                nickname = resolvedNickname,
                avatar = existingLobster?.avatar?.trim().orEmpty().ifBlank { profile.avatarUrl },
                userType = resolvedUserType,
                lobsterStatus = normalizedStatus,
                remark = existingLobster?.remark.orEmpty()
            )
        }.sortedBy { item ->
            item.nickname.ifBlank { item.userCode.ifBlank { item.userId } }
        }

        // Lobsters are sorted by nickname, falling back to userCode and then userId, and placed
        // before the plain friends.
        return appendedLobsters + pureFriendBase
    }

    /**
     * Matching on the type is a trimmed, case-insensitive substring test. The userId prefix test
     * is case-sensitive and does not trim.
     */
    private fun isLobsterFriendEntry(friend: Friend): Boolean {
        val normalizedType = friend.userType.trim().lowercase()
        return normalizedType.contains("lobster") ||
            normalizedType.contains("claw") ||
            normalizedType.contains("bot") ||
            friend.userId.startsWith("lobster_")
    }

    /**
     * 群龙虾（类型含 agent/team，或 userId 含 team_agent）不参与普通建群。
     */
    private fun isTeamLobsterEntry(friend: Friend): Boolean {
        // Only entries already classified as lobsters can count as team entries.
        if (!isLobsterFriendEntry(friend)) return false
        val normalizedType = friend.userType.trim().lowercase()
        val normalizedUserId = friend.userId.trim().lowercase()
        return normalizedType.contains("agent") ||
            normalizedType.contains("team") ||
            normalizedUserId.startsWith("team_agent_") ||
            normalizedUserId.contains("team_agent")
    }

    /**
     * Also checks the type of any existing friend entry, because a profile's own type can be
     * blank.
     */
    private fun isTeamLobsterProfile(
        profileType: String,
        existingUserType: String?,
        rawId: String
    ): Boolean {
        val normalizedType = profileType.trim().lowercase()
        val normalizedExistingType = existingUserType?.trim()?.lowercase().orEmpty()
        val normalizedRawId = rawId.trim().lowercase()
        return normalizedType.contains("agent") ||
            normalizedType.contains("team") ||
            normalizedExistingType.contains("agent") ||
            normalizedExistingType.contains("team") ||
            normalizedRawId.startsWith("team_agent_") ||
            normalizedRawId.contains("team_agent")
    }

    /**
     * 状态为失败的龙虾条目不参与建群。
     */
    private fun isFailedLobsterEntry(friend: Friend): Boolean {
        // Non-lobster entries are never treated as failed, whatever their lobsterStatus holds.
        if (!isLobsterFriendEntry(friend)) return false
        return LobsterStatus.normalize(friend.lobsterStatus) == "failed"
    }

    /**
     * Removes at most one leading prefix, ignoring case. For example, "Claw_42" becomes "42", and
     * both "user_7" and "lobster_7" map to "7".
     */
    private fun normalizeEntityId(rawId: String): String {
        val trimmed = rawId.trim()
        if (trimmed.isBlank()) return ""
        return when {
            trimmed.startsWith("lobster_", ignoreCase = true) -> trimmed.substring("lobster_".length)
            trimmed.startsWith("claw_", ignoreCase = true) -> trimmed.substring("claw_".length)
            trimmed.startsWith("bot_", ignoreCase = true) -> trimmed.substring("bot_".length)
            trimmed.startsWith("user_", ignoreCase = true) -> trimmed.substring("user_".length)
            else -> trimmed
        }
    }

    /**
     * A blank status counts as completed, "error" counts as failed, and any unrecognized value
     * becomes "inactive".
     */
    private fun normalizeLobsterStatus(rawStatus: String): String {
        return when (LobsterStatus.normalize(rawStatus)) {
            "completed", "" -> "completed"
            "failed", "error" -> "failed"
            "deleted" -> "deleted"
            "creating" -> "creating"
            else -> "inactive"
        }
    }

    /**
     * Uses the same builder as createGroup, so the suggested name is the one that will be
     * submitted.
     */
    fun suggestedGroupName(): String {
        return buildAutoGroupName(selectedFriends())
    }

    fun createGroup() {
        // Without a session this returns silently, with no error emitted.
        if (!AuthState.hasSession()) return
        val members = selectedFriends()
        if (members.isEmpty()) {
            emitError(L10n.text(R.string.pages_conversationlist_select_members))
            return
        }

        val finalName = buildAutoGroupName(members)
        // The limit here is 30 characters, the same length at which buildAutoGroupName truncates.
        if (finalName.length > 30) {
            emitError(L10n.text(R.string.pages_group_create_name_too_long))
            return
        }

        // Members are sent by userId, and the group is always created as GroupType.PRIVATE.
        launch(
            block = {
                api.createGroup(
                    userId = AuthState.userId(),
                    name = finalName,
                    memberIds = members.map { it.userId },
                    type = GroupType.PRIVATE
                )
            },
            onSuccess = { group ->
                createdGroupInfo = group
                createSucceeded = true
            }
        )
    }

    private fun buildAutoGroupName(members: List<Friend>): String {
        // Falls back to the raw userId when no display name has been loaded yet.
        val fallbackSelfName = selfDisplayName.trim().ifBlank { AuthState.userId().trim() }
        val memberNames = members.map { member ->
            member.remark.trim().ifBlank {
                DisplayNameResolver.resolveDisplayName(member.nickname, member.userCode, member.userId)
            }.trim()
        }
        // The user comes first, and blank and duplicate names are removed. A member whose name
        // equals the user's display name therefore appears only once.
        val pickedNames = (listOf(fallbackSelfName) + memberNames)
            .filter { it.isNotBlank() }
            .distinct()
        // This is reached only when the user's name and every member name are blank.
        if (pickedNames.isEmpty()) return L10n.text(R.string.pages_group_create_auto_name_fallback)
        // With names A through F, the first five are joined by the localized separator and given
        // the fixed suffix. The result is then cut to 30 characters, which can shorten the suffix
        // itself.
        return pickedNames.take(5)
            .joinToString(separator = L10n.text(R.string.common_list_separator))
            .plus("的群聊")
            .take(30)
    }
}
