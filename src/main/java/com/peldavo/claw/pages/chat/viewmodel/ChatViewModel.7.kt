package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ChatViewModel(
    private val api: ChatApi,
    private val teamPeerProgressPollIntervalMs: Long,
) : BaseViewModel() {

    private var teamPeerProgressPollingJob: Job? = null
    private var teamPeerProgressTemplate: TeamPeerProgressTemplate? = null

    private suspend fun detectOwnedLobsterPeer(
        userId: String,
        conversationId: String,
        rawConversationId: String,
    ): Boolean {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return false
        val keys = buildIdentityKeyCandidates(conversationId, rawConversationId)
        if (keys.isEmpty()) return false
        // A failed lobster lookup counts as not owned rather than surfacing an error.
        val ownedLobsters = runCatching { api.getLobsters(normalizedUserId) }.getOrDefault(emptyList())
        if (ownedLobsters.isEmpty()) return false
        // A peer is owned when any of its identity keys matches a conversation key, ignoring case.
        return ownedLobsters.any { lobster ->
            buildIdentityKeyCandidates(lobster.id, lobster.botId).any { ownedKey ->
                keys.any { key -> ownedKey.equals(key, ignoreCase = true) }
            }
        }
    }

    private fun buildTeamPeerProgressEntries(
        team: Team,
        member: TeamMember,
        memberName: String,
        overrideStatusLabel: String = "",
    ): List<String> {
        // A blank member name falls back to "Agent" so every line still has a subject.
        val resolvedName = memberName.trim().ifBlank { "Agent" }
        val statusLabel = overrideStatusLabel.trim().ifBlank { resolveLobsterStatusLabel(member.lobsterStatus) }
        val header = L10n.text(R.string.pages_chat_team_peer_status_format, resolvedName, statusLabel)
        val roleLabel = member.role.trim()
        val pipeline = member.pipelineId.trim()
        val deployFailReason = member.deployFailureReason.trim()
        val teamName = team.name.trim()
        // Each detail line is added only when its field is non-blank. Duplicates are removed and
        // the list is capped at 18.
        val details = buildList {
            if (roleLabel.isNotBlank()) {
                add(L10n.text(R.string.pages_chat_team_peer_role_format, resolvedName, roleLabel))
            }
            if (pipeline.isNotBlank()) {
                add("$resolvedName：Pipeline $pipeline")
            }
            if (deployFailReason.isNotBlank()) {
                add(L10n.text(R.string.pages_chat_team_peer_fail_reason_format, resolvedName, deployFailReason))
            }
            if (teamName.isNotBlank()) {
                add(L10n.text(R.string.pages_chat_team_peer_team_format, resolvedName, teamName))
            }
        }.distinct().take(18)
        // The status header always comes first, even when there are no details.
        return listOf(header) + details
    }

    private fun resolveLobsterStatusLabel(status: String): String {
        return when (normalizeLobsterStatus(status)) {
            "active", "completed", "running" -> L10n.text(R.string.common_deploy_status_running)
            "inactive" -> L10n.text(R.string.common_deploy_status_inactive)
            "failed" -> L10n.text(R.string.common_deploy_status_failed)
            "deleted" -> L10n.text(R.string.common_deploy_status_deleted)
            "creating" -> L10n.text(R.string.common_deploy_status_creating)
            else -> L10n.text(R.string.common_deploy_status_unknown)
        }
    }

    // Maps a raw deploy status to creating / active / inactive / failed / deleted,
    // falling back to the lowercased input when nothing matches.
    private fun normalizeLobsterStatus(status: String): String {
        val normalized = status.trim().lowercase()
        // A blank status yields "", which the label lookup shows as unknown and which counts as
        // neither ready nor terminal.
        if (normalized.isBlank()) return ""
        // Any status no rule recognises is returned lowercased, so resolveLobsterStatusLabel shows
        // it as unknown.
        return when {
            normalized in setOf("active", "completed", "complete", "running", "working", "ready", "success", "succeed", "done") -> "active"
            normalized in setOf("inactive", "disabled", "stopped", "stop") -> "inactive"
            normalized in setOf("failed", "failure", "error") -> "failed"
            normalized in setOf("deleted", "delete", "removed", "remove") -> "deleted"
            normalized in setOf("creating", "pending", "initializing", "starting", "deploying") -> "creating"
            // Substring checks run only after the exact sets miss, and their order decides
            // overlaps: failure wins over creating, and creating wins over active, so
            // "deploy_failed" maps to "failed" and "starting_run" maps to "creating".
            normalized.contains("fail") || normalized.contains("error") -> "failed"
            normalized.contains("create") || normalized.contains("pending") || normalized.contains("start") || normalized.contains("init") || normalized.contains("deploy") -> "creating"
            normalized.contains("complete") || normalized.contains("success") || normalized.contains("ready") || normalized.contains("active") || normalized.contains("run") || normalized.contains("work") -> "active"
            normalized.contains("inactive") || normalized.contains("disable") || normalized.contains("stop") -> "inactive"
            normalized.contains("delete") || normalized.contains("remove") -> "deleted"
            else -> normalized
        }
    }

    private fun isLobsterStatusReady(status: String): Boolean {
        return normalizeLobsterStatus(status) == "active"
    }

    private fun isTerminalLobsterUnavailableStatus(status: String): Boolean {
        return normalizeLobsterStatus(status) in setOf("failed", "deleted", "inactive")
    }

    private fun startTeamPeerProgressPolling(
        conversationId: String,
        conversationType: ConversationType,
        template: TeamPeerProgressTemplate,
    ) {
        // Cancels any earlier job so that at most one poller runs.
        stopTeamPeerProgressPolling()
        val pipelineId = template.member.pipelineId.trim()
        if (pipelineId.isBlank()) return
        teamPeerProgressPollingJob = viewModelScope.launch {
            // Fetches once right away so the first status does not wait a full interval.
            refreshTeamPeerPipelineStatusOnce(
                conversationId = conversationId,
                conversationType = conversationType,
                pipelineId = pipelineId,
            )
            while (isActive) {
                delay(teamPeerProgressPollIntervalMs)
                // Polling ends by itself once the open conversation changes or the template is
                // cleared.
                if (state.conversationId != conversationId || state.conversationType != conversationType) {
                    break
                }
                val current = teamPeerProgressTemplate ?: break
                // Prefers the current template's pipeline id and falls back to the id captured
                // when polling started if the current one is blank.
                val currentPipelineId = current.member.pipelineId.trim().ifBlank { pipelineId }
                if (currentPipelineId.isBlank()) break
                refreshTeamPeerPipelineStatusOnce(
                    conversationId = conversationId,
                    conversationType = conversationType,
                    pipelineId = currentPipelineId,
                )
            }
        }
    }

    private fun stopTeamPeerProgressPolling() {
        teamPeerProgressPollingJob?.cancel()
        teamPeerProgressPollingJob = null
    }

    private suspend fun refreshTeamPeerPipelineStatusOnce(
        conversationId: String,
        conversationType: ConversationType,
        pipelineId: String,
    ) {
        // A failed request is skipped silently, and the next poll tick tries again.
        val status = runCatching { api.getPipelineStatus(pipelineId) }.getOrNull() ?: return
        // The request may finish after the user has switched conversations, so a stale result is
        // dropped instead of being applied to the new chat.
        if (state.conversationId != conversationId || state.conversationType != conversationType) return
        applyTeamPeerPipelineStatus(
            status = status.status,
            errorMessage = status.errorMessage,
        )
    }

    private companion object
}
