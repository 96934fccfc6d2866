package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.tasks.model.TodoAction
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import java.util.UUID
import kotlin.random.Random

object MockApiService : ApiService {
    private var publicAgentDeployScenarioCursor = 0

    private val users = mutableMapOf<String, User>()
    internal val claws = mutableMapOf<String, MutableList<ClawProfile>>()
    internal val messages = mutableMapOf<String, MutableList<Message>>()
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    internal val groupsById = mutableMapOf<String, GroupInfo>()
    private val todosByUser = mutableMapOf<String, MutableList<TodoItem>>()
    private val systemNotificationsByUser = mutableMapOf<String, MutableList<SystemNotificationItem>>()
    private val pipelineRuntimeStateById = mutableMapOf<String, MockPipelineRuntimeState>()
    private val mockUnreadByConversationKey = mutableMapOf<String, Int>()

    /**
     * Each block runs only when its data is missing for this user, so repeated calls leave earlier
     * data and any later edits in place.
     */
    private fun ensureSeedData(userId: String) {
        if (!users.containsKey(userId)) {
            // If the id is empty, nickname and avatar fall back to the fixed defaults, because
            // takeLast then yields a blank string.
            users[userId] = User(
                userId,
                userId,
                "mock_token_seed_$userId",
                userId.takeLast(4).ifBlank { "MockUser" },
                userId.takeLast(1).ifBlank { "U" },
                null
            )
        }
        if (!friendsByUser.containsKey(userId)) {
            friendsByUser[userId] = mutableListOf(
                Friend("friend_001", "user_zhangwei", "user_zhangwei", "张伟", "伟", "real"),
                Friend("friend_002", "user_lina", "user_lina", "李娜", "娜", "real"),
                Friend("friend_003", "user_wanglei", "user_wanglei", "王磊", "磊", "real")
            )
        }
        val currentUser = users[userId]
        val userFriends = friendsByUser[userId].orEmpty()
        if (currentUser != null && userFriends.isNotEmpty()) {
            // Seed demo groups until the user is a member of at least two groups.
            val existingSeedGroups = groupsById.values.count { group ->
                group.members.any { it.userId == userId }
            }
            if (existingSeedGroups < 2) {
                val seedGroupSpecs = listOf(
                    Triple("group_demo_${userId.takeLast(4)}_1", "产品讨论组", "欢迎来到群聊"),
                    Triple("group_demo_${userId.takeLast(4)}_2", "技术同步群", "今天的站会纪要已同步")
                )
                seedGroupSpecs.forEachIndexed { index, (groupId, groupName, firstMessage) ->
                    if (groupsById[groupId] != null) return@forEachIndexed
                    // The membership count is taken again inside the loop because the previous
                    // iteration may have just added a group. Without this, a user who already had
                    // one group would get two more.
                    val currentMemberGroups = groupsById.values.count { group ->
                        group.members.any { it.userId == userId }
                    }
                    if (currentMemberGroups >= 2) return@forEachIndexed
                    // The friend is picked by index, so the first group gets the first friend and
                    // the second group gets the second. If the list is shorter, it falls back to
                    // the first friend. The list is known to be non-empty here.
                    val seedFriend = userFriends.getOrElse(index) { userFriends.first() }
                    val members = listOf(
                        GroupMember(
                            id = "gm_owner_${groupId.takeLast(6)}",
                            userId = currentUser.id,
                            userCode = currentUser.id,
                            groupId = groupId,
                            nickname = currentUser.nickname,
                            avatar = currentUser.avatar,
                            role = "owner",
                            joinedAt = nowIso()
                        ),
                        GroupMember(
                            id = "gm_member_${seedFriend.userId.takeLast(6)}",
                            userId = seedFriend.userId,
                            userCode = seedFriend.userCode.ifBlank { seedFriend.userId },
                            groupId = groupId,
                            nickname = seedFriend.nickname,
                            avatar = seedFriend.avatar,
                            role = "member",
                            joinedAt = nowIso()
                        )
                    )
                    groupsById[groupId] = GroupInfo(
                        id = groupId,
                        name = groupName,
                        logo = groupName.take(1),
                        ownerUserId = currentUser.id,
                        memberCount = members.size,
                        groupType = GroupType.PRIVATE,
                        imConversationId = "im_$groupId",
                        lastMessage = "",
                        lastMessageTime = nowIso(),
                        members = members
                    )
                    messages[groupId] = mutableListOf(
                        Message(
                            id = UUID.randomUUID().toString(),
                            conversationId = groupId,
                            senderType = MessageSenderType.CLAW,
                            text = firstMessage,
                            createdAt = System.currentTimeMillis() - (index + 1) * 180_000L,
                            status = MessageStatus.SENT
                        )
                    )
                }
            }
        }
        if (!todosByUser.containsKey(userId)) {
            todosByUser[userId] = mutableListOf(
                TodoItem(
                    id = "todo_demo_friend",
                    title = "新的好友请求",
                    description = "赵婷请求添加你为好友",
                    type = TodoType.FRIEND_REQUEST,
                    status = TodoStatus.PENDING,
                    targetUserId = userId,
                    businessId = "friend_request_1",
                    requesterUserId = "user_zhaoting",
                    requesterName = "赵婷",
                    requesterAvatar = "婷",
                    createdAt = nowIso(),
                    actions = listOf(
                        TodoAction("accept", "同意", "primary"),
                        TodoAction("reject", "拒绝", "danger")
                    )
                ),
                TodoItem(
                    id = "todo_demo_group",
                    title = "群邀请待处理",
                    description = "你被邀请加入「技术架构群」",
                    type = TodoType.GROUP_INVITE,
                    status = TodoStatus.PENDING,
                    targetUserId = userId,
                    businessId = "group_invite_1",
                    createdAt = nowIso(),
                    actions = listOf(
                        TodoAction("accept", "加入", "primary"),
                        TodoAction("ignore", "忽略", "default")
                    )
                )
            )
        }
        if (!systemNotificationsByUser.containsKey(userId)) {
            val now = System.currentTimeMillis()
            systemNotificationsByUser[userId] = mutableListOf(
                SystemNotificationItem(
                    id = "notice_demo_$userId",
                    bizType = "report_result",
                    title = "举报结果通知",
                    content = "举报通过",
                    resultText = "平台已处理相关违规内容，感谢你的反馈",
                    conversationId = "示例会话",
                    originMessageSnapshot = "诈骗信息",
                    status = "已处理",
                    createdAtMillis = now - 60 * 60 * 1000L,
                    updatedAtMillis = now - 60 * 60 * 1000L,
                    read = false
                )
            )
        }
        val userClaws = claws.getOrPut(userId) { mutableListOf() }
        // Inserted at index 0 so the main claw always heads the list. Its "creating" status and
        // pipeline id tie it to the 60 s random settle in buildDefaultPipelineRuntimeState.
        if (userClaws.none { it.id == "claw_338" }) {
            userClaws.add(
                0,
                ClawProfile(
                    id = "claw_338",
                    label = "主Agent",
                    joinedGroups = "",
                    createdAt = System.currentTimeMillis() - 8 * 60 * 1000L,
                    status = "creating",
                    botId = "mock_bot_claw_338",
                    pipelineId = "mock_pipe_main_338",
                    resourceName = "main",
                )
            )
        }
    }

    /**
     * Trimmed so that keys built from the stored id match the trimmed ids used elsewhere.
     */
    private fun currentMockUserId(): String = PreferenceManager.getUserId().trim()

    private fun resolveMockPipelineStatus(pipelineId: String): String {
        val now = System.currentTimeMillis()
        // Runtime state is created lazily on first lookup, so the settle clock for a pipeline
        // starts when its status is first asked for, not when the claw was created.
        val runtime = pipelineRuntimeStateById[pipelineId] ?: buildDefaultPipelineRuntimeState(pipelineId, now).also {
            pipelineRuntimeStateById[pipelineId] = it
        }
        // A settled status is cached, so the random outcome of the main pipeline stays fixed for
        // the rest of the process instead of being rolled again on each poll.
        runtime.resolvedStatus?.takeIf { it.isNotBlank() }?.let { return it }
        // Uses >=, so the status settles at exactly the delay: with a 60 000 ms delay, a lookup 60
        // 000 ms after startedAt already returns the final status.
        return if (now - runtime.startedAt >= runtime.settleDelayMs) {
            runtime.finalStatus.also { resolved ->
                pipelineRuntimeStateById[pipelineId] = runtime.copy(resolvedStatus = resolved)
            }
        } else {
            "creating"
        }
    }

    private fun buildDefaultPipelineRuntimeState(pipelineId: String, now: Long): MockPipelineRuntimeState {
        // Only the seeded main pipeline stays "creating" for 60 s and then ends as either
        // "completed" or "failed" at random. Every other id is born already resolved as
        // "completed", so it never reports "creating".
        return when (pipelineId) {
            "mock_pipe_main_338" -> MockPipelineRuntimeState(
                startedAt = now,
                settleDelayMs = 60_000L,
                finalStatus = if (Random.nextBoolean()) "completed" else "failed",
            )
            else -> MockPipelineRuntimeState(
                startedAt = now,
                settleDelayMs = 0L,
                finalStatus = "completed",
                resolvedStatus = "completed",
            )
        }
    }

    // Cycles through the deploy scenarios in a fixed order.
    private fun nextPublicAgentDeployScenario(): MockPublicAgentDeployScenario {
        val scenarios = listOf(
            MockPublicAgentDeployScenario(pendingDurationMs = 6_000L, finalStatus = "failed"),
            MockPublicAgentDeployScenario(pendingDurationMs = 9_000L, finalStatus = "inactive"),
            MockPublicAgentDeployScenario(pendingDurationMs = 3_000L, finalStatus = "completed"),
            MockPublicAgentDeployScenario(pendingDurationMs = 15_000L, finalStatus = "completed"),
        )
        // The cursor is kept in 0 until size-1, so the fifth call returns the 6 000 ms "failed"
        // scenario again. The order is shared by all callers because the cursor lives on the
        // object.
        val scenario = scenarios[publicAgentDeployScenarioCursor % scenarios.size]
        publicAgentDeployScenarioCursor = (publicAgentDeployScenarioCursor + 1) % scenarios.size
        return scenario
    }

    private fun applyMockLobsterStatus(claw: ClawProfile): ClawProfile {
        val pipelineId = claw.pipelineId.trim()
        // A claw without a pipeline id is returned unchanged and never gets a runtime entry.
        if (pipelineId.isBlank()) return claw
        val baseStatus = LobsterStatus.normalize(claw.status)
        // Claws that are no longer "creating" and have no runtime entry keep their stored status.
        // A runtime entry, once it exists, overrides the stored status even after the claw leaves
        // "creating".
        if (baseStatus != "creating" && !pipelineRuntimeStateById.containsKey(pipelineId)) {
            return claw
        }
        val resolvedStatus = resolveMockPipelineStatus(pipelineId)
        return claw.copy(status = resolvedStatus)
    }

    // Picks a random unread count once per conversation and keeps it stable afterwards.
    internal fun resolveMockUnreadCount(
        userId: String,
        conversationId: String,
        conversationType: ConversationType
    ): Int {
        // The conversation id is trimmed in the key, so ids that differ only by surrounding spaces
        // share one cached count.
        val cacheKey = "$userId:${conversationType.value}:${conversationId.trim()}"
        return mockUnreadByConversationKey.getOrPut(cacheKey) {
            // Duplicates weight the draw: 0 comes up 3 times in 8, 1 comes up 2 times in 8, and 2,
            // 3 and 5 come up once each.
            val options = listOf(0, 0, 0, 1, 1, 2, 3, 5)
            options.random(Random)
        }
    }

    private fun demoLobsterConversations(): List<Conversation> {
        val now = System.currentTimeMillis()
        return listOf(
            Conversation(
                id = "demo_lobster_1",
                name = L10n.text(R.string.mock_demo_lobster_name_1),
                avatar = "",
                lastMessage = L10n.text(R.string.pages_conversationlist_lobster_default_message),
                timestamp = now - 5 * 60 * 1000,
                unreadCount = 0,
                type = ConversationType.LOBSTER,
                lobsterStatus = "completed"
            ),
            Conversation(
                id = "demo_lobster_2",
                name = L10n.text(R.string.mock_demo_lobster_name_2),
                avatar = "",
                lastMessage = L10n.text(R.string.mock_demo_lobster_message_2),
                timestamp = now - 32 * 60 * 1000,
                unreadCount = 0,
                type = ConversationType.LOBSTER,
                lobsterStatus = "completed"
            )
        )
    }

    private fun buildMockMediaMessage(conversationId: String, draft: LocalMediaDraft): Message {
        // Reuses the draft's client id, so the returned message carries the same id as the draft
        // it came from.
        val messageId = draft.clientMessageId
        // Takes 12 hex characters of a random UUID with the dashes removed, which gives ids like
        // res_<12 hex>.
        val token = UUID.randomUUID().toString().replace("-", "").take(12)
        val resourceId = "res_$token"
        val extension = if (draft.type == MessageType.IMAGE) "jpg" else "mp4"
        val url = "https://mock-media.example/$conversationId/$resourceId.$extension"
        val thumbnailUrl = if (draft.type == MessageType.VIDEO) {
            "https://mock-media.example/$conversationId/${resourceId}_cover.jpg"
        } else {
            // Images use their own URL as the thumbnail. Only video gets a separate cover URL and
            // a transcode status.
            url
        }
        return Message(
            id = messageId,
            conversationId = conversationId,
            senderType = MessageSenderType.USER,
            createdAt = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = draft.type,
            media = MediaAttachment(
                resourceId = resourceId,
                url = url,
                thumbnailUrl = thumbnailUrl,
                localUri = draft.localUri,
                mimeType = draft.mimeType,
                fileName = draft.fileName,
                width = draft.width,
                height = draft.height,
                sizeBytes = draft.sizeBytes,
                durationSec = draft.durationSec,
                transcodeStatus = if (draft.type == MessageType.VIDEO) "success" else null
            )
        )
    }
}
