/*
 * Builds the discover page's data on top of the shared API service: paged agent cards, a community
 * payload of public groups or team templates plus public agents, and the claim, share and
 * smart-group actions. Most public DiscoverApi methods first check the trimmed current user id and
 * other required inputs, then wrap the network work in call and pass it to the internal top-level
 * loaders. Those loaders join public templates with the user's own lobsters, teams and groups to
 * mark what is already claimed and how far its deployment has got. They match by public agent id,
 * template id or case-folded name. Raw deploy statuses are folded by normalizeDeployStatus into a
 * few values, which drive the ready, failed and deploying flags. The category string decides
 * whether groups, agents or both are fetched.
 */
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
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.PublicAgentTemplate
import com.peldavo.claw.common.network.api.PublicGroupPage
import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.discover.model.AgentTeamMember
import com.peldavo.claw.pages.discover.model.DiscoverAgentCard
import com.peldavo.claw.pages.discover.model.PublicAgentAvatarSync
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility

/**
 * Entry point for discover screens. Methods that need a login throw IllegalArgumentException with
 * a localized hint when the trimmed user id is blank. That check runs before call, so its
 * exception is raised outside the call wrapper.
 */
class DiscoverApi : BaseApi() {
    suspend fun getDiscoverAgentPage(
        page: Int,
        pageSize: Int,
        categoryName: String
    ): DiscoverAgentPage {
        return call {
            // No login check here: a blank user id only means the loader skips the claimed-lobster
            // join.
            val userId = AuthState.userId().trim()
            val pageData = loadDiscoverAgentsFromReal(
                userId = userId,
                page = page,
                pageSize = pageSize,
                categoryName = categoryName
            )
            // Categories are fetched separately, and a failure becomes an empty list, so the agent
            // page still loads without the category bar data.
            val categories = runCatching {
                ApiProvider.apiService.getPublicAgentCategories()
            }.getOrElse { emptyList() }
            // The loader always returns empty categories, so they are filled in here.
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
            // Groups load only for the recommended or AI-group categories. For example, "" loads
            // groups and agents, "ai_group" loads only groups, and any other category loads only
            // agents. A failed group load becomes EmptyDiscoverAgentTeamPage instead of failing
            // the payload.
            val groupPageData = if (categoryName.shouldLoadPublicGroupsForDiscover()) {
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
            // Agents are skipped only for the AI-group category, and a failed load becomes an
            // empty list.
            val publicAgentList = if (categoryName.shouldLoadPublicAgentsForDiscover()) {
                runCatching {
                    loadPublicAgentsFromReal(
                        userId = userId,
                        categoryName = categoryName
                    )
                }.getOrElse { emptyList() }
            } else {
                emptyList()
            }
            // The team paging fields come from the group page, while personal agents are returned
            // unpaged.
            DiscoverCommunityPayload(
                teams = groupPageData.items,
                personalAgents = publicAgentList,
                teamTotal = groupPageData.total,
                teamPage = groupPageData.page,
                teamPageSize = groupPageData.pageSize
            )
        }
    }

    suspend fun claimAgentTeam(
        team: AgentTeam,
        customTeamName: String = "",
        customTeamDescription: String = ""
    ): ClaimAgentTeamResult {
        // Checked before call, so a logged-out user gets the localized hint without any request.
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
        // The team's id is sent as the public group id, so a blank id is rejected before the
        // request.
        val publicGroupId = team.id.trim()
        if (publicGroupId.isBlank()) {
            throw IllegalArgumentException("public_group_id empty")
        }
        return call {
            val response = ApiProvider.apiService.claimPublicGroup(
                publicGroupId = publicGroupId,
                groupName = team.name,
                retryFailed = retryFailed
            )
            // Blank response fields fall back to the request values. Both teamName and groupName
            // come from the response's groupName, with team.name as the fallback.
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

    /**
     * The default asks the server for 6 query suggestions for the logged-in user.
     */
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
        // The query is trimmed before the blank check, so a topic of only spaces is rejected with
        // the topic-required message.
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
        // Checks run in a fixed order: login, topic, group name, then a positive host agent id.
        // The agents list is passed through unchecked.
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
        // Zero or negative host ids are rejected. For example, 0 throws "host_agent_id empty".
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
            // groupId is trimmed but may still be blank. The normalized query becomes the prompt,
            // and a blank server group name falls back to the requested name.
            SmartGroupCreateLaunchResult(
                groupId = response.groupId.trim(),
                groupName = response.groupName.trim().ifBlank { normalizedGroupName },
                prompt = normalizedQuery
            )
        }
    }

    /**
     * Returns null when no team of the user matches or no group can be found for the matched
     * teams.
     */
    suspend fun resolveClaimedTeamGroup(
        templateTeamId: String,
        claimedTeamId: String = "",
        expectedTeamName: String = ""
    ): ClaimAgentTeamResult? {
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
        // Only positive template ids can be claimed, and this check also runs outside call.
        if (agent.publicAgentId <= 0) {
            throw IllegalArgumentException(L10n.text(R.string.pages_discover_public_agent_param_error))
        }
        return call {
            // A blank name falls back to the id. For example, publicAgentId 42 with a blank name
            // is sent as "Agent_42".
            val requestName = agent.name.trim().ifBlank { "Agent_${agent.publicAgentId}" }
            val requestAvatar = agent.avatar.trim()
            val createdClaw = ApiProvider.apiService.createPublicAgentClaw(
                userId = userId,
                publicAgentId = agent.publicAgentId,
                name = requestName,
                avatarUrl = requestAvatar
            )
            // The raw claw status is normalized once and then reused for both flags. deployReady
            // needs a non-blank status that LobsterStatus.isEnterable accepts, and deployFailed is
            // true only for failed, inactive or deleted.
            val status = normalizeDeployStatus(createdClaw.status)
            ClaimPublicAgentResult(
                clawId = createdClaw.id,
                clawName = createdClaw.name.ifBlank { requestName },
                pipelineId = createdClaw.pipelineId.trim(),
                lobsterStatus = status,
                deployReady = status.isNotBlank() && LobsterStatus.isEnterable(status),
                deployFailed = isDeployFailureStatus(status)
            )
        }
    }

    /**
     * Returns null for a blank claw id, or when neither the user's profile nor a pipeline lookup
     * yields a state.
     */
    suspend fun resolvePublicAgentDeployState(
        clawId: String,
        pipelineIdHint: String = ""
    ): PublicAgentDeployState? {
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
            // Returns the lobsters of the logged-in user, so a blank id never reaches this
            // request.
            ApiProvider.apiService.getLobsters(userId = userId)
        }
    }

    suspend fun getShareableAgents(): List<ClawProfile> {
        return call {
            // Runs the login-checked getOwnedAgents and keeps only profiles for which
            // canShareAgent is true.
            getOwnedAgents().filter { agent -> canShareAgent(agent) }
        }
    }

    suspend fun getShareAgentDetail(agentId: String): ShareAgentDetail {
        // No login check here. The id is trimmed and sent to the server only if it is non-blank.
        val normalizedAgentId = agentId.trim()
        if (normalizedAgentId.isBlank()) {
            throw IllegalArgumentException("agent_id empty")
        }
        return call {
            ApiProvider.apiService.getShareAgentDetail(agentId = normalizedAgentId)
        }
    }

    suspend fun shareAgent(request: ShareAgentSubmitRequest) {
        // agentId and name are trimmed and must be non-blank. The request is then copied with the
        // other text fields normalized.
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
                    description = request.description.trim().take(SHARE_DESCRIPTION_MAX_LENGTH),
                    avatarUrl = request.avatarUrl.trim(),
                    quickCommands = normalizeQuickCommands(request.quickCommands)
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
        // The publish status is lowercased with Locale.ROOT, so the result does not depend on the
        // device locale. For example, " Draft " becomes "draft", and blank becomes "published".
        val normalizedPublishStatus =
            request.publishStatus.trim().lowercase(Locale.ROOT).ifBlank { "published" }
        call {
            ApiProvider.apiService.updateShareAgent(
                request = request.copy(
                    agentId = normalizedAgentId,
                    name = normalizedName,
                    description = request.description.trim().take(SHARE_DESCRIPTION_MAX_LENGTH),
                    avatarUrl = request.avatarUrl.trim(),
                    quickCommands = normalizeQuickCommands(request.quickCommands),
                    publishStatus = normalizedPublishStatus
                )
            )
        }
    }

    suspend fun toggleShareAgent(agentId: String) {
        // Only the trimmed agent id is sent, and a blank id is rejected before call.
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
    }
}

/**
 * Gate read by shouldLoadPublicGroupsForDiscover. It is true, so the category alone decides
 * whether groups load.
 */
private const val DISCOVER_PUBLIC_GROUPS_ENABLED = true
/**
 * Share description and quick-command limits are applied by shareAgent, updateShareAgent and
 * normalizeQuickCommands.
 */
private const val SHARE_DESCRIPTION_MAX_LENGTH = 40
private const val SHARE_QUICK_COMMAND_MAX_COUNT = 3
private const val SHARE_QUICK_COMMAND_MAX_LENGTH = 40

/** 发现页智能体列表按分类分页加载，并关联当前用户已领取的龙虾。 */
internal suspend fun loadDiscoverAgentsFromReal(
    userId: String,
    page: Int,
    pageSize: Int,
    categoryName: String
): DiscoverAgentPage {
    // A failure here propagates, because this page is the required data.
    val publicPage = ApiProvider.apiService.getPublicAgentPage(page, pageSize, categoryName)
    val profiles = if (userId.isBlank()) {
        emptyList()
    } else {
        // A failed lobster fetch only loses the claimed markers, so the agent list still shows.
        runCatching { ApiProvider.apiService.getLobsters(userId) }.getOrDefault(emptyList())
    }
    // A profile's ownerPublicAgentId takes precedence over its own publicAgentId when it parses as
    // an Int. For example, " 17 " keys the profile under 17. Profiles with neither value are
    // dropped, and toMap keeps the last profile for a repeated id.
    val profileByAgentId = profiles.mapNotNull { profile ->
        val ownerAgentId = profile.ownerPublicAgentId.trim().toIntOrNull()
        when {
            ownerAgentId != null -> ownerAgentId to profile
            profile.publicAgentId != null && profile.publicAgentId > 0 -> profile.publicAgentId to profile
            else -> null
        }
    }.toMap()
    val agents = publicPage.items.map { agent ->
        val name = resolvePublicAgentTemplateName(agent).trim().ifBlank { "Agent_${agent.id}" }
        val avatar = resolvePublicAgentTemplateAvatar(agent)
        val profile = profileByAgentId[agent.id]
        // Quick commands are limited to the first three. Negative claim counts are clamped to 0 in
        // both usageText and claimCount. by takes the first non-blank of nickname, user id and the
        // literal "UniClaw". A card is official only when it is not user-created and has a blank
        // owner.
        DiscoverAgentCard(
            id = "public_agent_${agent.id}",
            publicAgentId = agent.id,
            name = name,
            description = agent.description.trim()
                .ifBlank { L10n.text(R.string.pages_discover_default_agent_description) },
            prompts = agent.quickCommands.take(3),
            usageText = "已有${agent.claimCount.coerceAtLeast(0)}人使用",
            by = discoverFirstNonBlank(agent.byNickname, agent.byUserId, "UniClaw"),
            avatar = avatar,
            ownerUserId = agent.ownerUserId,
            model = agent.model,
            enabled = agent.enabled,
            source = if (agent.userCreated) "shared" else "uniclaw",
            category = agent.category.trim(),
            claimCount = agent.claimCount.coerceAtLeast(0),
            claimedLobsterId = profile?.id.orEmpty(),
            claimedLobsterStatus = profile?.status.orEmpty(),
            isOfficial = !agent.userCreated && agent.ownerUserId.trim().isBlank()
        )
    }
    // Records the id and avatar pair of every card on this page, including cards whose avatar
    // resolved to blank.
    PublicAgentAvatarSync.rememberAll(agents.map { it.publicAgentId to it.avatar })
    // Categories stay empty here and are filled in by getDiscoverAgentPage. The paging values are
    // the server's.
    return DiscoverAgentPage(
        items = agents,
        categories = emptyList(),
        total = publicPage.total,
        page = publicPage.page,
        pageSize = publicPage.pageSize
    )
}

/**
 * Returns the first value that is non-blank after trimming, or "" if none is. For example, ("  ",
 * "u1", "UniClaw") gives "u1".
 */
private fun discoverFirstNonBlank(vararg values: String): String =
    values.firstNotNullOfOrNull { value -> value.trim().takeIf { it.isNotBlank() } }.orEmpty()

/**
 * Unlike discoverFirstNonBlank, this skips values that are not URL- or URI-like, so a bare emoji
 * or plain text is passed over.
 */
private fun discoverFirstImageUriOrUrl(vararg values: String): String =
    values.firstNotNullOfOrNull { value ->
        value.trim().takeIf { it.isDiscoverImageUriOrUrl() }
    }.orEmpty()

/**
 * A blank string is never treated as an image reference.
 */
private fun String.isDiscoverImageUriOrUrl(): Boolean {
    if (isBlank()) return false
    val normalized = trim().lowercase(Locale.ROOT)
    return normalized.startsWith("http://") ||
        normalized.startsWith("https://") ||
        normalized.startsWith("content://") ||
        normalized.startsWith("file://") ||
        normalized.startsWith("data:image/")
}

/** 发现页团队列表优先加载公开群聊，没有结果时按公开团队模板拼装卡片并标记已领取状态。 */
internal suspend fun loadAgentTeamsFromReal(
    userId: String,
    categoryName: String,
    page: Int,
    pageSize: Int
): DiscoverAgentTeamPage {
    // The same category gate as in getCommunityPayload, so a direct call with another category
    // still returns the empty page.
    if (!categoryName.shouldLoadPublicGroupsForDiscover()) {
        return EmptyDiscoverAgentTeamPage
    }
    // Page and size are clamped to at least 1. For example, a page of 0 is requested as page 1.
    val groupPage = ApiProvider.apiService.getPublicGroups(
        page = page.coerceAtLeast(1),
        pageSize = pageSize.coerceAtLeast(1),
        category = categoryName.toPublicGroupCategoryForApi()
    )
    // The server group page is used as-is when it has items or a positive total, or when the
    // category is recommended or AI group. The public-team template path below is built only when
    // none of these holds.
    if (
        groupPage.items.isNotEmpty() ||
        groupPage.total > 0 ||
        categoryName.isDiscoverRecommendCategoryForApi() ||
        categoryName.isDiscoverAiGroupCategoryForApi()
    ) {
        return groupPage.toDiscoverAgentTeamPage()
    }

    // Unlike the agent templates below, a failure of this request propagates.
    val publicTeams = ApiProvider.apiService.getPublicTeams()
    // Agent templates are used only to fill member avatars, so a failure yields none. Ids of 0 or
    // less are dropped.
    val publicAgentTemplates = runCatching { ApiProvider.apiService.getPublicAgents(categoryName) }
        .getOrNull()
        .orEmpty()
        .filter { it.id > 0 }
    // Keyed by the id as text, to match the string member ids of team templates.
    val publicAgentTemplateById = publicAgentTemplates.associateBy { it.id.toString() }
    // Keyed by trimmed, lowercased name. A repeated name keeps the last template.
    val publicAgentTemplateByName = publicAgentTemplates
        .mapNotNull { agent ->
            resolvePublicAgentTemplateName(agent)
                .trim()
                .lowercase(Locale.ROOT)
                .takeIf { it.isNotBlank() }
                ?.let { it to agent }
        }
        .toMap()
    // Claimed teams are needed to mark templates as claimed, and a failure here propagates.
    val claimedTeams = if (userId.isBlank()) {
        emptyList()
    } else {
        ApiProvider.apiService.getTeams(userId)
    }
    // A group failure is kept as a Result, so it can change the filtering below instead of
    // aborting.
    val groupsResult = if (userId.isBlank()) {
        Result.success(emptyList<GroupInfo>())
    } else {
        runCatching { ApiProvider.apiService.getGroups(userId) }
    }
    // When groups are known, claimed teams pass through TeamLobsterVisibility.filterVisibleTeams.
    // If the group fetch failed, every claimed team counts.
    val visibleTeams = if (groupsResult.isSuccess) {
        TeamLobsterVisibility.filterVisibleTeams(claimedTeams, groupsResult.getOrDefault(emptyList()))
    } else {
        claimedTeams
    }
    // A template counts as claimed if a visible team points to its id through publicTermId, or has
    // the same trimmed name.
    val claimedTemplateIds = visibleTeams
        .mapNotNull { it.publicTermId.trim().takeIf(String::isNotBlank) }
        .toSet()
    val claimedTeamNames = visibleTeams
        .map { it.name.trim() }
        .filter { it.isNotBlank() }
        .toSet()
    // Each template becomes one card. claimedCount is fixed at 0 and isRecommended is true on this
    // path.
    val teams = publicTeams.map { publicTeam ->
        AgentTeam(
            id = publicTeam.id,
            name = publicTeam.name,
            description = publicTeam.description.ifBlank {
                // The fallback applies only to the description, while slogan keeps the raw,
                // possibly blank text.
                L10n.text(R.string.pages_discover_default_team_description)
            },
            slogan = publicTeam.description,
            avatar = discoverFirstImageUriOrUrl(publicTeam.avatar),
            tags = listOf(
                if (publicTeam.enabled) {
                    ""
                } else {
                    // The only possible tag is the unavailable marker, shown for a disabled
                    // template.
                    L10n.text(R.string.pages_discover_unavailable)
                }
            ).filter { it.isNotBlank() },
            members = publicTeam.memberAgents.mapIndexed { index, member ->
                val memberAgentId = safeTrim(member.id)
                val memberAgentName = safeTrim(member.name)
                // A non-blank member id is looked up only by id. If that misses, the result is
                // null and the name is not tried. The name is used only when the id is blank.
                val publicAgentTemplate = when {
                    memberAgentId.isNotBlank() -> publicAgentTemplateById[memberAgentId]
                    memberAgentName.isNotBlank() ->
                        publicAgentTemplateByName[memberAgentName.lowercase(Locale.ROOT)]
                    else -> null
                }
                // The member's own avatar is used if it is URL-like, then the template's.
                // Otherwise the result is "".
                val resolvedAvatar = discoverFirstImageUriOrUrl(
                    member.avatar,
                    publicAgentTemplate?.let { resolvePublicAgentTemplateAvatar(it) }.orEmpty()
                )
                // The synthetic id uses the member id or, when that is blank, the index. For
                // example, team "t1" with a blank-id member at index 2 gives "template_t1_2". The
                // first member is treated as host.
                AgentTeamMember(
                    agentId = "template_${publicTeam.id}_${member.id.ifBlank { index.toString() }}",
                    name = member.name,
                    avatar = resolvedAvatar,
                    role = "Agent",
                    responsibility = L10n.text(R.string.pages_discover_default_team_member_responsibility),
                    isHost = index == 0
                )
            },
            claimed = publicTeam.id in claimedTemplateIds ||
                safeTrim(publicTeam.name) in claimedTeamNames,
            enabled = publicTeam.enabled,
            hostAgentName = publicTeam.memberAgents.firstOrNull()?.name.orEmpty(),
            defaultQuery = makeDefaultPublicGroupQuery(
                name = publicTeam.name,
                description = publicTeam.description
            ),
            claimedCount = 0,
            isRecommended = true
        )
    }
    // The template path is a single unpaged page. For example, 5 templates give total 5, page 1,
    // pageSize 5.
    return DiscoverAgentTeamPage(
        items = teams,
        total = teams.size,
        page = 1,
        pageSize = teams.size
    )
}

/**
 * The total is raised to at least the item count. For example, a server total of 0 with 3 items
 * gives 3. The page is raised to at least 1.
 */
private fun PublicGroupPage.toDiscoverAgentTeamPage(): DiscoverAgentTeamPage {
    val teams = items.map { publicGroupToAgentTeam(it) }
    return DiscoverAgentTeamPage(
        items = teams,
        total = total.coerceAtLeast(items.size),
        page = page.coerceAtLeast(1),
        pageSize = pageSize.coerceAtLeast(0)
    )
}

private fun publicGroupToAgentTeam(group: PublicGroupTemplate): AgentTeam {
    // The host is the first member flagged as group-chat host, else the first member. It is null
    // for an empty member list, which leaves hostAgentName blank.
    val hostAgent = group.memberAgents.firstOrNull { it.isGroupChatHost } ?: group.memberAgents.firstOrNull()
    return AgentTeam(
        id = group.id,
        name = group.name,
        description = group.description.ifBlank { L10n.text(R.string.pages_discover_default_team_description) },
        slogan = group.description,
        avatar = discoverFirstImageUriOrUrl(group.avatarUrl, group.icon),
        tags = listOf(group.category).filter { it.isNotBlank() },
        members = group.memberAgents.map { member ->
            val memberAgentId = member.id
                .takeIf { it > 0 }
                ?.toString()
                .orEmpty()
                .ifBlank { member.agentId }
            AgentTeamMember(
                agentId = memberAgentId,
                name = member.name,
                avatar = discoverFirstImageUriOrUrl(member.avatarUrl),
                role = if (member.isGroupChatHost) {
                    // The role label follows the host flag.
                    L10n.text(R.string.pages_discover_team_host_role)
                } else {
                    L10n.text(R.string.pages_discover_team_expert_role)
                },
                responsibility = member.description.ifBlank {
                    L10n.text(R.string.pages_discover_default_team_member_responsibility)
                },
                isHost = member.isGroupChatHost
            )
        },
        claimed = group.isJoined,
        enabled = group.enabled,
        category = group.category,
        joinedGroupId = group.joinedGroupId,
        defaultQuery = makeDefaultPublicGroupQuery(group.name, group.description),
        hostAgentName = hostAgent?.name.orEmpty(),
        claimedCount = group.joinCount,
        isRecommended = group.isRecommended,
        isPublicGroup = true
    )
}

/**
 * Builds the default prompt for a group card.
 */
private fun makeDefaultPublicGroupQuery(name: String, description: String): String {
    // A non-blank description wins. Otherwise a sentence built around the trimmed name is used,
    // and when the name is blank too, a fixed generic sentence.
    return description.trim().ifBlank {
        name.trim().takeIf { it.isNotBlank() }
            ?.let { "我想开一局${it}，先帮我展开讨论" }
            ?: "我想开个 AI 局，帮我展开讨论"
    }
}

/** 广场智能体列表按名称关联当前用户已领取龙虾的部署状态。 */
internal suspend fun loadPublicAgentsFromReal(
    userId: String,
    categoryName: String = ""
): List<CommunityLobster> {
    // Ids of 0 or less are dropped. Unlike in the team loader, a failure to fetch templates
    // propagates.
    val templates = ApiProvider.apiService.getPublicAgents(categoryName).filter { it.id > 0 }
    // Claims are matched to templates by trimmed, lowercased name only, because lobsters carry no
    // template id on this path.
    val claimedByName = if (userId.isBlank()) {
        emptyMap()
    } else {
        ApiProvider.apiService.getLobsters(userId)
            .mapNotNull { claw ->
                val normalizedName = claw.name.trim().lowercase(Locale.ROOT)
                normalizedName.takeIf { it.isNotBlank() }?.let {
                    // Example: a status normalized to "creating" gives ready false, failed false
                    // and deploying true. "completed" is ready only if LobsterStatus.isEnterable
                    // accepts it.
                    val status = normalizeDeployStatus(claw.status)
                    val ready = status.isNotBlank() && LobsterStatus.isEnterable(status)
                    val failed = isDeployFailureStatus(status)
                    PublicAgentClaimSnapshot(
                        normalizedName = it,
                        clawId = claw.id.trim(),
                        pipelineId = claw.pipelineId.trim(),
                        lobsterStatus = status,
                        ready = ready,
                        deploying = !ready && !failed,
                        createdAt = claw.createdAt
                    )
                }
            }
            .groupBy { it.normalizedName }
            .mapValues { entry ->
                entry.value.maxWithOrNull(
                    compareBy<PublicAgentClaimSnapshot>({ it.statusRank() }, { it.createdAtKey() })
                ) ?: PublicAgentClaimSnapshot()
            }
    }
    val agents = templates.map { template ->
        val name = resolvePublicAgentTemplateName(template).ifBlank { "Agent_${template.id}" }
        // The template name is lowercased here to match the keys of claimedByName.
        val status = claimedByName[name.lowercase(Locale.ROOT)]
        val theme = safeTrim(template.identity.theme)
        // Arguments are positional, so their order must follow the CommunityLobster constructor.
        // When no avatar is found, the first character of the name stands in. Tags hold the
        // unavailable marker and the theme, with blanks removed. The category is lowercased.
        CommunityLobster(
            "public_agent_${template.id}",
            template.id,
            name,
            resolvePublicAgentTemplateAvatar(template).ifBlank { name.take(1) },
            safeTrim(template.description)
                .ifBlank { L10n.text(R.string.pages_discover_default_agent_description) },
            safeTrim(template.model),
            listOf(
                if (template.enabled) {
                    ""
                } else {
                    L10n.text(R.string.pages_discover_unavailable)
                },
                theme
            ).filter { it.isNotBlank() },
            safeTrim(template.category).lowercase(Locale.ROOT),
            theme,
            null,
            template.enabled,
            status?.deploying == true,
            status?.clawId.orEmpty(),
            status?.pipelineId.orEmpty(),
            status?.lobsterStatus.orEmpty(),
            status?.ready == true
        )
    }
    // Records the id and avatar pair of every agent card, as the discover agent page does.
    PublicAgentAvatarSync.rememberAll(agents.map { it.publicAgentId to it.avatar })
    return agents
}

internal suspend fun resolvePublicAgentDeployStateByReal(
    userId: String,
    clawId: String,
    pipelineIdHint: String
): PublicAgentDeployState? {
    // A blank claw id returns null before any request.
    val normalizedClawId = clawId.trim().ifBlank { return null }
    // Failures of the lobster fetch propagate, and the profile is matched on its trimmed id.
    val claw = ApiProvider.apiService.getLobsters(userId)
        .firstOrNull { it.id.trim() == normalizedClawId }
    if (claw != null) {
        // A known profile always yields a state, possibly refined by a pipeline check.
        return resolvePublicAgentDeployStateFromProfile(claw, pipelineIdHint)
    }
    // With no profile, the pipeline hint is the only way left, so a blank hint returns null.
    val pid = pipelineIdHint.trim().ifBlank { return null }
    // A failed pipeline lookup also returns null instead of throwing.
    val status = runCatching { ApiProvider.apiService.getPipelineStatus(pid) }
        .getOrNull()
        ?: return null
    val normalizedStatus = normalizeDeployStatus(status.status)
    // No profile was found, so clawName stays blank. The pipeline id comes from the status,
    // falling back to the hint.
    return PublicAgentDeployState(
        clawId = normalizedClawId,
        clawName = "",
        pipelineId = status.pipelineId.trim().ifBlank { pid },
        lobsterStatus = normalizedStatus,
        ready = normalizedStatus.isNotBlank() && LobsterStatus.isEnterable(normalizedStatus),
        failed = isDeployFailureStatus(normalizedStatus)
    )
}

private suspend fun resolvePublicAgentDeployStateFromProfile(
    profile: ClawProfile,
    pipelineIdHint: String
): PublicAgentDeployState {
    // The profile's own pipeline id is preferred over the caller's hint.
    var pipelineId = profile.pipelineId.trim().ifBlank { pipelineIdHint.trim() }
    var status = normalizeDeployStatus(profile.status)
    var isReady = status.isNotBlank() && LobsterStatus.isEnterable(status)
    var isFailed = isDeployFailureStatus(status)
    // The pipeline is queried only while the profile status is neither ready nor failed and a
    // pipeline id exists. A failed query keeps the profile's values.
    if (!isReady && !isFailed && pipelineId.isNotBlank()) {
        runCatching { ApiProvider.apiService.getPipelineStatus(pipelineId) }
            .getOrNull()
            ?.let {
                // A blank pipeline id in the status keeps the current id.
                pipelineId = it.pipelineId.trim().ifBlank { pipelineId }
                status = normalizeDeployStatus(it.status)
                isReady = status.isNotBlank() && LobsterStatus.isEnterable(status)
                isFailed = isDeployFailureStatus(status)
            }
    }
    return PublicAgentDeployState(
        clawId = profile.id.trim(),
        clawName = profile.name.trim(),
        pipelineId = pipelineId,
        lobsterStatus = status,
        ready = isReady,
        failed = isFailed
    )
}

/** 按公开模板领取团队，并解析团队对应的群聊。 */
internal suspend fun claimAgentTeamByReal(
    userId: String,
    team: AgentTeam,
    customTeamName: String,
    customTeamDescription: String
): ClaimAgentTeamResult {
    // The template is matched by id first, then by trimmed name. If neither matches, a localized
    // IllegalStateException is thrown.
    val publicTeams = ApiProvider.apiService.getPublicTeams()
    val publicTeam = publicTeams
        .firstOrNull { it.id == team.id }
        ?: publicTeams
            .firstOrNull { it.name.trim() == team.name.trim() }
        ?: throw IllegalStateException(L10n.text(R.string.pages_discover_team_template_not_found))
    // The team name is the trimmed custom name, then the template name, then the card name. The
    // description is the custom one, then the template's.
    val teamName = customTeamName.trim().ifBlank {
        publicTeam.name.ifBlank { team.name }
    }
    val teamDescription = customTeamDescription.trim()
        .ifBlank { publicTeam.description }
    // publicTermId links the new team to its template, which is what the discover list later uses
    // to mark it claimed.
    val claimedTeam = ApiProvider.apiService.createTeam(
        userId = userId,
        name = teamName,
        description = teamDescription,
        publicTermId = publicTeam.id
    )
    // The team is re-read to pick up server-side fields such as linkedGroupId. If that fails, the
    // team from createTeam is used.
    val latestTeam = runCatching { ApiProvider.apiService.getTeamInfo(userId, claimedTeam.id) }
        .getOrElse { claimedTeam }
    // ensureTeamGroupForMock returns null outside mock mode, so a team without a group then yields
    // blank group fields.
    val groupInfo = resolveTeamGroup(userId, latestTeam)
        ?: ensureTeamGroupForMock(userId, latestTeam, teamName)
    // In mock mode the group fields are always blank, even when a group was created.
    return ClaimAgentTeamResult(
        teamId = latestTeam.id,
        teamName = latestTeam.name,
        groupId = if (AppConfig.isMockMode) "" else groupInfo?.id.orEmpty(),
        groupName = if (AppConfig.isMockMode) "" else groupInfo?.name.orEmpty()
    )
}

/**
 * 查找已领取团队对应的群聊。
 *
 * 优先顺序：
 * 1)团队 ID
 * 2)模板 ID
 * 3)团队名称
 */
internal suspend fun resolveClaimedTeamGroupByReal(
    userId: String,
    templateTeamId: String,
    claimedTeamId: String,
    expectedTeamName: String
): ClaimAgentTeamResult? {
    val normalizedTemplateTeamId = templateTeamId.trim()
    val normalizedClaimedTeamId = claimedTeamId.trim()
    val normalizedExpectedTeamName = expectedTeamName.trim()
    // Failures of the team fetch propagate. An empty list returns null.
    val teams = ApiProvider.apiService.getTeams(userId)
    if (teams.isEmpty()) return null

    // Only the first non-blank key is applied: claimed id, else template id, else name. If that
    // key finds nothing, the result is null and the other keys are not tried.
    val candidateTeams = when {
        normalizedClaimedTeamId.isNotBlank() ->
            teams.filter { it.id == normalizedClaimedTeamId }
        normalizedTemplateTeamId.isNotBlank() ->
            teams.filter { it.publicTermId.trim() == normalizedTemplateTeamId }
        normalizedExpectedTeamName.isNotBlank() ->
            teams.filter { it.name.trim() == normalizedExpectedTeamName }
        else -> emptyList()
    }.distinctBy { it.id }
    if (candidateTeams.isEmpty()) return null

    // The first candidate whose group resolves wins. Candidates without a group are skipped.
    val matchedTeam = candidateTeams.firstNotNullOfOrNull { team ->
        resolveTeamGroup(userId, team)?.let { team to it }
    } ?: return null
    val (team, groupInfo) = matchedTeam
    return ClaimAgentTeamResult(
        teamId = team.id,
        teamName = team.name,
        groupId = groupInfo.id,
        groupName = groupInfo.name
    )
}

/** 先按团队关联的群 ID 查找，找不到时按团队名称匹配用户的群聊。 */
private suspend fun resolveTeamGroup(userId: String, team: Team): GroupInfo? {
    // The linked group id is tried first, and a failed lookup falls through to the name match.
    if (team.linkedGroupId.trim().isNotBlank()) {
        val directGroup = runCatching {
            ApiProvider.apiService.getGroupInfo(userId, team.linkedGroupId.trim())
        }.getOrNull()
        if (directGroup != null) return directGroup
    }

    // The name match is exact and case-sensitive after trimming, and a blank team name never
    // matches. Failures of getGroups propagate.
    return ApiProvider.apiService.getGroups(userId)
        .firstOrNull { group -> team.name.trim().isNotBlank() && group.name.trim() == team.name.trim() }
}

private suspend fun ensureTeamGroupForMock(
    userId: String,
    team: Team,
    fallbackName: String
): GroupInfo? {
    // Outside mock mode no group is created and null is returned.
    if (!AppConfig.isMockMode) return null
    // The name is the team name, then the fallback, then a localized default.
    val groupName = team.name.trim()
        .ifBlank { fallbackName.trim() }
        .ifBlank { L10n.text(R.string.pages_contacts_team_group_name_default) }
    // A failed creation yields null instead of aborting the claim.
    return runCatching {
        ApiProvider.apiService.createGroup(
            userId = userId,
            name = groupName,
            memberIds = emptyList(),
            type = GroupType.PUBLIC
        )
    }.getOrNull()
}

/**
 * Folds any raw deploy status into "", "completed", "failed", "creating", "inactive" or "deleted".
 */
internal fun normalizeDeployStatus(raw: String): String {
    val normalized = LobsterStatus.normalize(raw)
    // Order matters: the exact values are kept first, so "inactive" is not caught by the "active"
    // check. Failure words are checked before success words, so a value containing both "error"
    // and "done" becomes "failed". Anything unrecognized, such as "pending", becomes "creating".
    return when {
        normalized.isBlank() -> ""
        normalized == "completed" ||
            normalized == "failed" ||
            normalized == "creating" ||
            normalized == "inactive" ||
            normalized == "deleted" -> normalized
        normalized.contains("fail") || normalized.contains("error") -> "failed"
        normalized.contains("complete") ||
            normalized.contains("success") ||
            normalized.contains("succeed") ||
            normalized.contains("ready") ||
            normalized.contains("done") ||
            normalized.contains("active") -> "completed"
        else -> "creating"
    }
}

/**
 * Expects an already normalized status. "creating", "completed" and "" are not failures.
 */
internal fun isDeployFailureStatus(normalizedStatus: String): Boolean =
    normalizedStatus == "failed" || normalizedStatus == "inactive" || normalizedStatus == "deleted"

/**
 * Maps null to "", and trims otherwise.
 */
private fun safeTrim(value: String?): String = value?.trim().orEmpty()

/**
 * A blank category counts as recommended, so the default discover tab loads both groups and
 * agents.
 */
private fun String.isDiscoverRecommendCategoryForApi(): Boolean =
    trim().lowercase(Locale.ROOT) in setOf("", "推荐", "recommended", "recommend")

/**
 * The AI-group aliases are compared after trimming and lowercasing.
 */
private fun String.isDiscoverAiGroupCategoryForApi(): Boolean =
    trim().lowercase(Locale.ROOT) in setOf("ai 群聊", "ai群聊", "ai_group", "ai-group", "group_chat", "groupchat")

/**
 * True for the recommended and AI-group categories while the gate constant is on.
 */
internal fun String.shouldLoadPublicGroupsForDiscover(): Boolean =
    DISCOVER_PUBLIC_GROUPS_ENABLED &&
        (isDiscoverRecommendCategoryForApi() || isDiscoverAiGroupCategoryForApi())

/**
 * False only for the AI-group category, including when a blank string is passed.
 */
internal fun String.shouldLoadPublicAgentsForDiscover(): Boolean =
    !isDiscoverAiGroupCategoryForApi()

/**
 * Recommended aliases are sent as the single server value "推荐", and the AI-group aliases as a
 * blank category. Other categories are only trimmed.
 */
private fun String.toPublicGroupCategoryForApi(): String = when {
    isDiscoverRecommendCategoryForApi() -> "推荐"
    isDiscoverAiGroupCategoryForApi() -> ""
    else -> trim()
}

/**
 * Commands are trimmed and cut before blanks are dropped, and the first three survivors are kept.
 * For example, ["  a ", "", "b", "c", "d"] gives ["a", "b", "c"].
 */
internal fun normalizeQuickCommands(commands: List<String>): List<String> =
    commands
        .map { it.trim().take(SHARE_QUICK_COMMAND_MAX_LENGTH) }
        .filter { it.isNotBlank() }
        .take(SHARE_QUICK_COMMAND_MAX_COUNT)

/**
 * isShareable is compared with true, so null counts as not shareable. A non-blank
 * ownerPublicAgentId also allows sharing.
 */
internal fun canShareAgent(profile: ClawProfile): Boolean =
    profile.isShareable == true || profile.ownerPublicAgentId.trim().isNotBlank()

/**
 * The identity name is preferred over the template's own name. Both are trimmed.
 */
private fun resolvePublicAgentTemplateName(template: PublicAgentTemplate): String =
    safeTrim(template.identity.name)
        .ifBlank { safeTrim(template.name) }

/**
 * The first URL-like value among the four is taken.
 */
private fun resolvePublicAgentTemplateAvatar(template: PublicAgentTemplate): String =
    discoverFirstImageUriOrUrl(
        template.avatarUrl,
        template.avatar,
        template.identity.avatar,
        template.identity.emoji
    ).ifBlank {
        // If none of the four is URL-like, the first non-blank raw value is returned, so an emoji
        // can still become the avatar.
        safeTrim(template.avatarUrl)
            .ifBlank { safeTrim(template.avatar) }
            .ifBlank { safeTrim(template.identity.avatar) }
            .ifBlank { safeTrim(template.identity.emoji) }
    }

/**
 * Uses page 0 and pageSize 0, which the loaded pages never have, because they clamp page to at
 * least 1.
 */
internal val EmptyDiscoverAgentTeamPage = DiscoverAgentTeamPage(items = emptyList(), total = 0, page = 0, pageSize = 0)
