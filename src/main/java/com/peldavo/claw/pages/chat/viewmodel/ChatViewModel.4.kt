package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.discover.model.PublicAgentAvatarSync
import com.peldavo.claw.pages.discover.viewmodel.DiscoverConversationLaunchBridge
import com.peldavo.claw.pages.friends.model.FriendRemarkSync

class ChatViewModel : BaseViewModel() {

    private lateinit var api: ChatApi
    private lateinit var rawConversationId: String
    private var publicAgentReadyCheckCompleted = false
    private var publicAgentKnownFromLaunch = false
    private var publicAgentLaunchId = 0
    private var publicAgentLaunchAvatar: String = ""
    private var peerTeamAgentState: PeerTeamAgentState = PeerTeamAgentState.UNKNOWN

    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT
    }

    /**
     * Rewrites sender name and avatar on messages sent by the update target, including nested
     * quoted messages. Blank values never overwrite existing ones, so a partial update only
     * touches the non-blank fields.
     */
    private fun applyProfileUpdateToMessageSnapshot(
        message: Message,
        displayName: String,
        avatar: String,
        matchesUpdateTarget: (String?) -> Boolean
    ): Message {
        val isPeerMessage = matchesUpdateTarget(message.senderUserId)
        val updatedSenderName = if (isPeerMessage && displayName.isNotBlank()) {
            displayName
        } else {
            message.senderDisplayName
        }
        val updatedSenderAvatar = if (isPeerMessage && avatar.isNotBlank()) {
            avatar
        } else {
            message.senderAvatar
        }
        val updatedQuoted = message.quotedMessage?.let { quoted ->
            applyProfileUpdateToMessageSnapshot(
                message = quoted,
                displayName = displayName,
                avatar = avatar,
                matchesUpdateTarget = matchesUpdateTarget
            )
        }

        // Returns the same instance when nothing changed, including the quoted chain. Callers can
        // then treat reference equality as "no update".
        if (
            updatedSenderName == message.senderDisplayName &&
            updatedSenderAvatar == message.senderAvatar &&
            updatedQuoted == message.quotedMessage
        ) {
            return message
        }

        return message.copy(
            senderDisplayName = updatedSenderName,
            senderAvatar = updatedSenderAvatar,
            quotedMessage = updatedQuoted
        )
    }

    private fun resolveSyncedConversationTitle(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
        fallbackTitle: String
    ): String {
        // Only lobster conversations take titles from friend remark sync. Every other type keeps
        // the fallback.
        if (conversationType != ConversationType.LOBSTER) {
            return fallbackTitle
        }

        val targetKeys = buildIdentityKeyCandidates(conversationId, rawConversationId)
        if (targetKeys.isEmpty()) {
            return fallbackTitle
        }

        // The most recent remark update whose identity keys overlap the conversation's keys wins.
        val matchedUpdate = FriendRemarkSync.recent()
            .asReversed()
            .firstNotNullOfOrNull { update ->
                val updateKeys = buildIdentityKeyCandidates(update.userId, *update.aliases.toTypedArray())
                // Keys match case-insensitively, so one shared key is enough to link the update to
                // this conversation.
                update.takeIf { targetKeys.any { key -> updateKeys.any { value -> value.equals(key, ignoreCase = true) } } }
            }
            ?: return fallbackTitle

        // Main agent conversations pass the remark through displayAgentTitle, and other
        // conversations use it as is.
        return if (MainAgentSupport.isMainAgentConversation(conversationId, conversationType.value)) {
            MainAgentSupport.displayAgentTitle(matchedUpdate.displayName, fallbackTitle = fallbackTitle)
        } else {
            matchedUpdate.displayName
        }
    }

    private fun loadPeerProfile(conversationId: String) {
        if (!AuthState.hasSession()) {
            return
        }

        launch(
            showLoading = false,
            request = { api.getFriends(AuthState.userId()) },
            onSuccess = { friends ->
                friendDirectory = friends
                val peerFriend = friends.firstOrNull { isSamePeerAccount(it.userId, conversationId) }
                if (peerFriend != null) {
                    val cachedPublicAgentAvatar = PublicAgentAvatarSync.avatarFor(peerFriend.publicAgentId)
                    // Only a positive id counts as a public agent. The launch avatar is replaced
                    // only by a non-blank cached one.
                    if ((peerFriend.publicAgentId ?: 0) > 0) {
                        publicAgentLaunchId = peerFriend.publicAgentId ?: 0
                        if (cachedPublicAgentAvatar.isNotBlank()) {
                            publicAgentLaunchAvatar = cachedPublicAgentAvatar
                        }
                    }
                    val baseDisplayName = peerFriend.remark.ifBlank {
                        DisplayNameResolver.resolveDisplayName(
                            nickname = peerFriend.nickname,
                            userCode = peerFriend.userCode,
                            userId = peerFriend.userId,
                            fallback = state.title
                        )
                    }
                    // A personal (human) peer that is neither a lobster nor a known team agent.
                    val profileRequiresVerification = isPersonalUserType(peerFriend.userType) &&
                        !isLobsterPeerConversation(peerFriend.userId, rawConversationId) &&
                        peerTeamAgentState != PeerTeamAgentState.TEAM_AGENT
                    val displayedName = if (
                        MainAgentSupport.isMainAgentConversation(
                            conversationId,
                            state.conversationType.value
                        )
                    ) {
                        MainAgentSupport.displayAgentTitle(
                            rawTitle = baseDisplayName,
                            fallbackTitle = state.title
                        )
                    } else {
                        baseDisplayName
                    }
                    val finalSubtitle = resolvedConversationSubtitle(
                        conversationId = conversationId,
                        conversationType = state.conversationType
                    )
                    // Avatar precedence is the cached public agent avatar, then the resolved
                    // public agent avatar, then the friend's own avatar.
                    val finalAvatar = cachedPublicAgentAvatar.ifBlank { resolvePublicAgentPeerAvatar() }
                    state = state.copy(
                        title = displayedName,
                        subtitle = finalSubtitle,
                        peerAvatar = finalAvatar.ifBlank { peerFriend.avatar },
                        requiresFriendVerification = profileRequiresVerification
                    )
                    // Identity stays unresolved only when verification is required and the
                    // team-agent check has not answered yet.
                    if (!profileRequiresVerification || peerTeamAgentState != PeerTeamAgentState.UNKNOWN) {
                        peerAiIdentityResolved = true
                    }
                } else if (isLobsterPeerConversation(conversationId, rawConversationId)) {
                    state = state.copy(
                        requiresFriendVerification = false
                    )
                    peerAiIdentityResolved = true
                } else if (peerTeamAgentState == PeerTeamAgentState.TEAM_AGENT) {
                    state = state.copy(
                        requiresFriendVerification = false
                    )
                    peerAiIdentityResolved = true
                } else if (peerTeamAgentState == PeerTeamAgentState.NOT_TEAM_AGENT) {
                    // Without a friend entry, a known non-team-agent peer is marked resolved, but
                    // the verification flag is left unchanged.
                    peerAiIdentityResolved = true
                }
                refreshFriendVerificationState(conversationId, friends)
            }
        )
    }

    private fun loadPublicAgentReadyState(conversationId: String) {
        if (!AuthState.hasSession()) {
            setPublicAgentReady()
            return
        }
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) {
            setPublicAgentReady()
            return
        }
        launch(
            showLoading = false,
            request = { resolveCurrentPublicAgentProfile(normalizedConversationId) },
            onSuccess = { profile ->
                if (
                    state.conversationId != normalizedConversationId ||
                    state.conversationType != ConversationType.LOBSTER
                ) {
                    return@launch
                }
                if (profile == null) {
                    // The launch said this is a public agent that is still preparing, so keep
                    // polling with no pipeline id instead of marking it ready.
                    if (publicAgentKnownFromLaunch && publicAgentNotReady) {
                        publicAgentReadyCheckCompleted = true
                        startPublicAgentReadyPolling(normalizedConversationId, "")
                    } else {
                        setPublicAgentReady()
                    }
                    return@launch
                }

                if (resolveProfilePublicAgentId(profile) <= 0 && !publicAgentKnownFromLaunch) {
                    setPublicAgentReady()
                    return@launch
                }

                state = state.copy(
                    requiresFriendVerification = false
                )
                requiresFriendVerification = false
                applyPublicAgentReadyState(profile)
            },
            onError = {
                if (
                    state.conversationId != normalizedConversationId ||
                    state.conversationType != ConversationType.LOBSTER
                ) {
                    return@launch
                }
                if (publicAgentKnownFromLaunch && publicAgentNotReady) {
                    publicAgentReadyCheckCompleted = true
                } else {
                    setPublicAgentReady()
                }
            }
        )
    }

    private fun applyPublicAgentLaunchState(
        launchState: DiscoverConversationLaunchBridge.PublicAgentLaunchState?
    ) {
        // An absent launch state or a non-positive id means the launch carried no public agent
        // information.
        if (launchState == null || launchState.publicAgentId <= 0) {
            return
        }
        publicAgentKnownFromLaunch = true
        publicAgentLaunchId = launchState.publicAgentId
        publicAgentLaunchAvatar = launchState.avatar.trim()
        if (publicAgentLaunchAvatar.isNotBlank()) {
            // Only non-blank avatars are stored, so the cache never holds an empty avatar.
            PublicAgentAvatarSync.remember(launchState.publicAgentId, publicAgentLaunchAvatar)
        }
        val finalAvatar = resolvePublicAgentPeerAvatar()
        state = state.copy(
            peerAvatar = finalAvatar.ifBlank { state.peerAvatar },
            requiresFriendVerification = false
        )
        requiresFriendVerification = false
        val pipelineId = launchState.pipelineId.trim()
        val hasExplicitStatus = normalizeLobsterStatus(launchState.lobsterStatus).isNotBlank()
        // An explicit status or pipeline id is enough to apply the ready state now. Otherwise the
        // agent is assumed to be preparing and is polled.
        if (hasExplicitStatus || pipelineId.isNotBlank()) {
            applyPublicAgentReadyState(
                conversationId = state.conversationId,
                status = launchState.lobsterStatus,
                pipelineId = pipelineId
            )
            return
        }
        publicAgentReadyCheckCompleted = true
        publicAgentNotReady = true
        publicAgentNotReadyHint = L10n.text(R.string.pages_chat_public_agent_preparing_hint)
        quotedMessage = null
        startPublicAgentReadyPolling(state.conversationId, pipelineId)
    }

    /**
     * Returns null when there is no signed-in user id or no identity keys. Otherwise it returns
     * the first lobster whose id or botId matches a conversation key, ignoring case.
     */
    private suspend fun resolveCurrentPublicAgentProfile(conversationId: String): ClawProfile? {
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) {
            return null
        }
        val targetKeys = buildIdentityKeyCandidates(conversationId, rawConversationId)
        if (targetKeys.isEmpty()) {
            return null
        }

        return api.getLobsters(currentUserId)
            .firstNotNullOfOrNull { profile ->
                val isPublicAgent = resolveProfilePublicAgentId(profile) > 0 || publicAgentKnownFromLaunch
                if (!isPublicAgent) {
                    return@firstNotNullOfOrNull null
                }
                val profileKeys = buildIdentityKeyCandidates(profile.id, profile.botId)
                if (profileKeys.isEmpty()) {
                    return@firstNotNullOfOrNull null
                }
                profile.takeIf {
                    targetKeys.any { target ->
                        profileKeys.any { candidate -> candidate.equals(target, ignoreCase = true) }
                    }
                }
            }
    }

}
