package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.GroupInviteJoinResult
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import java.util.UUID
import kotlinx.coroutines.delay

object MockApiService : ApiService {
    private val users = mutableMapOf<String, User>()
    internal val messages = mutableMapOf<String, MutableList<Message>>()
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    internal val groupsById = mutableMapOf<String, GroupInfo>()

    override suspend fun getGroupInviteInfo(groupId: String, inviteId: String): GroupInviteInfo {
        delay(100)
        val group = groupsById[groupId] ?: throw IllegalStateException("该群不存在")
        // A blank or unknown inviteId still returns the group info, with empty inviter nickname
        // and avatar; only a missing group throws.
        val inviter = inviteId.trim().takeIf { it.isNotBlank() }?.let { users[it] }
        return GroupInviteInfo(
            groupName = group.name,
            groupAvatar = group.avatarUrl.ifBlank { group.avatar },
            inviterNickname = inviter?.nickname.orEmpty(),
            inviterAvatar = inviter?.avatar.orEmpty()
        )
    }

    override suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult {
        delay(140)
        val currentUserId = AuthState.userId().trim()
        require(currentUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint).toString() }
        val group = groupsById[groupId] ?: throw IllegalStateException("该群不存在")
        require(inviterId.isNotBlank()) { "邀请人ID不能为空" }
        require(inviterId != currentUserId) { "邀请人不能是当前用户" }
        val inviterIsMember = group.members.any { it.userId == inviterId }
        require(inviterIsMember) { "邀请人不是该群成员" }
        val alreadyExists = group.members.any { it.userId == currentUserId }
        // check raises IllegalStateException for an existing member, while the inviter checks
        // above raise IllegalArgumentException through require.
        check(!alreadyExists) { "用户已经在群中" }
        val currentUser = users[currentUserId] ?: throw IllegalStateException(L10n.text(R.string.error_user_not_found).toString())

        val updatedMembers = group.members + GroupMember(
            id = "gm_${UUID.randomUUID().toString().take(8)}",
            groupId = groupId,
            userId = currentUserId,
            userCode = currentUserId,
            nickname = currentUser.nickname,
            avatar = currentUser.avatar,
            role = "member",
            joinTime = nowIso()
        )

        // memberCount is recomputed from the list so the two never disagree after a join.
        groupsById[groupId] = group.copy(
            memberCount = updatedMembers.size,
            members = updatedMembers,
            updateTime = nowIso()
        )

        return GroupInviteJoinResult(message = "入群成功")
    }

    override suspend fun addGroupMembers(userId: String, groupId: String, memberIds: List<String>) {
        delay(140)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        val friends = friendsByUser[userId].orEmpty()
        val updatedMembers = group.members.toMutableList()

        // Only friends of the requesting user who are not yet members get added
        for (memberUserId in memberIds.distinct()) {
            // Existing members are skipped and IDs are de-duplicated, so each user is added at
            // most once. An empty list still rewrites updateTime.
            if (updatedMembers.any { it.userId == memberUserId }) continue
            val candidate = friends.firstOrNull { it.userId == memberUserId } ?: continue
            updatedMembers.add(
                GroupMember(
                    id = "gm_${UUID.randomUUID().toString().take(8)}",
                    groupId = groupId,
                    userId = candidate.userId,
                    userCode = candidate.userCode.ifBlank { candidate.userId },
                    nickname = candidate.nickname,
                    avatar = candidate.avatar,
                    role = "member",
                    joinTime = nowIso()
                )
            )
        }

        groupsById[groupId] = group.copy(
            memberCount = updatedMembers.size,
            members = updatedMembers,
            updateTime = nowIso()
        )
    }

    override suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String) {
        delay(140)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        // Callers other than the owner get a silent no-op here, whereas dismissGroup throws for
        // the same case.
        if (group.ownerId != operatorId) {
            return
        }

        // Every entry with this userId is removed. A user who is not a member leaves the list
        // unchanged, but updateTime is still rewritten.
        val updatedMembers = group.members.filterNot { it.userId == userId }
        groupsById[groupId] = group.copy(
            memberCount = updatedMembers.size,
            members = updatedMembers,
            updateTime = nowIso()
        )
    }

    override suspend fun updateGroupName(userId: String, groupId: String, name: String) {
        delay(120)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        // A blank name keeps both the old name and avatar; otherwise the avatar becomes the first
        // character of the trimmed name, e.g. "  Team " gives name "Team" and avatar "T".
        groupsById[groupId] = group.copy(
            name = name.trim().ifBlank { group.name },
            avatar = name.trim().take(1).ifBlank { group.avatar },
            updateTime = nowIso()
        )
    }

    override suspend fun dismissGroup(operatorId: String, groupId: String) {
        delay(120)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        check(group.ownerId == operatorId) { "仅群主可解散群聊" }
        // Messages are keyed by group ID, so the group's history goes with it.
        groupsById.remove(groupId)
        messages.remove(groupId)
    }

}
