package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.profile.model.UserProfile
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import java.util.UUID

/**
 * 内存中的模拟 [ApiService] 实现，返回模拟数据。
 */
object MockApiService : ApiService {

    private val users = mutableMapOf<String, User>()
    private val messages = mutableMapOf<String, MutableList<Message>>()
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    private val groupsById = mutableMapOf<String, GroupInfo>()
    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()
    private val faceToFaceRoomByUser = mutableMapOf<String, String>()
    private val faceToFaceMembersByCode = mutableMapOf<String, MutableSet<String>>()


    override suspend fun closeFaceToFaceRoom(userId: String, code: String) {
        delay(120)
        ensureSeedData(userId)
        // Keeps only digits and then the first four, so "12-34x5" becomes "1234". Fewer than four
        // digits fails the check below.
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        require(normalizedCode.length == 4) {
            L10n.text(R.string.pages_friendadd_face_code_invalid)
        }
        // The caller's room mapping is dropped even when no members are stored under the code.
        faceToFaceRoomByUser.remove(userId)
        val members = faceToFaceMembersByCode[normalizedCode] ?: return
        members.remove(userId)
        // An emptied room is removed, so the code no longer maps to a member set.
        if (members.isEmpty()) {
            faceToFaceMembersByCode.remove(normalizedCode)
        }
    }

    private fun resolveFaceToFaceRoomMembers(
        userId: String,
        code: String
    ): List<FaceToFaceRoomMember> {
        // Copies the ids into a set, so later changes to the stored room do not alter this result.
        val memberIds = faceToFaceMembersByCode[code].orEmpty().toSet()
        val friends = friendsByUser[userId].orEmpty()
        val byId = friends.associateBy { it.userId }
        return memberIds.map { memberId ->
            val friend = byId[memberId]
            FaceToFaceRoomMember(
                userId = memberId,
                displayName = (friend?.remark?.ifBlank { friend.nickname }).orEmpty().ifBlank {
                    if (memberId == userId) L10n.text(R.string.pages_friendadd_face_self_name) else memberId
                },
                avatar = friend?.avatar.orEmpty()
            )
        }
    }

    override suspend fun createFaceToFaceGroup(
        userId: String,
        code: String,
        groupName: String
    ): GroupInfo {
        delay(180)
        ensureSeedData(userId)
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        require(normalizedCode.length == 4) {
            L10n.text(R.string.pages_friendadd_face_code_invalid)
        }
        val members = openFaceToFaceRoom(userId, normalizedCode)
        // The caller is excluded and duplicates are removed; at least one other member must
        // remain.
        val memberIds = members
            .map { it.userId }
            .filter { it != userId }
            .distinct()
        require(memberIds.isNotEmpty()) {
            L10n.text(R.string.pages_friendadd_face_need_members)
        }
        // A blank or whitespace-only name falls back to a localized name built from the code.
        val finalName = groupName.trim().ifBlank {
            L10n.text(R.string.pages_friendadd_face_group_name, normalizedCode)
        }
        return createGroup(
            userId = userId,
            name = finalName,
            memberIds = memberIds,
            type = GroupType.PRIVATE
        )
    }

    /**
     * Text fields override only when non-blank. The change counter overrides whenever it is
     * non-null, so zero replaces the base value.
     */
    private fun applyProfilePatch(userId: String, base: UserProfile): UserProfile {
        val patch = localProfilePatchByUserId[userId] ?: return base
        return base.copy(
            userCode = patch.displayUserCode?.takeIf { it.isNotBlank() } ?: base.userCode,
            phone = patch.phone?.takeIf { it.isNotBlank() } ?: base.phone,
            email = patch.email?.takeIf { it.isNotBlank() } ?: base.email,
            userIdChangesRemaining = patch.userIdChangesRemaining ?: base.userIdChangesRemaining
        )
    }

    private val guideTaskJobsByUser = mutableMapOf<String, MutableList<Job>>()

    private fun clearGuideTaskJobs(userId: String) {
        // Cancels every stored job for the user and forgets the list in one step.
        guideTaskJobsByUser.remove(userId)?.forEach { it.cancel() }
    }

    private fun randomGuideTaskOutcomes(sceneIds: List<String>): Map<String, Boolean> {
        if (sceneIds.isEmpty()) return emptyMap()
        // Each scene succeeds independently with probability 0.7, since nextFloat is in [0, 1).
        return sceneIds.associateWith { Random.nextFloat() < 0.7f }
    }

    // Creates or refreshes the group chat of a guide scene and posts a "working on it" message.
    private fun createGuideSceneGroup(userId: String, scene: GuideQueryItem) {
        val user = users[userId] ?: return
        // Only the first friend, if any, joins the scene group.
        val friend = friendsByUser[userId].orEmpty().firstOrNull()
        // The id depends only on the user id's last four characters and the scene id, so repeating
        // a scene refreshes the same group.
        val groupId = "group_guide_${userId.takeLast(4)}_${scene.id}"
        val title = scene.title.trim()
            .ifBlank { scene.query.trim() }
            .ifBlank { "任务群聊" }
        val avatarText = title.take(1).ifBlank { "群" }
        val now = nowIso()
        val members = buildList {
            add(
                GroupMember(
                    "gm_owner_${groupId.takeLast(8)}",
                    user.id,
                    user.id,
                    groupId,
                    user.nickname,
                    user.avatar,
                    "owner",
                    joinedAt = now
                )
            )
            if (friend != null) {
                add(
                    GroupMember(
                        "gm_member_${friend.userId.takeLast(8)}",
                        friend.userId,
                        friend.userCode.ifBlank { friend.userId },
                        groupId,
                        friend.nickname,
                        friend.avatar,
                        "member",
                        joinedAt = now
                    )
                )
            }
        }
        val currentTimeMillis = System.currentTimeMillis()
        val existing = groupsById[groupId]
        val group = if (existing == null) {
            GroupInfo(
                groupId,
                title,
                avatarText,
                user.id,
                members.size,
                GroupType.PRIVATE,
                "🦞 小龙：正在为你处理任务...",
                currentTimeMillis,
                "im_$groupId",
                "",
                now,
                members,
                avatarText
            )
        } else {
            // An existing group keeps its owner, creation fields and IM id. Only display and
            // activity fields are replaced.
            existing.copy(
                name = title,
                avatar = avatarText,
                memberCount = members.size,
                lastMessage = "🦞 小龙：正在为你处理任务...",
                lastMessageTime = currentTimeMillis,
                updatedAt = now,
                members = members,
                avatarText = avatarText
            )
        }
        groupsById[groupId] = group
        // A new status message is appended on every call, so repeats accumulate messages.
        messages.getOrPut(groupId) { mutableListOf() }.add(
            Message(
                UUID.randomUUID().toString(),
                groupId,
                "🦞 小龙：正在为你处理任务...",
                MessageSenderType.CLAW,
                currentTimeMillis,
                MessageStatus.SENT
            )
        )
    }

}
