package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ShareAgentDetail
import com.peldavo.claw.common.network.api.ShareAgentSubmitRequest
import com.peldavo.claw.common.network.api.SmartGroupAgent
import com.peldavo.claw.common.network.api.SmartGroupCreateResult
import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.GroupType
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * A single shared instance, so every map below lives in process memory and is seen by all callers
 * until the process ends.
 */
object MockApiService : ApiService {

    // ============ Claw (虾) 数据 ============

    private val claws = mutableMapOf<String, MutableList<ClawProfile>>()

    /**
     * Keyed by the same pipelineId that is stored on the claw, so the claw's pipeline can be
     * matched back to its runtime state.
     */
    private val pipelineRuntimeStateById = mutableMapOf<String, MockPipelineRuntimeState>()

    override suspend fun recommendSmartGroup(
        userId: String,
        query: String,
        num: Int
    ): List<SmartGroupRecommendation> {
        // delay suspends without blocking a thread and is cancelled along with the calling
        // coroutine.
        delay(260)
        val normalizedQuery = query.trim()
        val defaultRole = "\u4e13\u5bb6"
        val moderatorRole = "\u4e3b\u6301"
        // Moderator agents get moderatorRole as their label and leave enabled at its default;
        // every other role is labelled defaultRole and enabled explicitly.
        fun agent(
            id: Int,
            name: String,
            description: String,
            role: String
        ) = if (role == moderatorRole) {
            SmartGroupAgent(
                id = id,
                name = name,
                description = description,
                role = role,
                roleLabel = moderatorRole
            )
        } else {
            SmartGroupAgent(
                id = id,
                name = name,
                description = description,
                role = role,
                roleLabel = defaultRole,
                enabled = true
            )
        }

        val groups = listOf(
            SmartGroupRecommendation(
                name = "\u8df3\u69fd\u51b3\u7b56\u5706\u684c",
                description = "\u8fd9\u4e2a\u4e3b\u9898\u9700\u8981\u540c\u65f6\u770b\u673a\u4f1a\u3001\u627f\u8bfa\u3001\u8001\u677f\u98ce\u683c\u548c\u5408\u540c\u98ce\u9669\u3002",
                hostAgentId = 101,
                agents = listOf(
                    agent(101, "\u7fa4\u804a\u4e3b\u6301\u4eba", "\u63a7\u5236\u8ba8\u8bba\u8282\u594f\uff0c\u62c6\u9009\u62e9\u7ef4\u5ea6", moderatorRole),
                    agent(102, "\u5168\u80fd\u62db\u8058\u4e13\u5bb6", "\u5224\u65ad\u5c97\u4f4d\u6210\u957f\u548c\u5e02\u573a\u673a\u4f1a", "\u62db\u8058\u89c6\u89d2"),
                    agent(103, "\u753b\u997c\u9274\u5b9a\u5e08", "\u5224\u65ad offer \u627f\u8bfa\u542b\u91d1\u91cf", "\u98ce\u9669\u89c6\u89d2"),
                    agent(104, "\u5408\u540c\u98ce\u9669\u626b\u63cf\u5458", "\u68c0\u67e5\u5408\u540c\u548c\u8bd5\u7528\u671f\u98ce\u9669", "\u6cd5\u52a1\u89c6\u89d2")
                )
            ),
            SmartGroupRecommendation(
                name = if (normalizedQuery.contains("\u53e4\u4eba")) "\u53e4\u4eba\u5f00\u6760\u8fa9\u8bba\u8d5b" else "\u4ea7\u54c1\u65b9\u6848\u8bc4\u5ba1\u4f1a",
                description = "\u8fd9\u5c40\u9002\u5408\u7528\u591a\u89c6\u89d2\u78b0\u649e\uff0c\u5148\u62c6\u95ee\u9898\uff0c\u518d\u7531\u4e3b\u6301\u6536\u675f\u7ed3\u8bba\u3002",
                hostAgentId = 201,
                agents = listOf(
                    agent(201, "\u5706\u684c\u4e3b\u6301\u4eba", "\u63a8\u8fdb\u8bae\u9898\u5e76\u6536\u675f\u7ed3\u8bba", moderatorRole),
                    agent(202, "\u7528\u6237\u7814\u7a76\u5458", "\u4ece\u7528\u6237\u52a8\u673a\u548c\u963b\u529b\u5224\u65ad", "\u7528\u6237\u89c6\u89d2"),
                    agent(203, "\u6280\u672f\u65b9\u6848\u8fa9\u624b", "\u8bc4\u4f30\u5b9e\u73b0\u6210\u672c\u548c\u8fb9\u754c", "\u6280\u672f\u89c6\u89d2"),
                    agent(204, "\u98ce\u9669\u6311\u523a\u5b98", "\u4e13\u95e8\u6307\u51fa\u6f5c\u5728\u98ce\u9669", "\u53cd\u65b9\u89c6\u89d2")
                )
            )
        )
        // At least one group is always returned and at most the two defined. For example, num = 0
        // gives 1 and num = 5 gives 2.
        return groups.take(num.coerceAtLeast(1))
    }

    override suspend fun createSmartGroup(
        userId: String,
        query: String,
        groupName: String,
        hostAgentId: Int,
        agents: List<SmartGroupAgent>
    ): SmartGroupCreateResult {
        delay(260)
        val trimmedOwnerId = userId.trim()
        // A blank or whitespace-only name falls back to a fixed default.
        val recommendedName = groupName.trim().ifBlank { "AI \u7fa4\u804a" }
        // The group starts with no members and is public.
        val info = createGroup(
            userId = trimmedOwnerId,
            name = recommendedName,
            memberIds = emptyList(),
            type = GroupType.PUBLIC
        )
        return SmartGroupCreateResult(
            groupId = info.id,
            groupName = info.name,
            chatGroupId = info.imGroupId
        )
    }

    // ============ 公共 Agent 数据 ============

    override suspend fun createPublicAgentClaw(
        userId: String,
        publicAgentId: Int,
        name: String,
        avatarUrl: String
    ): ClawProfile {
        delay(220)

        // 模拟后端规则：邮箱登录用户需要先绑定手机号
        val profile = getProfile(userId)
        // This check runs before any state is written, so a rejected call leaves claws and
        // pipelineRuntimeStateById unchanged.
        if (profile.email.trim().isNotBlank() && profile.phone.trim().isBlank()) {
            throw IllegalStateException(L10n.text(R.string.error_phone_not_bound))
        }

        val normalizedName = name.trim()
        val agentName = when {
            normalizedName.isNotBlank() -> normalizedName
            else -> {
                // 如果没有显式名字，先取公共 Agent 模板名，找不到再用 id 生成一个占位名
                getPublicAgents().firstOrNull { it.id == publicAgentId }?.identity?.name
                    ?: "Agent_$publicAgentId"
            }
        }
        // Without an avatar URL, the first character of the name is used, e.g. "Agent_7" gives
        // "A".
        val normalizedAvatar = avatarUrl.trim().ifBlank { agentName.take(1) }
        val now = System.currentTimeMillis()
        // The first 8 characters of a UUID string are hex digits from its first group. The claw id
        // below strips dashes first, so it gets 12 hex digits.
        val pipelineId = "mock_pipe_public_${UUID.randomUUID().toString().take(8)}"
        val deployScenario = nextPublicAgentDeployScenario()
        // The pipeline starts now and settles to the scenario's final status after its delay,
        // while the claw itself starts as "creating".
        pipelineRuntimeStateById[pipelineId] = MockPipelineRuntimeState(
            now,
            deployScenario.settleDelayMs,
            deployScenario.finalStatus
        )
        val claw = ClawProfile(
            id = "lobster_${UUID.randomUUID().toString().replace("-", "").take(12)}",
            name = agentName,
            avatar = normalizedAvatar,
            createdAt = now,
            status = "creating",
            botUserId = "mock_bot_public_${publicAgentId}_${UUID.randomUUID().toString().take(6)}",
            pipelineId = pipelineId,
            sourceType = "agent",
            sourceId = publicAgentId,
            false
        )
        // Each user's list is created on first use and appended in creation order.
        claws.getOrPut(userId) { mutableListOf() }.add(claw)
        return claw
    }

    override suspend fun getShareAgentDetail(agentId: String): ShareAgentDetail {
        delay(120)
        val normalizedAgentId = agentId.trim()
        // A blank id or a missing signed-in user yields an empty detail instead of an error.
        if (normalizedAgentId.isBlank()) return ShareAgentDetail()
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) return ShareAgentDetail()
        // Ids are compared after trimming and ignoring case; the first match wins.
        val claw = claws[currentUserId]
            .orEmpty()
            .firstOrNull { it.id.trim().equals(normalizedAgentId, ignoreCase = true) }
            ?: return ShareAgentDetail()
        return ShareAgentDetail(
            description = claw.description.trim(),
            quickCommands = emptyList()
        )
    }

    /**
     * Always publishes the agent, creating the shared entry if it does not exist yet.
     */
    override suspend fun shareAgent(request: ShareAgentSubmitRequest) {
        delay(180)
        updateMockSharedAgent(
            request = UpdateShareAgentRequest(
                agentId = request.agentId,
                name = request.name,
                description = request.description,
                avatarUrl = request.avatarUrl,
                quickCommands = request.quickCommands,
                status = "published"
            ),
            createIfNeeded = true
        )
    }
}
