/*
 * Drives a group member's profile screen. load shows a placeholder member built from the prefill
 * values. One background block then fetches the group's members, the viewer's friends and their
 * conversations. From these it works out the displayed name, code and avatar, the viewer's
 * relation to the target, and whether admin can be toggled. sendFriendRequest and toggleAdmin act
 * on the groupId and targetUserId that load stored, so load must run first. The two private
 * helpers at the end decide lobster status by comparing ids with any "lobster_" prefix removed.
 */
package com.peldavo.claw.pages.groupmemberprofile.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.groupmemberprofile.api.GroupMemberProfileApi

/**
 * The api defaults to a new GroupMemberProfileApi, so a caller can pass a different instance
 * instead.
 */
class GroupMemberProfileViewModel(
    private val api: GroupMemberProfileApi = GroupMemberProfileApi(),
) : BaseViewModel() {
    /**
     * Null only after load finds no session; otherwise it holds the placeholder and then the
     * resolved copy.
     */
    var member by mutableStateOf<GroupMember?>(null)
        private set

    /**
     * Starts as CAN_ADD, the only relation from which sendFriendRequest proceeds.
     */
    var relation by mutableStateOf(GroupMemberRelation.CAN_ADD)
        private set

    /**
     * True only when the viewer's role is owner, the target is neither the viewer nor an owner,
     * and the target does not look like a lobster.
     */
    var canToggleAdmin by mutableStateOf(false)
        private set

    var targetIsAdmin by mutableStateOf(false)
        private set

    /**
     * Set to true only after the load succeeds, so the UI can avoid showing the default CAN_ADD
     * before the real relation is known.
     */
    var relationResolved by mutableStateOf(false)
        private set

    private var groupId: String = ""
    private var targetUserId: String = ""
    /**
     * Survives reloads of the same target and is cleared only when load is given a different
     * targetUserId.
     */
    private var requestSent = false

    fun load(
        groupId: String,
        targetUserId: String,
        prefillName: String = "",
        prefillAvatar: String = "",
        prefillUserCode: String = "",
    ) {
        // Without a session no fetch runs, and relation, canToggleAdmin and the stored ids keep
        // whatever they held before.
        if (!AuthState.hasSession()) {
            member = null
            relationResolved = false
            return
        }
        this@GroupMemberProfileViewModel.groupId = groupId
        // Loading "a", sending a request, then loading "b" resets this to false; reloading "a"
        // keeps it true.
        if (this@GroupMemberProfileViewModel.targetUserId != targetUserId) requestSent = false
        this@GroupMemberProfileViewModel.targetUserId = targetUserId
        // Reset before the fetch so values from an earlier target are not shown while loading.
        relationResolved = false
        canToggleAdmin = false
        targetIsAdmin = false
        // A prefill code that is blank after trimming falls back to the resolver's code for the
        // target id.
        val initialCode =
            prefillUserCode
                .trim()
                .ifBlank { DisplayNameResolver.resolveDisplayCode("", targetUserId, targetUserId) }
        // Placeholder shown until data arrives; the load also falls back to it when the target is
        // missing from the member list.
        member =
            GroupMember(
                id = "",
                userId = targetUserId,
                userCode = initialCode,
                groupId = groupId,
                nickname = prefillName,
                avatar = prefillAvatar,
                role = "member",
            )
        // A failure in fetching members or friends reaches launch, but a failed conversation fetch
        // becomes an empty list, which only means no lobster ownership is found.
        launch(
            showLoading = true,
            block = {
                val ownerId = AuthState.userId()
                Triple(
                    api.getGroupMembers(ownerId, groupId),
                    api.getFriends(ownerId),
                    runCatching { api.getConversations(ownerId) }.getOrDefault(emptyList()),
                )
            },
            onSuccess = { (members, friends, conversations) ->
                val ownerId = AuthState.userId()
                val matchedMember = members.firstOrNull { it.userId == targetUserId } ?: member
                val matchedFriend = friends.firstOrNull { it.userId == targetUserId }
                val resolvedCode =
                    matchedFriend?.userCode?.takeIf { it.isNotBlank() }
                        ?: matchedMember?.userCode?.takeIf { it.isNotBlank() }
                        ?: DisplayNameResolver.resolveDisplayCode("", targetUserId, targetUserId)
                val displayedName =
                    matchedFriend
                        ?.remark
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: DisplayNameResolver.resolveDisplayName(
                            matchedFriend?.nickname?.takeIf { it.isNotBlank() } ?: matchedMember?.nickname.orEmpty(),
                            resolvedCode,
                            matchedMember?.userId?.takeIf { it.isNotBlank() } ?: targetUserId,
                            targetUserId,
                        )
                val resolvedAvatar =
                    matchedFriend?.avatar?.takeIf { it.isNotBlank() }
                        ?: matchedMember?.avatar.orEmpty()
                member =
                    matchedMember?.copy(
                        userCode = resolvedCode,
                        nickname = displayedName,
                        avatar = resolvedAvatar,
                    )

                val likelyLobsterIds =
                    conversations
                        .asSequence()
                        .filter { it.conversationType == ConversationType.LOBSTER }
                        .map { it.id.trim() }
                        .filter { it.isNotBlank() }
                        .toSet()
                val normalizedTargetId = normalizeLobsterId(targetUserId)
                val hasOwnedLobster = likelyLobsterIds.any { normalizeLobsterId(it) == normalizedTargetId }
                val targetLooksLikeLobster =
                    isLikelyLobster(
                        userType = member?.userType.orEmpty(),
                        userId = targetUserId,
                        ownLobsterIds = likelyLobsterIds,
                    )
                val hasFriendship = matchedFriend != null
                relation =
                    when {
                        // Order matters: self wins first, and lobster checks come before
                        // friendship, so a befriended lobster still shows as a lobster. For target
                        // "lobster_42" and an own lobster conversation with id "42", both
                        // normalize to "42", giving OWN_LOBSTER.
                        targetUserId == ownerId -> GroupMemberRelation.SELF
                        targetLooksLikeLobster && hasOwnedLobster -> GroupMemberRelation.OWN_LOBSTER
                        targetLooksLikeLobster -> GroupMemberRelation.OTHER_LOBSTER
                        hasFriendship -> GroupMemberRelation.FRIEND
                        // requestSent is cleared only when load switches target, so after a reload of
                        // the same target the relation stays REQUEST_SENT until they show up among friends.
                        requestSent -> GroupMemberRelation.REQUEST_SENT
                        else -> GroupMemberRelation.CAN_ADD
                    }
                val ownerMember = members.firstOrNull { it.userId == ownerId }
                val ownerRole = ownerMember?.role.orEmpty()
                val targetRole = member?.role.orEmpty()
                canToggleAdmin =
                    ownerRole.equals("owner", ignoreCase = true) &&
                        !targetUserId.equals(ownerId, ignoreCase = true) &&
                        !targetRole.equals("owner", ignoreCase = true) &&
                        !targetLooksLikeLobster
                targetIsAdmin = targetRole.equals("admin", ignoreCase = true)
                relationResolved = true
            },
        )
    }

    /**
     * The guards reject a missing session, any relation other than CAN_ADD, and a target id that
     * is blank after trimming.
     */
    fun sendFriendRequest() {
        if (!AuthState.hasSession()) return
        if (relation != GroupMemberRelation.CAN_ADD) return
        val targetId = targetUserId.trim()
        if (targetId.isBlank()) return
        // On success, requestSent keeps later reloads of this target at REQUEST_SENT, and the
        // success text is reported through emitError.
        launch(
            showLoading = false,
            block = { api.sendFriendRequest(AuthState.userId(), targetId) },
            onSuccess = {
                requestSent = true
                relation = GroupMemberRelation.REQUEST_SENT
                emitError(L10n.text(R.string.pages_friendadd_send_success))
            },
        )
    }

    /**
     * Depends on canToggleAdmin from the last successful load; with no session or a blank group or
     * target id it does nothing.
     */
    fun toggleAdmin() {
        if (!AuthState.hasSession()) return
        if (!canToggleAdmin) return
        val currentGroupId = groupId.trim()
        val currentTargetUserId = targetUserId.trim()
        if (currentGroupId.isBlank() || currentTargetUserId.isBlank()) return

        // Captured before launching so onSuccess stores the value that was requested.
        val nextIsAdmin = !targetIsAdmin

        // On success the role is patched locally to "admin" or "member" instead of reloading the
        // member list.
        launch(
            showLoading = false,
            block = { api.setGroupAdmin(AuthState.userId(), currentGroupId, currentTargetUserId, nextIsAdmin) },
            onSuccess = {
                targetIsAdmin = nextIsAdmin
                member =
                    member?.copy(
                        role = if (nextIsAdmin) "admin" else "member",
                    )
            },
        )
    }
}

/**
 * Returns true if the lowercased type contains "lobster", "claw" or "bot" as a substring, if the
 * raw id starts with "lobster_", or if the normalized id matches a normalized own lobster id.
 */
private fun isLikelyLobster(userType: String, userId: String, ownLobsterIds: Set<String>): Boolean {
    val normalizedType = userType.trim().lowercase()
    if (
        normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot")
    ) {
        return true
    }
    // This check runs on the untrimmed id, so a leading space skips it, although the normalized
    // comparison below still trims.
    if (userId.startsWith("lobster_")) {
        return true
    }
    val normalizedUserId = normalizeLobsterId(userId)
    return ownLobsterIds.any { normalizeLobsterId(it) == normalizedUserId }
}

/**
 * Trims the id, then strips one leading "lobster_": " lobster_7 " gives "7", and "7" stays "7", so
 * both forms compare equal.
 */
private fun normalizeLobsterId(raw: String): String {
    val value = raw.trim()
    return if (value.startsWith("lobster_")) value.removePrefix("lobster_") else value
}
