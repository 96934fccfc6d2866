package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teams.model.Team
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel : BaseViewModel() {

    private var reEditExpireJob: Job? = null
    private var rawConversationId: String = ""
    private var peerTeamAgentState: PeerTeamAgentState = PeerTeamAgentState.UNKNOWN

    private fun resolveFriendVerificationPeerIds(): List<String> {
        val trimmedRaw = rawConversationId.trim()
        // Strip the C2C conversation prefix to get the peer account id.
        val normalizedRawFromPrefix = when {
            // Check "C2C_" before "C2C" so the underscore is never left behind. The second branch
            // also covers a missing underscore or several underscores.
            trimmedRaw.startsWith("C2C_", ignoreCase = true) -> trimmedRaw.substring(4).trim()
            trimmedRaw.startsWith("C2C", ignoreCase = true) -> trimmedRaw.substring(3).trimStart('_').trim()
            else -> trimmedRaw
        }
        val candidates = listOf(
            normalizedRawFromPrefix,
            state.conversationId.trim(),
        ).filter { it.isNotBlank() }
        // If both the stripped raw id and the conversation id are blank, there is nothing to
        // match.
        if (candidates.isEmpty()) return emptyList()
        val normalizedCandidates = candidates
            .map(::normalizePeerAccountId)
            .filter { it.isNotBlank() }
        // The set drops duplicates and keeps insertion order: raw candidates, then normalized
        // ones, then "user_" variants. The "user_" variants are added only when the peer is a
        // personal user.
        return buildSet {
            addAll(candidates)
            addAll(normalizedCandidates)
            if (state.peerIsPersonalUser) {
                normalizedCandidates.forEach { normalized -> add("user_$normalized") }
            }
        }.toList()
    }

    private fun refreshFriendVerificationState(
        conversationId: String,
        friends: List<Friend>,
    ) {
        // Verification is required only when every condition holds. An UNKNOWN team-agent state
        // does not block it; only TEAM_AGENT does.
        val shouldRequireFriendVerification = state.conversationType == ConversationType.LOBSTER &&
            state.peerIsPersonalUser &&
            peerAiIdentityResolved &&
            peerTeamAgentState != PeerTeamAgentState.TEAM_AGENT &&
            AuthState.hasSession() &&
            !isSamePeerAccount(conversationId, AuthState.userId()) &&
            friends.none { friend -> isSamePeerAccount(friend.userId, conversationId) }

        requiresFriendVerification = shouldRequireFriendVerification
        // Reset the in-flight and sent flags so a later re-check doesn't reuse stale verification
        // progress.
        if (!shouldRequireFriendVerification) {
            sendingFriendVerification = false
            friendVerificationSent = false
        }
    }

    private fun buildForwardSummary(message: Message): String {
        if (message.isRetracted()) {
            return L10n.text(R.string.pages_chat_summary_retracted)
        }
        return when (message.type) {
            // Blank text falls back to the generic text label rather than an empty summary.
            MessageType.TEXT -> message.content.trim().ifBlank { L10n.text(R.string.pages_chat_summary_text) }
            MessageType.IMAGE -> L10n.text(R.string.pages_chat_summary_image)
            MessageType.VIDEO -> L10n.text(R.string.pages_chat_summary_video)
            MessageType.SYSTEM -> message.content.trim().ifBlank { L10n.text(R.string.pages_chat_summary_text) }
            MessageType.FILE -> {
                val fileName = message.fileMeta?.fileName?.trim().orEmpty()
                if (fileName.isBlank()) {
                    L10n.text(R.string.pages_chat_summary_file)
                } else {
                    "${L10n.text(R.string.pages_chat_summary_file)} $fileName"
                }
            }

            MessageType.VOICE -> {
                // Integer division truncates: 1500 ms shows "1s", and anything under 1000 ms or
                // missing shows no duration.
                val durationSeconds = (message.voiceMeta?.durationMs ?: 0L) / 1000L
                if (durationSeconds > 0L) {
                    "${L10n.text(R.string.pages_chat_summary_voice)} ${durationSeconds}s"
                } else {
                    L10n.text(R.string.pages_chat_summary_voice)
                }
            }
        }
    }

    private fun resolveForwardImagePreviewUrl(message: Message): String {
        if (message.type != MessageType.IMAGE || message.isRetracted()) return ""
        val media = message.media ?: return ""
        // Prefer the thumbnail and fall back to the full URL. If both are blank, the result is "".
        return media.thumbnailUrl.takeIf { it.isNotBlank() } ?: media.url.takeIf { it.isNotBlank() }.orEmpty()
    }

    private fun scheduleReEditExpiry(expireAt: Long) {
        // Only one expiry timer runs; rescheduling replaces the previous deadline.
        reEditExpireJob?.cancel()
        reEditExpireJob = viewModelScope.launch {
            while (true) {
                val nowValue = System.currentTimeMillis()
                if (nowValue >= expireAt) {
                    clearReEditState()
                    break
                }
                // Sleep at most one second, then recheck the wall clock. For example, 3500 ms left
                // sleeps 1000, 1000, 1000, then 500.
                delay((expireAt - nowValue).coerceAtMost(1_000L))
            }
        }
    }

    internal fun clearReEditState() {
        reEditExpireJob?.cancel()
        reEditExpireJob = null
        reEditText = null
        reEditExpireAt = 0L
        reEditSourceMessageId = null
    }

    internal data class ForwardTargetLoadSeed(
        val conversations: List<Conversation>,
        val teams: List<Team>,
        val lobsters: List<ClawProfile>,
    )

    private data class ArtifactFileLookupCache(
        val context: FileSizeHydrationConversation,
        val createdAt: Long,
        val artifacts: List<TeamArtifact>,
    )

    internal data class FileSizeHydrationConversation(
        val conversationId: String,
        val conversationType: ConversationType,
        val rawConversationId: String,
        val conversationTitle: String,
    )

    /**
     * UNKNOWN is the state until the peer is classified.
     */
    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT,
    }

    internal data class ChatHistoryCacheSnapshot(
        val conversationId: String = "",
        val conversationType: String = "",
        val messages: List<Message> = emptyList(),
        val cachedAt: Long = 0L,
    )

    private companion object
}
