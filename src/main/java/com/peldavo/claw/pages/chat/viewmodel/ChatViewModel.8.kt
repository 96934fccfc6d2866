package com.peldavo.claw.pages.chat.viewmodel

import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.ChatState
import com.peldavo.claw.pages.chat.model.GroupAccessState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teams.model.TeamMember
import kotlinx.coroutines.launch
import java.util.Locale

// This file holds one part of the ChatViewModel class: the peer and team-agent
// identity helpers, the send gating and friend-verification checks, and the
// team peer progress updates. The members it relies on but does not show are:
//   fun setState(state: ChatState)
//   val state: ChatState
//   val groupAccessState: GroupAccessState
//   val requiresFriendVerification: Boolean
//   private fun setTeamWorkProgressEntries(list: List<String>)
//   private fun buildTeamPeerProgressEntries(team: Team, member: TeamMember, memberName: String, overrideStatusLabel: String): List<String>
//   private fun resolveLobsterStatusLabel(status: String): String
//   private suspend fun refreshFriendVerificationStateBeforeSend(conversationId: String, conversationType: ConversationType): Boolean
//   private class TeamPeerProgressTemplate
class ChatViewModel : BaseViewModel() {

    /**
     * UNKNOWN is treated like NOT_TEAM_AGENT by the send checks. Only TEAM_AGENT skips the
     * friend-relation check.
     */
    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT,
    }

    private var peerTeamAgentState = PeerTeamAgentState.UNKNOWN

    private var teamPeerProgressTemplate: TeamPeerProgressTemplate? = null

    private fun applyTeamPeerPipelineStatus(status: String, errorMessage: String) {
        // Does nothing until a template exists. Each call replaces the template, so later updates
        // build on the latest member.
        val template = teamPeerProgressTemplate ?: return
        // A blank status or error keeps the member's previous value instead of clearing it.
        val normalizedStatus = status.trim().ifBlank { template.member.lobsterStatus }
        val normalizedError = errorMessage.trim().ifBlank { template.member.deployFailureReason }
        val updatedMember = template.member.copy(
            lobsterStatus = normalizedStatus,
            deployFailureReason = normalizedError,
        )
        teamPeerProgressTemplate = template.copy(member = updatedMember)
        setTeamWorkProgressEntries(
            buildTeamPeerProgressEntries(
                team = template.team,
                member = updatedMember,
                memberName = template.memberName,
                overrideStatusLabel = resolveLobsterStatusLabel(normalizedStatus),
            ),
        )
    }

    fun onInputChanged(value: String) {
        setState(state.copy(inputText = value))
    }

    fun appendEmoji(emoji: String, selectionStart: Int, selectionEnd: Int) {
        if (emoji.isBlank()) return
        val text = state.inputText
        // Clamping keeps substring in range when the selection is stale. For example, "abc" with
        // selection 1..2 and ":)" becomes "a:)c".
        val start = selectionStart.coerceIn(0, text.length)
        val end = selectionEnd.coerceIn(0, text.length)
        val nextText = text.substring(0, start) + emoji + text.substring(end)
        setState(state.copy(inputText = nextText))
    }

    fun selectModel(model: String) {
        setState(state.copy(model = model))
    }

    fun notifyFeaturePending() {
        emitError(L10n.text(R.string.pages_chat_feature_waiting))
    }

    fun notifyMediaCaptureFailed() {
        emitError(L10n.text(R.string.pages_chat_capture_failed))
    }

    private fun canSendCurrentConversationMessage(): Boolean {
        // Groups are gated only by membership state. Every other type is gated only by friend
        // verification.
        if (state.conversationType == ConversationType.GROUP) {
            return groupAccessState == GroupAccessState.NORMAL
        }
        return !requiresFriendVerification
    }

    private fun emitConversationSendBlockedHint() {
        if (state.conversationType == ConversationType.GROUP) {
            emitError(
                when (groupAccessState) {
                    GroupAccessState.LEFT_OR_DISMISSED -> {
                        L10n.text(R.string.pages_chat_group_status_left_hint)
                    }
                    GroupAccessState.NOT_MEMBER -> {
                        L10n.text(R.string.pages_chat_group_status_not_member_hint)
                    }
                    GroupAccessState.NORMAL -> ""
                },
            )
            return
        }
        // Outside groups, nothing is emitted when verification is not required.
        if (requiresFriendVerification) {
            emitError(L10n.text(R.string.pages_chat_friend_verify_hint))
        }
    }

    /**
     * Keeps both the trimmed raw id and its normalized form, so either spelling matches. For
     * example, "c2c_user_9" gives {"c2c_user_9", "9"}. Blanks are dropped and duplicates collapse.
     */
    internal fun buildIdentityKeyCandidates(vararg values: String): Set<String> {
        return values.flatMap { raw ->
            val trimmed = raw.trim()
            listOf(trimmed, normalizePeerAccountId(trimmed))
        }.filter { it.isNotBlank() }.toSet()
    }

    // Strips conversation and account prefixes so peer ids can be compared.
    internal fun normalizePeerAccountId(value: String): String {
        val trimmed = value.trim()
        return when {
            // The c2c prefixes recurse, so one account prefix after them is also removed. For
            // example, "C2C_lobster_7" gives "7". "c2c_" must be tested before "C2C" so its
            // underscore is stripped too.
            trimmed.startsWith("c2c_", ignoreCase = true) -> normalizePeerAccountId(trimmed.substring(4))
            trimmed.startsWith("C2C", ignoreCase = true) -> normalizePeerAccountId(trimmed.substring(3))
            // Account prefixes are stripped only once and do not recurse.
            trimmed.startsWith("user_", ignoreCase = true) -> trimmed.substring(5)
            trimmed.startsWith("lobster_", ignoreCase = true) -> trimmed.substring(8)
            trimmed.startsWith("bot_", ignoreCase = true) -> trimmed.substring(4)
            trimmed.startsWith("claw_", ignoreCase = true) -> trimmed.substring(5)
            else -> trimmed
        }
    }

    private fun isTeamAgentMember(member: TeamMember): Boolean {
        val userType = member.userType.trim().lowercase(Locale.ROOT)
        val lobsterType = member.lobsterType.trim().lowercase(Locale.ROOT)
        return userType.contains("lobster") ||
            lobsterType == "agent" ||
            member.userId.startsWith("lobster_", ignoreCase = true)
    }

    private fun isPersonalUserType(userType: String): Boolean {
        val normalized = userType.trim().lowercase(Locale.ROOT)
        // A missing user type counts as a personal user.
        if (normalized.isBlank()) return true
        return !(
            normalized.contains("lobster") ||
                normalized.contains("claw") ||
                normalized.contains("bot")
            )
    }

    private fun isSamePeerAccount(first: String, second: String): Boolean {
        val firstTrimmed = first.trim()
        val secondTrimmed = second.trim()
        if (firstTrimmed.equals(secondTrimmed, ignoreCase = true)) return true
        val firstNormalized = normalizePeerAccountId(firstTrimmed)
        val secondNormalized = normalizePeerAccountId(secondTrimmed)
        // After normalizing, blank results never match, so two ids that reduce to nothing are not
        // the same peer.
        return firstNormalized.isNotBlank() &&
            secondNormalized.isNotBlank() &&
            firstNormalized.equals(secondNormalized, ignoreCase = true)
    }

    private fun isLobsterPeerConversation(conversationId: String, rawConversationId: String): Boolean {
        val normalizedPeer = normalizePeerAccountId(conversationId).lowercase(Locale.ROOT)
        val rawConversationKey = rawConversationId.trim().lowercase(Locale.ROOT)
        // The blank check stops a blank own id from matching a peer that normalizes to blank.
        val ownClawId = normalizePeerAccountId(AuthState.clawId()).lowercase(Locale.ROOT)
        return (
            ownClawId.isNotBlank() && normalizedPeer == ownClawId
            ) ||
            conversationId.trim().startsWith("lobster_", ignoreCase = true) ||
            conversationId.trim().startsWith("bot_", ignoreCase = true) ||
            conversationId.trim().startsWith("claw_", ignoreCase = true) ||
            rawConversationKey.contains("lobster_") ||
            rawConversationKey.contains("bot_") ||
            rawConversationKey.contains("claw_")
    }

    private fun shouldRealtimeCheckFriendRelationOnSend(
        conversationType: ConversationType,
        peerIsPersonalUser: Boolean,
    ): Boolean {
        // The live check runs only for LOBSTER conversations with a personal peer while a session
        // exists.
        if (conversationType != ConversationType.LOBSTER) return false
        if (!peerIsPersonalUser) return false
        return AuthState.hasSession()
    }

    private fun executeSendWhenAllowed(action: () -> Unit) {
        executeSendWhenAllowedAsync { action() }
    }

    private fun executeSendWhenAllowedAsync(action: suspend () -> Unit) {
        // These values are captured before the async check, so a result that arrives after
        // switching conversations can be recognised and dropped.
        val expectedConversationId = state.conversationId
        val expectedConversationType = state.conversationType
        val shouldCheckRelationOnSend = shouldRealtimeCheckFriendRelationOnSend(
            conversationType = expectedConversationType,
            peerIsPersonalUser = state.peerIsPersonalUser &&
                peerTeamAgentState != PeerTeamAgentState.TEAM_AGENT,
        )
        // On this path the live relation result decides, not the cached
        // canSendCurrentConversationMessage check.
        if (shouldCheckRelationOnSend) {
            launch(
                showLoading = false,
                block = {
                    refreshFriendVerificationStateBeforeSend(
                        conversationId = expectedConversationId,
                        conversationType = expectedConversationType,
                    )
                },
                onSuccess = { relationReady ->
                    if (state.conversationId != expectedConversationId || state.conversationType != expectedConversationType) {
                        return@launch
                    }
                    if (!relationReady) {
                        emitConversationSendBlockedHint()
                        return@launch
                    }
                    viewModelScope.launch {
                        action()
                    }
                },
            )
            return
        }

        if (!canSendCurrentConversationMessage()) {
            emitConversationSendBlockedHint()
            return
        }
        viewModelScope.launch {
            action()
        }
    }

    internal fun refreshFriendVerificationStateOnIncoming() {
        // Runs only while verification is still pending, and under the same conditions as the
        // check on send.
        if (!requiresFriendVerification) return
        val conversationId = state.conversationId
        val conversationType = state.conversationType
        if (!shouldRealtimeCheckFriendRelationOnSend(
                conversationType = conversationType,
                peerIsPersonalUser = state.peerIsPersonalUser &&
                    peerTeamAgentState != PeerTeamAgentState.TEAM_AGENT,
            )
        ) {
            return
        }
        launch(
            showLoading = false,
            block = {
                refreshFriendVerificationStateBeforeSend(
                    conversationId = conversationId,
                    conversationType = conversationType,
                )
            },
            onSuccess = {
                if (state.conversationId != conversationId || state.conversationType != conversationType) return@launch
            },
        )
    }
}
