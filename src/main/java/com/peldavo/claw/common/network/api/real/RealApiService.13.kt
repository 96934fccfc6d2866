package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.ShareAgentDetail
import com.peldavo.claw.common.network.api.ShareAgentSubmitRequest
import com.peldavo.claw.common.network.api.ToggleShareAgentRequest
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.pages.teams.model.Team
import java.time.Instant

internal class RealApiService(
    private val clientSupplier: () -> ApiClient,
) : ApiService {

    /**
     * Re-read from the supplier on every access, so each call uses whatever client the supplier
     * returns at that moment.
     */
    private val backend: ClawBackendApi
        get() = clientSupplier().clawBackendApi

    private companion object {
        const val PUBLISH_STATUS_PUBLISHED = "published"
    }

    override suspend fun getShareAgentDetail(agentId: String): ShareAgentDetail {
        // Trimmed first, so an id made only of spaces is rejected with IllegalArgumentException
        // before any request is made.
        val normalizedAgentId = agentId.trim()
        require(normalizedAgentId.isNotBlank()) { "agent_id empty" }
        val payload = requireData(
            api = backend.getShareAgentDetail(
                ShareAgentDetailRequest(agentId = normalizedAgentId)
            ),
        )
        return payload.toShareAgentDetail()
    }

    override suspend fun shareAgent(request: ShareAgentSubmitRequest) {
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }
        val name = request.name.trim()
        require(name.isNotBlank()) { "name empty" }
        // Only agentId and name must be non-blank; description and avatarUrl may be sent as empty
        // strings after trimming.
        val payload = ShareAgentRequestPayload(
            agentId = agentId,
            name = name,
            description = request.description.trim(),
            avatarUrl = request.avatarUrl.trim(),
            quickCommands = normalizeQuickCommands(request.quickCommands),
        )
        val api = backend.shareAgent(payload)
        ensureSuccess(api)
    }

    override suspend fun updateShareAgent(request: UpdateShareAgentRequest) {
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }
        val name = request.name.trim()
        require(name.isNotBlank()) { "name empty" }
        val payload = UpdateShareAgentPayload(
            agentId = agentId,
            name = name,
            description = request.description.trim(),
            avatarUrl = request.avatarUrl.trim(),
            quickCommands = normalizeQuickCommands(request.quickCommands),
            publishStatus = request.publishStatus.trim().lowercase().ifBlank {
                // A blank status becomes "published", and any other value is sent lowercased, so "
                // Draft " goes out as "draft".
                PUBLISH_STATUS_PUBLISHED
            },
        )
        val api = backend.updateShareAgent(payload)
        ensureSuccess(api)
    }

    override suspend fun toggleShareAgent(request: ToggleShareAgentRequest) {
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }
        val payload = ToggleShareAgentPayload(
            agentId = agentId,
        )
        val api = backend.toggleShareAgent(payload)
        ensureSuccess(api)
    }

    override suspend fun getTeams(userId: String): List<Team> {
        val teams = requireData(
            backend.getTeamList(UserIdRequest(userId = userId)),
        ).toTeams()
        // No teams means no member lookups at all.
        if (teams.isEmpty()) return emptyList()

        // Fall back to the listed members when the member lookup fails or comes back empty.
        return teams.map { team ->
            val members = runCatching {
                getTeamMembers(userId = userId, teamId = team.id)
            }.getOrDefault(team.members)
            team.copy(members = members.ifEmpty { team.members })
        }
    }

    override suspend fun createTeam(
        userId: String,
        name: String,
        description: String?,
        publicTermId: String?,
    ): Team {
        val normalizedName = name.trim()
        require(normalizedName.isNotBlank()) { "team name is empty" }

        val payload = requireData(
            backend.createTeam(
                CreateTeamPayload(
                    userId = userId,
                    name = normalizedName,
                    description = description?.trim()?.takeIf { it.isNotBlank() },
                    publicTermId = publicTermId?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
        )

        val teamId = payload.extractTeamId()
        // A blank id gets a local placeholder id built from the current epoch millis, along with
        // the submitted name, description and public id.
        if (teamId.isBlank()) {
            return Team(
                id = "team_${System.currentTimeMillis()}",
                name = normalizedName,
                members = emptyList(),
                createdAt = Instant.now().toString(),
                updatedAt = Instant.now().toString(),
                team_desc = description.orEmpty(),
                public_id = publicTermId.orEmpty(),
            )
        }

        // If the follow-up lookup throws, the team is still returned with the id the create call
        // gave back and the submitted fields.
        return runCatching { getTeamInfo(userId = userId, teamId = teamId) }
            .getOrElse {
                Team(
                    id = teamId,
                    name = normalizedName,
                    members = emptyList(),
                    createdAt = Instant.now().toString(),
                    updatedAt = Instant.now().toString(),
                    team_desc = description.orEmpty(),
                    public_id = publicTermId.orEmpty(),
                )
            }
    }

}
