package com.peldavo.claw.pages.discover.api

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.ShareAgentDetail
import com.peldavo.claw.common.network.api.ShareAgentSubmitRequest
import com.peldavo.claw.common.network.api.SmartGroupAgent
import com.peldavo.claw.common.network.api.SmartGroupQuery
import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.peldavo.claw.common.network.api.ToggleShareAgentRequest
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.discover.model.AgentTeam
import com.peldavo.claw.pages.discover.model.CommunityLobster
import com.peldavo.claw.pages.discover.model.DiscoverAgentPage
import java.util.Locale

/**
 * Wraps Discover and sharing endpoints. Most methods reject a blank user id before any request is
 * made, using the localized login hint as the message.
 */
class DiscoverApi : BaseApi() {
    suspend fun getDiscoverAgentPage(
        page: Int,
        pageSize: Int,
        categoryName: String
    ): DiscoverAgentPage {
        return call {
            // Unlike the claim and share methods, a blank user id is passed on here rather than
            // rejected.
            val userId = AuthState.userId().trim()
            val pageData = loadDiscoverAgentsFromReal(
                userId = userId,
                page = page,
                pageSize = pageSize,
                categoryName = categoryName
            )
            // A failed category fetch leaves the list empty rather than failing the whole page, so
            // agents still show.
            val categories = runCatching {
                ApiProvider.apiService.getPublicAgentCategories()
            }.getOrElse { emptyList() }
            pageData.copy(categories = categories)
        }
    }

    suspend fun getCommunityPayload(
        categoryName: String = "",
        groupPage: Int = 1,
        groupPageSize: Int = 20
    ): DiscoverCommunityPayload {
        return call {
            val userId = AuthState.userId().trim()
            // Each half of the payload is loaded and can fail on its own. A failure yields an
            // empty group page or agent list instead of an error, so one failing source still lets
            // the other render.
            val groupPageData = if (shouldLoadPublicGroupsForDiscover(categoryName)) {
                runCatching {
                    loadAgentTeamsFromReal(
                        userId = userId,
                        categoryName = categoryName,
                        page = groupPage,
                        pageSize = groupPageSize
                    )
                }.getOrElse {
                    EmptyDiscoverAgentTeamPage
                }
            } else {
                EmptyDiscoverAgentTeamPage
            }
            val publicAgentList = if (shouldLoadPublicAgentsForDiscover(categoryName)) {
                runCatching {
                    loadPublicAgentsFromReal(
                        userId = userId,
                        categoryName = categoryName
                    )
                }.getOrElse { emptyList() }
            } else {
                emptyList()
            }
            // Paging fields come from the group page only. Public agents are fetched as one
            // unpaged list, and an empty group page supplies its own total and page values.
            DiscoverCommunityPayload(
                groups = groupPageData.items,
                publicAgents = publicAgentList,
                total = groupPageData.total,
                page = groupPageData.page,
                pageSize = groupPageData.pageSize
            )
        }
    }

    suspend fun claimAgentTeam(
        team: AgentTeam,
        customTeamName: String = "",
        customTeamDescription: String = ""
    ): ClaimAgentTeamResult {
        // The login check runs before call, so a signed-out user gets this exception without any
        // request being sent.
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        return call {
            claimAgentTeamByReal(
                userId = userId,
                team = team,
                customTeamName = customTeamName,
                customTeamDescription = customTeamDescription
            )
        }
    }

    suspend fun claimPublicGroup(
        team: AgentTeam,
        retryFailed: Boolean = true
    ): ClaimAgentTeamResult {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        val publicGroupId = team.id.trim()
        if (publicGroupId.isBlank()) {
            throw IllegalArgumentException("public_group_id empty")
        }
        return call {
            val response = ApiProvider.apiService.claimPublicGroup(
                publicGroupId = publicGroupId,
                customTeamName = team.name,
                retryFailed = retryFailed
            )
            // Blank response fields fall back to what was sent. Both teamName and groupName are
            // taken from the response groupName, with team.name as the fallback for each.
            ClaimAgentTeamResult(
                teamId = response.publicGroupId.ifBlank { publicGroupId },
                teamName = response.groupName.ifBlank { team.name },
                groupId = response.groupId,
                groupName = response.groupName.ifBlank { team.name },
                groupStatus = response.groupStatus,
                imGroupId = response.imGroupId
            )
        }
    }

    suspend fun recommendSmartGroupQueries(num: Int = 6): List<SmartGroupQuery> {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        return call {
            ApiProvider.apiService.recommendSmartGroupQueries(
                userId = userId,
                num = num
            )
        }
    }

    suspend fun recommendSmartGroup(
        query: String,
        num: Int = 3
    ): List<SmartGroupRecommendation> {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        // The trimmed query is both the value checked and the value sent, so "  news " is sent as
        // "news".
        val normalizedQuery = query.trim()
        if (normalizedQuery.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_discover_smart_party_topic_required))
        }
        return call {
            ApiProvider.apiService.recommendSmartGroup(
                userId = userId,
                query = normalizedQuery,
                num = num
            )
        }
    }

    suspend fun createSmartGroup(
        query: String,
        groupName: String,
        hostAgentId: Int,
        agents: List<SmartGroupAgent>
    ): SmartGroupCreateLaunchResult {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        val normalizedQuery = query.trim()
        val normalizedGroupName = groupName.trim()
        if (normalizedQuery.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_discover_smart_party_topic_required))
        }
        if (normalizedGroupName.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_discover_smart_party_group_name_required))
        }
        // Zero and negative ids are both rejected. Only a positive host agent id reaches the
        // server.
        if (hostAgentId <= 0) {
            throw IllegalArgumentException("host_agent_id empty")
        }
        return call {
            val response = ApiProvider.apiService.createSmartGroup(
                userId = userId,
                query = normalizedQuery,
                groupName = normalizedGroupName,
                hostAgentId = hostAgentId,
                agents = agents
            )
            // The group id is trimmed but has no fallback, so it can be empty. The group name
            // falls back to the trimmed name that was sent.
            SmartGroupCreateLaunchResult(
                groupId = response.groupId.trim(),
                groupName = response.groupName.trim().ifBlank { normalizedGroupName },
                query = normalizedQuery
            )
        }
    }

    suspend fun resolveClaimedTeamGroup(
        templateTeamId: String,
        claimedTeamId: String = "",
        expectedTeamName: String = ""
    ): ClaimAgentTeamResult {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        return call {
            resolveClaimedTeamGroupByReal(
                userId = userId,
                templateTeamId = templateTeamId,
                claimedTeamId = claimedTeamId,
                expectedTeamName = expectedTeamName
            )
        }
    }

    suspend fun claimPublicAgent(agent: CommunityLobster): ClaimPublicAgentResult {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        if (agent.publicAgentId <= 0) {
            throw IllegalArgumentException(L10n.text(R.string.pages_discover_public_agent_param_error))
        }
        return call {
            // A blank name falls back to one built from the id, for example publicAgentId 42 gives
            // "Agent_42". The same value is the fallback if the response name is blank.
            val requestName = agent.name.trim().ifBlank { "Agent_${agent.publicAgentId}" }
            val requestAvatar = agent.avatar.trim()
            val createdClaw = ApiProvider.apiService.createPublicAgentClaw(
                userId = userId,
                publicAgentId = agent.publicAgentId,
                name = requestName,
                avatar = requestAvatar
            )
            // The status is normalized once, and every flag below is derived from that value. A
            // blank status is never treated as enterable.
            val status = normalizeDeployStatus(createdClaw.status)
            ClaimPublicAgentResult(
                id = createdClaw.id,
                name = createdClaw.name.ifBlank { requestName },
                pipelineId = createdClaw.pipelineId.trim(),
                status = status,
                isEnterable = status.isNotBlank() && LobsterStatus.isEnterable(status),
                isDeployFailed = isDeployFailureStatus(status)
            )
        }
    }

    suspend fun resolvePublicAgentDeployState(
        clawId: String,
        pipelineIdHint: String = ""
    ): PublicAgentDeployState {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        return call {
            resolvePublicAgentDeployStateByReal(
                userId = userId,
                clawId = clawId,
                pipelineIdHint = pipelineIdHint
            )
        }
    }

    suspend fun getOwnedAgents(): List<ClawProfile> {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_conversationlist_need_login_hint))
        }
        return call {
            ApiProvider.apiService.getLobsters(userId = userId)
        }
    }

    suspend fun getShareableAgents(): List<ClawProfile> {
        return call {
            // The login check happens inside getOwnedAgents, so a blank user id throws from there.
            getOwnedAgents().filter { agent -> agent.canShareAgent() }
        }
    }

    suspend fun getShareAgentDetail(agentId: String): ShareAgentDetail {
        val normalizedAgentId = agentId.trim()
        if (normalizedAgentId.isBlank()) {
            throw IllegalArgumentException("agent_id empty")
        }
        return call {
            ApiProvider.apiService.getShareAgentDetail(agentId = normalizedAgentId)
        }
    }

    suspend fun shareAgent(request: ShareAgentSubmitRequest) {
        // The trimmed id and name checked here are the values copied into the request, so the
        // server never gets the untrimmed input.
        val normalizedAgentId = request.agentId.trim()
        if (normalizedAgentId.isBlank()) {
            throw IllegalArgumentException("agentId empty")
        }
        val normalizedName = request.name.trim()
        if (normalizedName.isBlank()) {
            throw IllegalArgumentException("name empty")
        }
        call {
            ApiProvider.apiService.shareAgent(
                request = request.copy(
                    agentId = normalizedAgentId,
                    name = normalizedName,
                    description = request.description.trim().take(40),
                    avatarUrl = request.avatarUrl.trim(),
                    quickCommands = request.quickCommands.normalizeQuickCommands()
                )
            )
        }
    }

    suspend fun updateShareAgent(request: UpdateShareAgentRequest) {
        val normalizedAgentId = request.agentId.trim()
        if (normalizedAgentId.isBlank()) {
            throw IllegalArgumentException("agentId empty")
        }
        val normalizedName = request.name.trim()
        if (normalizedName.isBlank()) {
            throw IllegalArgumentException("name empty")
        }
        // A blank status becomes "published". Lowercasing uses Locale.ROOT so "Draft" becomes
        // "draft" whatever the device locale, including locales with special casing rules for I.
        val normalizedPublishStatus =
            request.publishStatus.trim().lowercase(Locale.ROOT).ifBlank { "published" }
        call {
            ApiProvider.apiService.updateShareAgent(
                request = request.copy(
                    agentId = normalizedAgentId,
                    name = normalizedName,
                    description = request.description.trim().take(40),
                    avatarUrl = request.avatarUrl.trim(),
                    quickCommands = request.quickCommands.normalizeQuickCommands(),
                    publishStatus = normalizedPublishStatus
                )
            )
        }
    }

    /**
     * Only the agent id is sent. The request carries no target state.
     */
    suspend fun toggleShareAgent(agentId: String) {
        val normalizedAgentId = agentId.trim()
        if (normalizedAgentId.isBlank()) {
            throw IllegalArgumentException("agentId empty")
        }
        call {
            ApiProvider.apiService.toggleShareAgent(
                request = ToggleShareAgentRequest(
                    agentId = normalizedAgentId
                )
            )
        }
    }}
