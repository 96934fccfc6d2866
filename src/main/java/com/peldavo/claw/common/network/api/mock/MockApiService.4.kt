package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.delay

// 用户资料、好友、群聊、虾、会话等 Mock 数据与模拟逻辑
object MockApiService : ApiService {
    private val users = mutableMapOf<String, User>()
    internal val claws = mutableMapOf<String, MutableList<ClawProfile>>()
    internal val messages = mutableMapOf<String, MutableList<Message>>()
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    internal val groupsById = mutableMapOf<String, GroupInfo>()
    internal val deletedConversations = mutableSetOf<String>()

    override suspend fun getConversations(userId: String): List<Conversation> {
        delay(200)
        ensureSeedData(userId)
        val seededClaws = (claws[userId] ?: emptyList())
            .map { applyMockLobsterStatus(it) }
            .sortedByDescending { it.createdAt }
        // The stored list is replaced with the status-applied, newest-first copy, so whatever
        // applyMockLobsterStatus returns persists into later calls.
        claws[userId] = seededClaws.toMutableList()
        val lobsterConversations = seededClaws.map { claw ->
            val lastMessage = messages[claw.id]?.lastOrNull()
            val status = LobsterStatus.normalize(claw.status)
            Conversation(
                id = claw.id,
                title = if (AuthState.clawId().trim().equals(claw.id.trim(), ignoreCase = true)) {
                    MainAgentSupport.displayAgentTitle(claw.name, fallback = claw.name)
                } else {
                    claw.name
                },
                avatar = claw.avatarUrl,
                lastMessage = when (status) {
                    "creating" -> L10n.text(R.string.pages_conversationlist_lobster_creating)
                    "inactive" -> L10n.text(R.string.pages_conversationlist_lobster_inactive)
                    "failed" -> L10n.text(R.string.pages_conversationlist_lobster_failed)
                    "deleted" -> L10n.text(R.string.pages_conversationlist_lobster_deleted)
                    else -> lastMessage?.summaryText ?: L10n.text(R.string.pages_conversationlist_lobster_default_message)
                },
                timestamp = lastMessage?.timestamp ?: claw.createdAt,
                unreadCount = if (status == "completed") {
                    // Unread counts are shown only for completed lobsters. Every other status
                    // reports 0.
                    resolveMockUnreadCount(
                        userId = userId,
                        conversationId = claw.id,
                        conversationType = ConversationType.LOBSTER
                    )
                } else {
                    0
                },
                type = ConversationType.LOBSTER,
                conversationCategory = claw.pipelineId,
                status = status
            )
        }.filterNot { it.id in deletedConversations }

        val merged = lobsterConversations.toMutableList()
        // Top up with demo lobsters so the list always shows at least two entries
        if (merged.size < 2) {
            val demoPool = demoLobsterConversations()
            val existingIds = merged.map { it.id }.toSet()
            // Example: one surviving lobster gives addCount = 1, so at most one demo entry is
            // added.
            val addCount = 2 - merged.size
            val extras = demoPool.filter { it.id !in existingIds }.take(addCount)
            merged += extras
            // Demo entries may themselves be in deletedConversations, so this runs after adding
            // them. The list can still end up with fewer than two entries.
            merged.removeAll { it.id in deletedConversations }
        }

        val groupConversations = groupsById.values
            .asSequence()
            .filter { group -> group.members.any { it.userId == userId } }
            .map { group ->
                Conversation(
                    id = group.id,
                    title = group.name,
                    avatar = group.avatar,
                    lastMessage = "群聊",
                    timestamp = runCatching { Instant.parse(group.createdAt).toEpochMilli() }.getOrDefault(0L),
                    unreadCount = resolveMockUnreadCount(
                        userId = userId,
                        conversationId = group.id,
                        conversationType = ConversationType.GROUP
                    ),
                    type = ConversationType.GROUP,
                    status = null
                )
            }
            .filterNot { it.id in deletedConversations }
            .toList()

        // Lobster and group conversations are interleaved purely by timestamp, newest first.
        return (merged + groupConversations).sortedByDescending { it.timestamp }
    }

    override suspend fun getGroups(userId: String): List<GroupInfo> {
        delay(180)
        ensureSeedData(userId)
        // Only groups that list userId among their members are returned.
        return groupsById.values
            .filter { group -> group.members.any { it.userId == userId } }
            .sortedByDescending { it.createdAt }
    }

    override suspend fun createGroup(
        userId: String,
        name: String,
        memberIds: List<String>,
        type: GroupType
    ): GroupInfo {
        delay(260)
        ensureSeedData(userId)
        // Throws IllegalStateException if seeding produced no user for this id.
        val owner = users[userId] ?: error(L10n.text(R.string.error_user_not_found))
        val friends = friendsByUser[userId] ?: emptyList()
        // Takes the UUID without dashes and keeps its first 10 hex characters, e.g.
        // "group_3f2a9c1b7d".
        val groupId = "group_${UUID.randomUUID().toString().replace("-", "").take(10)}"
        val members = mutableListOf(
            GroupMember(
                id = "gm_${UUID.randomUUID().toString().take(8)}",
                userId = owner.id,
                userCode = owner.id,
                groupId = groupId,
                nickname = owner.nickname,
                avatar = owner.avatar,
                role = "owner",
                joinedAt = nowIso()
            )
        )

        // Only friends of the creator can be added as members
        memberIds.distinct().forEach { memberId ->
            val friend = friends.firstOrNull { it.userId == memberId } ?: return@forEach
            // memberIds are deduplicated first. Ids that are not friends of the creator are
            // skipped silently, so the group may hold only the owner.
            members += GroupMember(
                id = "gm_${UUID.randomUUID().toString().take(8)}",
                userId = friend.userId,
                userCode = friend.userCode.ifBlank { friend.userId },
                groupId = groupId,
                nickname = friend.nickname,
                avatar = friend.avatar,
                role = "member",
                joinedAt = nowIso()
            )
        }

        // memberCount includes the owner, so it is always at least 1. A blank name gives the
        // default title, and the avatar is the first character of the trimmed name.
        val group = GroupInfo(
            id = groupId,
            name = name.trim().ifBlank { "新群聊" },
            avatar = name.trim().take(1).ifBlank { "群" },
            ownerId = owner.id,
            memberCount = members.size,
            type = type,
            imConversationId = "im_$groupId",
            announcement = "",
            createdAt = nowIso(),
            members = members
        )
        groupsById[groupId] = group
        return group
    }

    override suspend fun getGroupInfo(userId: String, groupId: String): GroupInfo {
        delay(100)
        ensureSeedData(userId)
        // Unknown ids throw IllegalStateException, while getGroupMembers returns an empty list for
        // the same case.
        return groupsById[groupId] ?: error("群不存在")
    }

    override suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> {
        delay(100)
        ensureSeedData(userId)
        return groupsById[groupId]?.members ?: emptyList()
    }

}
