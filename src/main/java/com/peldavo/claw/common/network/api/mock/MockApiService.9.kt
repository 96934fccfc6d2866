package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ClaimPublicGroupResult
import com.peldavo.claw.common.network.api.PublicAgentPage
import com.peldavo.claw.common.network.api.PublicGroupAgentTemplate
import com.peldavo.claw.common.network.api.PublicGroupPage
import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.common.network.api.PublicTeamTemplate
import com.peldavo.claw.common.network.api.PublicTeamTemplateMember
import com.peldavo.claw.common.network.api.SmartGroupQuery
import com.peldavo.claw.common.storage.FeatureMockRepository
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.GroupType
import kotlinx.coroutines.delay

// Mock implementations of the public agent page, category, team, group, group claim and
// smart query endpoints, each of which waits for a short simulated delay before answering.
object MockApiService : ApiService {
    override suspend fun getPublicAgentPage(
        page: Int,
        pageSize: Int,
        categoryName: String,
    ): PublicAgentPage {
        delay(120)
        val filtered = getPublicAgents(categoryName)
        // A page below 1 is served as page 1, and the returned page and pageSize report the
        // clamped values rather than the requested ones.
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        // Clamping start and end to the list size makes a page past the end return an empty list
        // instead of making subList throw. With 25 items and page size 10, page 3 gives 20..25 and
        // page 5 gives 25..25.
        val start = ((safePage - 1) * safePageSize).coerceAtMost(filtered.size)
        val end = (start + safePageSize).coerceAtMost(filtered.size)
        return PublicAgentPage(
            items = filtered.subList(start, end),
            totalCount = filtered.size,
            page = safePage,
            pageSize = safePageSize,
        )
    }

    override suspend fun getPublicAgentCategories(): List<String> {
        delay(60)
        // Categories keep the order in which they first appear, with trimmed and blank ones
        // dropped. Duplicates are removed case-sensitively.
        return getPublicAgents()
            .map { it.category.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    override suspend fun getPublicTeams(): List<PublicTeamTemplate> {
        delay(120)
        return FeatureMockRepository.listAgentTeams().map { team ->
            PublicTeamTemplate(
                team.id,
                team.name,
                team.description,
                true,
                members = team.members.map { member ->
                    PublicTeamTemplateMember(member.agentId, member.name)
                },
            )
        }
    }

    override suspend fun getPublicGroups(
        page: Int,
        pageSize: Int,
        category: String,
    ): PublicGroupPage {
        delay(120)
        val normalizedCategory = category.trim()
        // A blank category means no filter; otherwise it matches any tag, ignoring case. Ids,
        // featured (the first six) and the fallback claimedCount all come from the position in
        // this filtered list, so one team can get different ids under different filters. The
        // fallback count is 658 at index 0 and 850 at index 2.
        val all =
            FeatureMockRepository.listAgentTeams()
                .filter { team ->
                    normalizedCategory.isBlank() ||
                        team.tags.any { it.equals(normalizedCategory, ignoreCase = true) }
                }
                .mapIndexed { index, team ->
                    PublicGroupTemplate(
                        id = (index + 1).toString(),
                        name = team.name,
                        description = team.description,
                        category = team.tags.firstOrNull().orEmpty(),
                        iconUrl = team.avatar,
                        coverUrl = team.avatar,
                        enabled = team.enabled,
                        featured = index < 6,
                        claimedCount = team.claimedCount.takeIf { it > 0 } ?: (index * 96 + 658),
                        team =
                            team.members.mapIndexed { memberIndex, member ->
                                PublicGroupAgentTemplate(
                                    position = memberIndex + 1,
                                    agentId = member.agentId,
                                    name = member.name,
                                    responsibility = member.responsibility,
                                    avatar = member.avatar,
                                    enabled = memberIndex == 0,
                                )
                            },
                        claimed = team.claimed,
                        imGroupId = "",
                    )
                }
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val start = ((safePage - 1) * safePageSize).coerceAtMost(all.size)
        val end = (start + safePageSize).coerceAtMost(all.size)
        return PublicGroupPage(
            items = all.subList(start, end),
            totalCount = all.size,
            page = safePage,
            pageSize = safePageSize,
        )
    }

    override suspend fun claimPublicGroup(
        publicGroupId: String,
        groupName: String,
        retryFailed: Boolean,
    ): ClaimPublicGroupResult {
        delay(220)
        val userId = AuthState.userId().trim().ifBlank { currentMockUserId() }
        // This uses the unfiltered numbering, so ids match the listing without a category. Only
        // the first 50 are searched, and this call adds its own 120 ms delay.
        val template = getPublicGroups(1, 50, "").items.firstOrNull { it.id == publicGroupId.trim() }
        // The trimmed given name is used first, then the template name, then the fixed default.
        val resolvedName = groupName.trim().ifBlank { template?.name ?: "AI 群聊" }
        val group =
            createGroup(
                userId = userId,
                name = resolvedName,
                memberIds = emptyList(),
                type = GroupType.PUBLIC,
            )
        // Every call creates a new group, so idempotent is always false.
        return ClaimPublicGroupResult(
            groupId = group.id,
            groupName = group.name,
            publicGroupId = publicGroupId.trim(),
            idempotent = false,
            provisioningStatus = "completed",
            imGroupId = group.imGroupId,
        )
    }

    override suspend fun recommendSmartGroupQueries(
        userId: String,
        num: Int,
    ): List<SmartGroupQuery> {
        delay(120)
        // A num of zero or less still returns one query, and at most six are returned.
        return listOf(
            "孩子高考志愿怎么报",
            "让古人聊聊该不该裸辞",
            "小红书账号怎么起步",
            "两个 offer 怎么选",
            "帮我评审 AI 群聊创建流程",
            "复盘这段暧昧是不是我想多了",
        ).take(num.coerceAtLeast(1)).map { SmartGroupQuery(it) }
    }

}
