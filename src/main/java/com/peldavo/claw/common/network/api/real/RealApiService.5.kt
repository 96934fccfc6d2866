package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus

class RealApiService : ApiService {
    private companion object

    /**
     * These maps and sets live only in memory on this instance. They filter and decorate backend
     * results but are never sent to the backend.
     */
    private val localGroupMessages = mutableMapOf<String, MutableList<Message>>()
    private val pinnedConversations = mutableSetOf<String>()
    private val mutedConversations = mutableSetOf<String>()
    private val deletedConversations = mutableSetOf<String>()
    private val groupAnnouncementOverrides = mutableMapOf<String, String>()

    override suspend fun getConversations(userId: String): List<Conversation> {
        ensureImSessionReady()
        // A null data payload becomes an empty list, so the result is empty instead of an error.
        val items = requireData(backend.listLobsters(UserIdRequest(userId = userId))).orEmpty()
        return items.sortedByDescending { lobster ->
            if (LobsterStatus.normalize(lobster.lobsterStatus) == "completed") {
                // The +1 puts a completed lobster ahead of any other lobster with the same
                // updatedAt, because the sort is descending.
                parseEpochMillis(lobster.updatedAt) + 1
            } else {
                parseEpochMillis(lobster.updatedAt)
            }
        }.map { lobster ->
            val lobsterStatus = LobsterStatus.normalize(lobster.lobsterStatus)
            // Only completed lobsters have an IM history to preview
            val latestMessage = if (lobsterStatus == "completed") {
                // If the history fetch fails, latestMessage stays null, so the preview falls back
                // to the default text and the time to createdAt.
                runCatching {
                    IMClient.getHistoryMessages(
                        conversationId = lobster.id,
                        conversationType = ConversationType.LOBSTER,
                        count = 1,
                    ).maxByOrNull { it.timestamp }
                }.getOrNull()
            } else {
                null
            }
            Conversation(
                id = lobster.id,
                name = if (AuthState.clawId().trim().equals(lobster.id.trim(), ignoreCase = true)) {
                    MainAgentSupport.displayAgentTitle(
                        configuredTitle = lobster.nickname,
                        defaultName = lobster.nickname.ifBlank { L10n.text(com.peldavo.claw.R.string.pages_conversationlist_default_claw_name) },
                    )
                } else {
                    lobster.nickname.ifBlank { L10n.text(com.peldavo.claw.R.string.pages_conversationlist_default_claw_name) }
                },
                avatarUrl = lobster.avatar,
                lastMessage = when (lobsterStatus) {
                    "failed" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_failed)
                    "inactive" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_inactive)
                    "deleted" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_deleted)
                    "creating" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_creating)
                    else -> latestMessage?.summaryText ?: L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_default_message)
                },
                lastMessageTime = latestMessage?.timestamp ?: parseEpochMillis(lobster.createdAt),
                unreadCount = 0,
                type = ConversationType.LOBSTER,
                pipelineId = lobster.pipelineId,
                status = lobsterStatus,
            )
        }.filter { it.id !in deletedConversations }
            .map { it.copy(isPinned = it.id in pinnedConversations, isMuted = it.id in mutedConversations) }
    }

    override suspend fun getGroups(userId: String): List<GroupInfo> {
        return requireData(backend.listGroups(UserIdRequest(userId = userId)))
            .orEmpty()
            .map { group ->
                val latestMessage = localGroupMessages[group.id].orEmpty().maxByOrNull { it.timestamp }
                val info = group.toGroupInfo()
                info.copy(
                    lastMessage = latestMessage?.summaryText.orEmpty(),
                    lastMessageTime = latestMessage?.timestamp,
                    description = groupAnnouncementOverrides[info.id] ?: info.description,
                )
            }
            .filter { it.id !in deletedConversations }
            .sortedByDescending { it.lastMessageTime ?: 0L }
    }

    override suspend fun createGroup(
        userId: String,
        name: String,
        memberIds: List<String>,
        type: GroupType,
    ): GroupInfo {
        val created = requireData(
            backend.createGroup(
                CreateGroupRequest(
                    creatorId = userId,
                    name = name.trim(),
                    roomType = type.value,
                    memberIds = memberIds,
                ),
            ),
        )
        return created.toGroupInfo()
    }

    override suspend fun getGroupInfo(userId: String, groupId: String): GroupInfo {
        // The prefix is stripped and the id trimmed so that both the IM lookup and the override
        // map use the bare group id.
        val normalizedGroupId = stripGroupConversationPrefix(groupId).trim()

        // Locally overridden announcement, used when the IM profile has no introduction
        val cachedAnnouncement = groupAnnouncementOverrides[normalizedGroupId].orEmpty()

        ensureImSessionReady()
        val imProfile = IMClient.getGroupProfile(normalizedGroupId)
            ?: throw IllegalStateException(L10n.text(com.peldavo.claw.R.string.error_response_empty))
        return GroupInfo(
            id = imProfile.groupId,
            name = imProfile.groupName.ifBlank { normalizedGroupId },
            avatarUrl = imProfile.groupFaceUrl,
            ownerId = imProfile.ownerUserId,
            memberCount = imProfile.memberCount,
            roomType = GroupType.PUBLIC,
            conversationId = imProfile.groupId,
            description = imProfile.groupIntroduction.trim().ifBlank { cachedAnnouncement },
            faceUrl = imProfile.groupFaceUrl,
        )
    }
}
