package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.groupinvite.GroupInviteDeepLink
import com.peldavo.claw.features.groupinvite.GroupInvitePayload
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.GroupInviteCardPayload
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.buildGroupInviteCardPayload
import com.peldavo.claw.pages.chat.model.encodeGroupInviteCardPayload
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import java.util.UUID

class ChatViewModel(
    internal val api: ChatApi
) : BaseViewModel() {

    private companion object

    private val failedMediaDrafts = mutableMapOf<String, LocalMediaDraft>()
    private val failedTextDrafts = mutableMapOf<String, String>()
    internal var rawConversationId: String = ""
    private var peerTeamAgentState: PeerTeamAgentState = PeerTeamAgentState.UNKNOWN

    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT
    }

    private suspend fun refreshFriendVerificationStateBeforeSend(
        conversationId: String,
        conversationType: ConversationType
    ): Boolean {
        // A request for a conversation other than the current one is never blocked here.
        if (state.conversationId != conversationId || state.conversationType != conversationType) {
            return true
        }
        val senderUserId = AuthState.userId().trim()
        if (senderUserId.isBlank()) {
            // Without a sender id no check is possible, so the current flag decides.
            return !requiresFriendVerification
        }
        if (conversationType == ConversationType.LOBSTER && state.peerIsPersonalUser) {
            val isTeamAgent = when (peerTeamAgentState) {
                PeerTeamAgentState.TEAM_AGENT -> true
                PeerTeamAgentState.NOT_TEAM_AGENT -> false
                // The lookup runs only while the state is UNKNOWN. Its result is cached in
                // peerTeamAgentState, so later sends skip it.
                PeerTeamAgentState.UNKNOWN -> detectNonPersonalAgentPeer(
                    userId = senderUserId,
                    conversationId = conversationId,
                    rawConversationId = rawConversationId
                ).also { detected ->
                    peerTeamAgentState = if (detected) PeerTeamAgentState.TEAM_AGENT else PeerTeamAgentState.NOT_TEAM_AGENT
                }
            }
            if (isTeamAgent) {
                // Detection suspends, so the conversation may have changed meanwhile. Only the
                // conversation that was checked gets its friend-verification flags cleared.
                if (state.conversationId == conversationId && state.conversationType == conversationType) {
                    if (state.peerIsPersonalUser) {
                        state = state.copy(peerIsPersonalUser = false)
                    }
                    requiresFriendVerification = false
                    sendingFriendVerification = false
                    friendVerificationSent = false
                }
                return true
            }
        }
        val targetIds = resolveFriendVerificationPeerIds()
            .filter { peerId -> peerId.isNotBlank() && !isSamePeerAccount(senderUserId, peerId) }
        if (targetIds.isEmpty()) {
            return !requiresFriendVerification
        }
        // The result is true if the sender is a friend of any target. If any call throws, the
        // existing requiresFriendVerification flag decides.
        val isFriend = runCatching { targetIds.any { targetId -> api.checkIsFriend(senderUserId, targetId) } }.getOrNull()
            ?: return !requiresFriendVerification
        // The friend check suspends too, so a result for a conversation that is no longer shown is
        // dropped and the send goes ahead.
        if (state.conversationId != conversationId || state.conversationType != conversationType) {
            return true
        }
        applyRealtimeFriendCheckResult(conversationId = conversationId, isFriend = isFriend)
        return !requiresFriendVerification
    }

    private fun applyRealtimeFriendCheckResult(
        conversationId: String,
        isFriend: Boolean
    ) {
        if (isFriend) {
            requiresFriendVerification = false
            sendingFriendVerification = false
            friendVerificationSent = false
            return
        }
        requiresFriendVerification = true
        sendingFriendVerification = false
        friendVerificationSent = false
        // The peer is matched against the conversation id, not a user id.
        friendDirectory = friendDirectory.filterNot { friend ->
            isSamePeerAccount(friend.userId, conversationId)
        }
    }

    fun submitTeamCardResult(cardMessageId: String, summary: String) {
        val normalizedCardId = cardMessageId.trim()
        val normalizedSummary = summary.trim()
        if (normalizedCardId.isBlank() || normalizedSummary.isBlank()) {
            return
        }
        if (normalizedCardId in submittedTeamCardMessageIds) {
            return
        }
        executeSendWhenAllowed {
            // The card is marked before sending, so a second submit is ignored even if this send
            // fails. Retry then goes through retryMessage.
            submittedTeamCardMessageIds = submittedTeamCardMessageIds + normalizedCardId
            // Local id for the summary message, kept so a failed send can be retried
            val clientMessageId = "local_card_${UUID.randomUUID().toString().replace("-", "").take(16)}"
            // The draft is stored before the send so canRetry and retryMessage can find it if the
            // send fails.
            failedTextDrafts[clientMessageId] = normalizedSummary
            sendTextMessageInternal(clientMessageId, normalizedSummary)
        }
    }

    fun sendMedia(draft: LocalMediaDraft) {
        executeSendWhenAllowed {
            failedMediaDrafts[draft.clientMessageId] = draft
            sendMediaInternal(draft)
        }
    }

    fun retryMessage(messageId: String) {
        executeSendWhenAllowed {
            // Media drafts are checked before text drafts for the same id.
            val media = failedMediaDrafts[messageId]
            if (media != null) {
                sendMediaInternal(media)
                return@executeSendWhenAllowed
            }
            val text = failedTextDrafts[messageId]
            if (text != null) {
                sendTextMessageInternal(messageId, text)
            }
        }
    }

    fun canRetry(message: Message): Boolean {
        return message.status == MessageStatus.FAILED &&
            message.sender == MessageSenderType.USER &&
            (message.id in failedMediaDrafts || message.id in failedTextDrafts)
    }

    private suspend fun resolveOutgoingTextContent(content: String): String {
        val trimmed = content.trim()
        // Anything that is not a bare invite link is sent as the trimmed text.
        val payload = parseStandaloneGroupInviteLink(trimmed) ?: return trimmed
        val cardPayload = buildOutgoingGroupInviteCardPayload(payload, trimmed) ?: return trimmed
        return encodeGroupInviteCardPayload(cardPayload)
    }

    // Only a bare invite link (optionally wrapped in <>, or quotes) counts, not a link inside other text
    private fun parseStandaloneGroupInviteLink(content: String): GroupInvitePayload? {
        val payload = GroupInviteDeepLink.parse(content) ?: return null
        // For example, "<link>" is accepted, but "see link" is rejected because it still contains
        // whitespace after trimming.
        return payload.takeIf { content.trim().trim('<', '>', '"', '\'').containsNoWhitespace() }
    }

    private suspend fun buildOutgoingGroupInviteCardPayload(
        invite: GroupInvitePayload,
        originalUrl: String
    ): GroupInviteCardPayload? {
        // Any failure, whether fetching info or building the card, yields null, and the link is
        // sent as plain text.
        return runCatching { api.getGroupInviteInfo(invite.groupId, invite.inviteId) }
            .mapCatching { info ->
                buildGroupInviteCardPayload(
                    invite = invite,
                    groupName = info.name.ifBlank { L10n.text(R.string.pages_group_invite_group_fallback) },
                    groupAvatar = info.avatar,
                    originalUrl = originalUrl
                ).copy(
                    inviterName = info.inviterName,
                    inviterAvatar = info.inviterAvatar
                )
            }
            .getOrNull()
    }

}
