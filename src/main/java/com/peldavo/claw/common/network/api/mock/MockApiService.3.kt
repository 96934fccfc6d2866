package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.LobsterClawStatusItem
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import java.util.UUID
import kotlinx.coroutines.delay

object MockApiService : ApiService {

    private val claws: MutableMap<String, MutableList<ClawProfile>> = mutableMapOf()

    private val pipelineRuntimeStateById = mutableMapOf<String, MockPipelineRuntimeState>()

    private fun ClawProfile.toLobsterClawStatusItem(userId: String): LobsterClawStatusItem {
        val normalizedStatus = LobsterStatus.normalize(status)
        // A blank botId falls back to "main" for a main-type claw and to the claw's own id
        // otherwise.
        val resolvedBotId = botId.trim().ifBlank {
            if (lobsterType.trim().equals("main", ignoreCase = true)) "main" else id
        }
        val resolvedLobsterType = lobsterType.trim().ifBlank { "agent" }
        // Only a completed status is reported as persisted.
        return LobsterClawStatusItem(
            id = id,
            botId = resolvedBotId,
            lobsterType = resolvedLobsterType,
            status = normalizedStatus,
            persisted = normalizedStatus == "completed",
            userId = "user-$userId",
        )
    }

    override suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult {
        delay(120L)
        val normalizedPipelineId = pipelineId.trim()
        val hasRuntimeState = pipelineRuntimeStateById.containsKey(normalizedPipelineId)
        val status = when {
            // The main pipeline, any id with stored runtime state and any id with the public
            // prefix get a resolved status. Every other id reports completed at once.
            normalizedPipelineId == "mock_pipe_main_338" -> resolveMockPipelineStatus(normalizedPipelineId)
            hasRuntimeState -> resolveMockPipelineStatus(normalizedPipelineId)
            normalizedPipelineId.startsWith("mock_pipe_public_") -> resolveMockPipelineStatus(normalizedPipelineId)
            else -> "completed"
        }
        // Echoes the caller's untrimmed pipelineId, even though the lookup used the trimmed one.
        return PipelineStatusResult(
            pipelineId = pipelineId,
            status = status,
            message = "",
        )
    }

    override suspend fun getLobsterClawStatus(): List<LobsterClawStatusItem> {
        delay(120L)
        val userId = currentMockUserId()
        // A blank user gets an empty list and no seeding.
        if (userId.isBlank()) return emptyList()
        return claws[userId].orEmpty()
            .map(::applyMockLobsterStatus)
            .map { it.toLobsterClawStatusItem(userId) }
    }

    override suspend fun createClaw(userId: String, request: AdoptClawRequest): ClawProfile {
        delay(320L)
        val profile = getProfile(userId)
        // An account with an email but no phone is refused before the name is checked.
        if (profile.email.trim().isNotBlank() && profile.phone.trim().isBlank()) {
            error(L10n.text(R.string.error_phone_not_bound))
        }
        val resolvedName = request.name.trim()
        require(resolvedName.isNotBlank()) { L10n.text(R.string.error_claw_name_required) }
        // Length is counted after trimming, so "  abc  " counts as 3.
        require(resolvedName.length <= 12) {
            L10n.text(R.string.error_claw_name_too_long)
        }

        // The id is "lobster_" plus the first 12 hex digits of a dash-free UUID. The pipeline id
        // takes the first 8 UUID characters, which hold no dash. The botId embeds the name, so two
        // claws with the same name share a botId.
        val newClaw = ClawProfile(
            id = "lobster_${UUID.randomUUID().toString().replace("-", "").take(12)}",
            name = resolvedName,
            avatarUrl = request.avatarUrl,
            createdAt = System.currentTimeMillis(),
            status = "completed",
            botId = "mock_bot_${resolvedName}",
            pipelineId = "mock_pipe_${UUID.randomUUID().toString().take(8)}",
            lobsterType = request.lobsterType.trim().ifBlank { "main" },
            isBroadcasting = request.lobsterType.trim().equals("agent", ignoreCase = true),
        )
        claws.getOrPut(userId) { mutableListOf() }.add(newClaw)
        return newClaw
    }

    override suspend fun updateClaw(clawId: String, nickname: String, avatar: String): ClawProfile {
        delay(120L)
        val targetId = clawId.trim()
        require(targetId.isNotBlank()) { L10n.text(R.string.error_response_empty) }
        claws.forEach { (_, items) ->
            val index = items.indexOfFirst { it.id.trim().equals(targetId, ignoreCase = true) }
            if (index >= 0) {
                val old = items[index]
                val updated = old.copy(
                    name = nickname.trim().ifBlank { old.name },
                    avatarUrl = avatar.trim().ifBlank { old.avatarUrl },
                )
                items[index] = updated
                return updated
            }
        }
        // An unknown id yields a profile that is returned but never stored.
        return ClawProfile(
            id = targetId,
            name = nickname.trim(),
            avatarUrl = avatar.trim(),
            createdAt = System.currentTimeMillis(),
            status = MainAgentSupport.currentMainAgentStatus(),
        )
    }

    override suspend fun updateLobsterBasicInfo(lobsterId: String, nickname: String?, avatar: String?) {
        delay(120L)
        val targetId = lobsterId.trim()
        require(targetId.isNotBlank()) { L10n.text(R.string.error_response_empty) }
        val normalizedNickname = nickname?.trim()
        val normalizedAvatar = avatar?.trim()
        claws.forEach { (_, items) ->
            val index = items.indexOfFirst {
                it.id.trim().equals(targetId, ignoreCase = true) ||
                    it.botId.trim().equals(targetId, ignoreCase = true)
            }
            if (index >= 0) {
                val old = items[index]
                val updated = old.copy(
                    name = normalizedNickname?.takeIf { it.isNotBlank() } ?: old.name,
                    avatarUrl = normalizedAvatar?.takeIf { it.isNotBlank() } ?: old.avatarUrl,
                )
                items[index] = updated
                // An id that matches nothing leaves the store untouched and returns without error.
                return
            }
        }
    }

    override suspend fun getLobsters(userId: String): List<ClawProfile> {
        delay(140L)
        ensureSeedData(userId)
        val persistedClaws = claws[userId].orEmpty()
        val visibleClaws = persistedClaws
            .map(::applyMockLobsterStatus)
            .sortedByDescending { it.createdAt }
        if (visibleClaws.isNotEmpty()) {
            // Writes the mapped list back, so the stored order becomes newest first and the mapped
            // statuses are kept.
            claws[userId] = visibleClaws.toMutableList()
            return visibleClaws
        }

        // No stored lobsters for this user: hand back two demo entries without persisting them.
        val now = System.currentTimeMillis()
        // Demo ids are never stored, so updateClaw and updateLobsterBasicInfo cannot find them
        // later.
        val demoClaws = listOf(
            ClawProfile(
                id = "demo_lobster_1",
                name = L10n.text(R.string.mock_demo_lobster_name_1),
                avatarUrl = "",
                createdAt = now - 5 * 60_000L,
                status = "completed",
                lobsterType = "agent",
            ),
            ClawProfile(
                id = "demo_lobster_2",
                name = L10n.text(R.string.mock_demo_lobster_name_2),
                avatarUrl = "",
                createdAt = now - 32 * 60_000L,
                status = "completed",
                lobsterType = "agent",
            ),
        )
        return demoClaws
    }

}
