package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.teams.model.TeamMember
import java.util.UUID
import kotlinx.coroutines.delay

object MockApiService : ApiService {

    private val users = mutableMapOf<String, User>()
    private val messages = mutableMapOf<String, MutableList<Message>>() // conversationId -> messages
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>() // userId -> friends
    private val groupsById = mutableMapOf<String, GroupInfo>()
    private val pinnedConversations = mutableSetOf<String>()
    private val mutedConversations = mutableSetOf<String>()
    private val deletedConversations = mutableSetOf<String>()

    fun addHotAgentAsFriend(userId: String, agentName: String, avatar: String) {
        val friends = friendsByUser.getOrPut(userId) { mutableListOf() }
        val friendUserId = "lobster_hot_${agentName.lowercase()}"
        // Returning early keeps this idempotent per lowercased agent name.
        if (friends.any { it.userId == friendUserId }) return
        val id = UUID.randomUUID().toString()
        // The first 8 hex digits of a dashless UUID, e.g. "friend_3f2a9c1b".
        val fid = "friend_${id.replace("-", "").take(8)}"
        // Inserting at index 0 puts hot agents ahead of earlier friends.
        friends.add(
            0,
            Friend(
                id = fid,
                userId = friendUserId,
                uniqueId = friendUserId.removePrefix("lobster_"),
                nickname = agentName,
                avatar = avatar,
                type = "lobster",
                status = "completed",
                isHotAgent = true,
            )
        )
    }

    fun createOrReuseTeamGroup(ownerUserId: String, groupName: String, teamMembers: List<TeamMember>): GroupInfo {
        // Every blank name maps to the same default, so all unnamed groups of one owner share one
        // group.
        val normalizedName = groupName.trim().ifBlank { "我的团队群聊" }
        // Groups are reused by owner plus trimmed name, so calling again merges in new members and
        // recomputes memberCount instead of creating a duplicate.
        val existing = groupsById.values.firstOrNull { it.ownerId == ownerUserId && it.name == normalizedName }
        if (existing != null) {
            val merged = mergeGroupMembers(existing.members, ownerUserId, teamMembers, existing.id)
            val updated = existing.copy(memberCount = merged.size, members = merged, updatedAt = nowIso())
            groupsById[existing.id] = updated
            return updated
        }

        val id = UUID.randomUUID().toString()
        val groupId = "group_team_${id.replace("-", "").take(8)}"
        val ownerName = users[ownerUserId]?.nickname?.ifBlank { "我" } ?: "我"
        val ownerAvatar = users[ownerUserId]?.avatar?.ifBlank { "我" } ?: "我"
        val members = mergeGroupMembers(emptyList(), ownerUserId, teamMembers, groupId, ownerName, ownerAvatar)
        val group = GroupInfo(
            id = groupId,
            name = normalizedName,
            avatar = normalizedName.take(1).ifBlank { "团" },
            ownerId = ownerUserId,
            memberCount = members.size,
            type = GroupType.PUBLIC,
            imConversationId = "im_$groupId",
            updatedAt = nowIso(),
            members = members,
        )
        groupsById[groupId] = group
        return group
    }

    fun seedTeamWorkflowMessages(groupId: String, messagesToSeed: List<MockSeedMessage>) {
        // Returning early avoids creating an empty message list for the group.
        if (messagesToSeed.isEmpty()) return
        val merged = messages.getOrPut(groupId) { mutableListOf() }
        // Skip seeds whose sender, content and type already exist in the conversation
        val signatures = merged.map { msg -> "${msg.senderUserId}|${msg.content}|${msg.type.name}" }.toMutableSet()
        messagesToSeed.forEach { seed ->
            val sig = "${seed.senderUserId}|${seed.content}|${seed.type.name}"
            if (sig in signatures) return@forEach
            merged.add(
                Message(
                    id = UUID.randomUUID().toString(),
                    conversationId = groupId,
                    content = seed.content,
                    senderType = MessageSenderType.CLAW,
                    timestamp = seed.timestamp,
                    status = MessageStatus.SENT,
                    type = seed.type,
                    senderUserId = seed.senderUserId,
                )
            )
            signatures.add(sig)
        }
    }

    override suspend fun pinConversation(userId: String, conversationId: String, pinned: Boolean) {
        delay(80)
        if (pinned) pinnedConversations.add(conversationId) else pinnedConversations.remove(conversationId)
    }

    override suspend fun muteConversation(userId: String, conversationId: String, muted: Boolean) {
        delay(80)
        if (muted) mutedConversations.add(conversationId) else mutedConversations.remove(conversationId)
    }

    override suspend fun deleteConversation(userId: String, conversationId: String) {
        delay(100)
        val normalizedId = conversationId.trim()
        // The linked set drops the second entry when normalizing changes nothing, and blank ids
        // are filtered out, so a blank id deletes nothing.
        val candidates = linkedSetOf(
            normalizedId,
            normalizeConversationIdForDelete(normalizedId),
        ).filter { it.isNotBlank() }
        // Every candidate id is marked deleted and cleared of pin, mute and messages.
        candidates.forEach { cid ->
            deletedConversations.add(cid)
            pinnedConversations.remove(cid)
            mutedConversations.remove(cid)
            messages.remove(cid)
        }
    }

    override suspend fun searchConversations(userId: String, keyword: String): List<Conversation> {
        delay(200)
        val key = keyword.trim().lowercase()
        // A blank keyword matches nothing rather than everything.
        if (key.isBlank()) return emptyList()
        return getConversations(userId).filter { conversation ->
            conversation.clawName.lowercase().contains(key) || conversation.lastMessage.lowercase().contains(key)
        }
    }

    override suspend fun retractMessage(userId: String, messageId: String, conversationId: String) {
        delay(100)
        // An unknown conversation or message id is a no-op.
        val list = messages[conversationId] ?: return
        val idx = list.indexOfFirst { it.id == messageId }
        if (idx >= 0) {
            // The message stays at its index with empty content, so ordering and ids are kept.
            list[idx] = list[idx].copy(isRetracted = true, content = "")
        }
    }
}
