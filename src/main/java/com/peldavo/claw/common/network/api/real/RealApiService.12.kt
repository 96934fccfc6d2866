package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ClaimPublicGroupResult
import com.peldavo.claw.common.network.api.PublicAgentPage
import com.peldavo.claw.common.network.api.PublicGroupPage
import com.peldavo.claw.common.network.api.PublicTeamTemplate
import com.peldavo.claw.common.network.api.SmartGroupAgent
import com.peldavo.claw.common.network.api.SmartGroupCreateResult
import com.peldavo.claw.common.network.api.SmartGroupQuery
import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

/**
 * Each call trims text inputs, raises page, size and count values to at least 1, and checks
 * required fields with require, which throws IllegalArgumentException before any backend request
 * is made.
 */
class RealApiService : ApiService {
    override suspend fun getPublicAgentPage(
        page: Int,
        pageSize: Int,
        categoryName: String
    ): PublicAgentPage {
        // A blank category means no category filter.
        val normalizedCategory = categoryName.trim().ifBlank { null }
        val response = getBackend().getPublicAgentList(
            page.coerceAtLeast(1),
            pageSize.coerceAtLeast(1),
            normalizedCategory
        )
        // The same coerced values that were sent go to the mapper, so a request for page 0 with
        // size -5 is built as page 1, size 1.
        return response.requireData().toPublicAgentPage(page.coerceAtLeast(1), pageSize.coerceAtLeast(1))
    }

    override suspend fun getPublicAgentCategories(): List<String> {
        val response = getBackend().getPublicAgentCategories()
        return response.requireData().toPublicAgentCategories()
    }

    override suspend fun getPublicTeams(): List<PublicTeamTemplate> {
        val response = getBackend().getPublicTeamList()
        return response.requireData().toPublicTeams()
    }

    override suspend fun getPublicGroups(
        page: Int,
        pageSize: Int,
        category: String
    ): PublicGroupPage {
        // Unlike the agent list, a blank category is sent here as an empty string, not null.
        val response = getBackend().listPublicGroups(
            PublicGroupListRequest(
                page.coerceAtLeast(1),
                pageSize.coerceAtLeast(1),
                category = category.trim()
            )
        )
        return response.requireData().toPublicGroupPage()
    }

    override suspend fun claimPublicGroup(
        publicGroupId: String,
        groupName: String,
        retryFailed: Boolean
    ): ClaimPublicGroupResult {
        val normalizedGroupId = publicGroupId.trim()
        // A blank id stops here, so the backend is never asked to claim an empty group.
        require(normalizedGroupId.isNotBlank()) { "public_group_id empty" }
        val response = getBackend().claimPublicGroup(
            ClaimPublicGroupRequestPayload(
                normalizedGroupId,
                groupName.trim(),
                retryFailed
            )
        )
        return response.requireData().toClaimPublicGroupResult()
    }

    override suspend fun recommendSmartGroupQueries(
        userId: String,
        num: Int
    ): List<SmartGroupQuery> {
        val normalizedUserId = userId.trim()
        // The require message is localized text rather than a fixed key.
        require(normalizedUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        val response = getBackend().recommendSmartGroupQueries(
            SmartGroupRecommendQueriesRequest(
                normalizedUserId,
                num.coerceAtLeast(1)
            )
        )
        return response.requireSmartGroupData().toSmartGroupQueries()
    }

    override suspend fun recommendSmartGroup(
        userId: String,
        query: String,
        num: Int
    ): List<SmartGroupRecommendation> {
        val normalizedUserId = userId.trim()
        val normalizedQuery = query.trim()
        require(normalizedUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        require(normalizedQuery.isNotBlank()) { L10n.text(R.string.pages_discover_smart_party_topic_required) }
        val response = getBackend().recommendSmartGroup(
            SmartGroupRecommendRequest(
                user_id = normalizedUserId,
                query = normalizedQuery,
                num = num.coerceAtLeast(1)
            )
        )
        return response.requireSmartGroupData().toSmartGroupRecommendations()
    }

    override suspend fun createSmartGroup(
        userId: String,
        query: String,
        groupName: String,
        hostAgentId: Int,
        agents: List<SmartGroupAgent>
    ): SmartGroupCreateResult {
        val normalizedUserId = userId.trim()
        val normalizedQuery = query.trim()
        val normalizedName = groupName.trim()
        require(normalizedUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        require(normalizedQuery.isNotBlank()) { L10n.text(R.string.pages_discover_smart_party_topic_required) }
        require(normalizedName.isNotBlank()) { L10n.text(R.string.pages_discover_smart_party_group_name_required) }
        // Zero or negative host ids are rejected; the agents list is passed on as given, even when
        // empty.
        require(hostAgentId > 0) { "host_agent_id empty" }
        val response = getBackend().createSmartGroup(
            SmartGroupCreateRequest(
                user_id = normalizedUserId,
                query = normalizedQuery,
                group_name = normalizedName,
                host_agent_id = hostAgentId,
                agents = agents
            )
        )
        // The mapper gets the trimmed name, the same one that was sent.
        return response.requireSmartGroupData().toSmartGroupCreateResult(normalizedName)
    }

    override suspend fun createPublicAgentClaw(
        userId: String,
        publicAgentId: Int,
        name: String,
        avatarUrl: String
    ): ClawProfile {
        // This check runs before the fallback name is built. For example, id 42 with a blank name
        // becomes "Agent_42".
        require(publicAgentId > 0) { L10n.text(R.string.error_public_agent_id_invalid) }
        // Falls back to a generated name when none is given.
        val displayName = name.trim().ifBlank { "Agent_$publicAgentId" }
        // userId is passed without trimming or a blank check, while avatarUrl is trimmed.
        val request = CreateLobsterRequest(
            userId,
            displayName,
            avatarUrl.trim(),
            "agent",
            publicAgentId
        )
        val response = getBackend().createLobster(request)
        return response.requireData().toProfile()
    }
}
