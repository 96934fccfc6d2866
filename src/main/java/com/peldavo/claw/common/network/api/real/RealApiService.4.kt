package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.LobsterClawStatusItem
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

class RealApiService : ApiService {

    override suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult {
        val data = getBackend().getPipelineStatus(PipelineStatusRequest(pipelineId)).requireData()
        return PipelineStatusResult(
            id = data.id.ifBlank { pipelineId },
            status = data.status,
            errorMessage = data.errorMessage,
        )
    }

    override suspend fun getLobsterClawStatus(): List<LobsterClawStatusItem> {
        val data = getBackend().getLobsterClawStatus(EmptyBodyRequest).requireData()
        return (data.orEmpty()).map { it.toLobsterClawStatusItem() }
    }

    override suspend fun createClaw(userId: String, request: AdoptClawRequest): ClawProfile {
        val payload = CreateLobsterRequest(
            userId = userId,
            nickname = request.name.trim(),
            avatar = request.avatarUrl.trim(),
            // A blank type falls back to the main lobster type.
            lobsterType = request.lobsterType.trim().ifBlank { "main" },
        )
        val data = getBackend().createLobster(payload).requireData()
        return data.toProfile()
    }

    override suspend fun updateClaw(clawId: String, nickname: String, avatar: String): ClawProfile {
        val payload = UpdateLobsterRequest(
            id = clawId.trim(),
            avatar = avatar.trim(),
            nickname = nickname.trim(),
        )
        getBackend().updateLobster(payload).ensureSuccess()
        val currentUserId = AuthState.userId().trim()
        // Without a signed-in user the list can't be queried, so the result is built from the
        // submitted values with the current time as createdAt.
        if (currentUserId.isBlank()) {
            return ClawProfile(
                id = clawId.trim(),
                nickname = nickname.trim(),
                avatar = avatar.trim(),
                createdAt = System.currentTimeMillis(),
                status = MainAgentSupport.currentMainAgentStatus(),
            )
        }
        // Reads the list back so the caller gets the stored profile. Ids match after trimming and
        // ignoring case; if none matches, a profile is built from the submitted values.
        return getLobsters(currentUserId).firstOrNull { it.id.trim().equals(clawId.trim(), ignoreCase = true) }
            ?: ClawProfile(
                id = clawId.trim(),
                nickname = nickname.trim(),
                avatar = avatar.trim(),
                createdAt = System.currentTimeMillis(),
                status = MainAgentSupport.currentMainAgentStatus(),
            )
    }

    override suspend fun updateLobsterBasicInfo(
        lobsterId: String,
        nickname: String?,
        avatar: String?,
    ) {
        val normalizedId = lobsterId.trim()
        // A blank id is rejected before any backend call.
        if (normalizedId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.common_error_unknown))
        }
        // A null nickname or avatar stays null rather than becoming blank; only present values are
        // trimmed.
        getBackend().updateLobster(
            UpdateLobsterRequest(
                id = normalizedId,
                avatar = avatar?.trim(),
                nickname = nickname?.trim(),
            )
        ).ensureSuccess()
    }

    override suspend fun getLobsters(userId: String): List<ClawProfile> {
        val data = getBackend().listLobsters(UserIdRequest(userId)).requireData()
        return data.orEmpty()
            .map { it.toProfile() }
            .sortedBy { it.createdAt }
    }

}
