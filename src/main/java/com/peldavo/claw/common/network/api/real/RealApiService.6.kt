package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.GroupInviteJoinResult
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.GroupMember

class RealApiService : ApiService {
    private companion object

    /**
     * Keyed by the prefix-stripped, trimmed group id, then by member userId to a role.
     */
    private val groupRoleOverrides: MutableMap<String, Map<String, String>> = LinkedHashMap()

    override suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> {
        val resolvedGroupId = stripGroupConversationPrefix(groupId).trim()
        val roleOverrides = groupRoleOverrides[resolvedGroupId].orEmpty()
        val backendMembers = runCatching {
            requireData(getBackend().getGroupMembers(GroupInfoRequest(userId = userId, groupId = resolvedGroupId))).orEmpty()
                .map { data ->
                    val member = data.toGroupMember()
                    val overrideRole = roleOverrides[member.userId]
                    if (!overrideRole.isNullOrBlank()) member.copy(role = overrideRole) else member
                }
        }.getOrNull()
        // A thrown backend call and an empty list both fall through to the IM lookup, because
        // runCatching turns failures into null.
        if (!backendMembers.isNullOrEmpty()) return backendMembers

        // Fall back to the IM group member list when the backend returns nothing.
        val imMembers = fetchImGroupMembersForSettings(resolvedGroupId, roleOverrides)
        if (imMembers.isNotEmpty()) return imMembers
        // Only reached when both sources are empty, so this always returns an empty list, never
        // null.
        return backendMembers.orEmpty()
    }

    override suspend fun getGroupInviteInfo(groupId: String, inviteId: String): GroupInviteInfo {
        val resolvedGroupId = resolveBusinessGroupIdForInvite(stripGroupConversationPrefix(groupId).trim())
        return requireData(
            getBackend().getGroupInviteInfo(
                GroupInviteInfoRequest(groupId = resolvedGroupId, inviteId = inviteId.trim()),
            ),
        ).toGroupInviteInfo()
    }

    override suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult {
        val resolvedGroupId = resolveBusinessGroupIdForInvite(stripGroupConversationPrefix(groupId).trim())
        val data = requireData(
            getBackend().joinGroupByInvite(
                GroupInviteJoinRequest(groupId = resolvedGroupId, inviterId = inviterId.trim()),
            ),
        )
        return GroupInviteJoinResult(message = data.message.trim())
    }

    private suspend fun resolveBusinessGroupIdForInvite(groupId: String): String {
        val trimmed = stripGroupConversationPrefix(groupId).trim()
        if (trimmed.isBlank()) return trimmed
        // Without a session or a current user id there is nothing to list groups for, so the id is
        // used unchanged.
        if (!AuthState.hasSession()) return trimmed
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) return trimmed

        // Map an IM group id to the backend group id; keep the input if no match is found.
        return runCatching {
            val groups = requireData(getBackend().listGroups(UserIdRequest(currentUserId))).orEmpty()
            // Either the backend id or the IM group id may match, ignoring case; the backend id is
            // always what is returned.
            groups.firstOrNull { group ->
                group.id.equals(trimmed, ignoreCase = true) || group.imGroupId.equals(trimmed, ignoreCase = true)
            }?.id.orEmpty()
        }.getOrNull().orEmpty().ifBlank { trimmed }
    }

    private suspend fun fetchImGroupMembersForSettings(
        groupId: String,
        roleOverrides: Map<String, String>,
    ): List<GroupMember> {
        val resolvedGroupId = groupId.trim()
        if (resolvedGroupId.isBlank()) return emptyList()

        // The IM session must be ready before the profile and member calls below.
        ensureImSessionReady()
        val ownerUserId = IMClient.getGroupProfile(resolvedGroupId)?.ownerUserId.orEmpty()
        return IMClient.getGroupMembers(resolvedGroupId).map { member ->
            val roleFromOverride = roleOverrides[member.userId].orEmpty()
            // A non-blank override beats ownership, and owner matching uses sameLogicalUserId
            // rather than plain equality.
            val role = when {
                roleFromOverride.isNotBlank() -> roleFromOverride
                ownerUserId.isNotBlank() && DisplayNameResolver.sameLogicalUserId(member.userId, ownerUserId) -> "owner"
                else -> "member"
            }
            GroupMember(
                id = "im_${resolvedGroupId}_${member.userId}",
                userId = member.userId,
                identityId = member.userId,
                groupId = resolvedGroupId,
                displayName = member.nickName.ifBlank { member.userId },
                avatar = member.faceUrl,
                role = role,
            )
        }
    }

    override suspend fun addGroupMembers(userId: String, groupId: String, memberIds: List<String>) {
        ensureSuccess(
            getBackend().addGroupMembers(
                AddMembersRequest(
                    userId = userId,
                    groupId = groupId,
                    memberIds = memberIds,
                ),
            ),
        )
    }

}
