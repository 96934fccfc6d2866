package com.peldavo.claw.pages.chat.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.ChatState
import com.peldavo.claw.pages.chat.model.GroupAccessState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.discover.viewmodel.DiscoverConversationLaunchBridge
import com.peldavo.claw.pages.friends.model.FriendRemarkSync
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the state of one bound conversation. bindConversation either refreshes only the title and
 * raw ID of the current conversation, or fully resets this state and reloads it for a new one.
 */
class ChatViewModel(private val api: ChatApi) : BaseViewModel() {
    var state by mutableStateOf(ChatState())
        private set

    var replyThreadMap by mutableStateOf<Map<String, List<Message>>>(emptyMap())
        private set

    var quotedMessage: Message? by mutableStateOf(null)
    var forwardConversations: List<Conversation> by mutableStateOf(emptyList())
        private set
    var forwardCreateChatCandidates: List<Conversation> by mutableStateOf(emptyList())
        private set
    var forwardCreateGroupCandidates: List<Conversation> by mutableStateOf(emptyList())
        private set
    private var forwardTargetsLoaded = false
    private var forwardTargetsCacheRestored = false
    var forwardCompletedAt by mutableStateOf(0L)
        private set
    var forwardCompletedCount by mutableStateOf(0)
        private set
    private var rawConversationId: String = ""
    var groupInfo: GroupInfo? by mutableStateOf(null)
    var groupMembers: List<GroupMemberChoice> by mutableStateOf(emptyList())
        private set
    var mentionMembers: List<GroupMemberChoice> by mutableStateOf(emptyList())
        private set
    var invitableFriends: List<GroupMemberChoice> by mutableStateOf(emptyList())
        private set
    var friendDirectory: List<GroupMemberChoice> by mutableStateOf(emptyList())
        private set
    private var artifactFileLookupCache: ArtifactFileLookupCache? = null
    private var unifiedArtifactFileLookupCache: UnifiedArtifactFileLookupCache? = null
    var historyLoadCompletedAt by mutableStateOf(0L)
        private set
    private var historyCacheLoadToken: Long = 0L
    private var historyLoadToken: Long = 0L
    private var fullHistoryAppliedToken: Long = 0L
    private var groupMetaLoadToken: Long = 0L
    private var forwardTargetLoadToken: Long = 0L
    var groupAccessState: GroupAccessState by mutableStateOf(GroupAccessState.NORMAL)
    var groupAccessNoticeText by mutableStateOf("")
        private set
    private var groupAccessSyncJob: Job? = null
    private var incomingJob: Job? = null
    private val mediaProgressJobs = mutableMapOf<String, Job>()
    private val sendStateTimeoutJobs = mutableMapOf<String, Job>()
    private val loadingReplyThreadKeys = mutableSetOf<String>()
    var currentUserDisplayName by mutableStateOf("")
        private set
    private var currentUserIdentityIds by mutableStateOf<Set<String>>(emptySet())
    private var currentUserLobsterIds by mutableStateOf<Set<String>>(emptySet())
    var groupAvatarUiNonce by mutableStateOf(0L)
        private set
    private var groupAvatarMergeHint: GroupAvatarMergeHint? = null
    private var groupMetaRefreshJob: Job? = null
    private var pendingDiscoverAutoSendPrompt: String = ""
    private var discoverAutoSendJob: Job? = null
    private var mainAgentStatusPollJob: Job? = null
    private var mainAgentProfileRefreshJob: Job? = null

    /** 公开龙虾的就绪预检是否已完成。 */
    private var publicAgentReadyCheckCompleted = true

    /** 是否已从发现页启动状态得知为公开龙虾。 */
    private var publicAgentKnownFromLaunch = false

    private var publicAgentLaunchId = 0

    private var publicAgentLaunchAvatar: String = ""

    private var teamPeerProgressTemplate: TeamPeerProgressTemplate? = null
    private var peerTeamAgentState = PeerTeamAgentState.UNKNOWN

    var lobsterWorkInProgress by mutableStateOf(false)
        private set

    var lobsterWorkArtifactRefreshNonce by mutableStateOf(0L)
        private set

    private var lobsterWorkArtifactPendingRefresh = false

    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT
    }

    init {
        observeFriendProfileUpdates()
    }

    fun bindConversation(
        conversationId: String,
        conversationType: ConversationType,
        title: String,
        rawConversationId: String = ""
    ) {
        // 同一会话重复绑定时只同步标题与原始会话 ID
        if (state.conversationId == conversationId && state.conversationType == conversationType) {
            // Both sides of the comparison are trimmed, so a raw ID that differs only by
            // whitespace does not count as a change.
            val normalizedRawId = rawConversationId.trim()
            val syncedTitle = resolveSyncedConversationTitle(
                conversationId = conversationId,
                conversationType = conversationType,
                rawConversationId = rawConversationId,
                fallbackTitle = resolvedConversationTitle(conversationId, conversationType, title)
            )
            val titleChanged = state.title != syncedTitle
            val rawIdChanged = this.rawConversationId.trim() != normalizedRawId
            if (titleChanged || rawIdChanged) {
                this.rawConversationId = rawConversationId.trim()
                // Artifact lookup caches are dropped only when the raw ID changes. A title-only
                // change keeps them.
                if (rawIdChanged) {
                    artifactFileLookupCache = null
                    unifiedArtifactFileLookupCache = null
                }
                state = state.copy(
                    title = syncedTitle,
                    subtitle = resolvedConversationSubtitle(conversationId, conversationType)
                )
            }
            // Repeated binding of the same conversation stops here. Messages, jobs, caches and
            // tokens are kept and nothing is reloaded.
            return
        }
        // Jobs started for the previous conversation are cancelled before the state switches to
        // the new one.
        incomingJob?.cancel()
        mediaProgressJobs.values.forEach { job -> job.cancel() }
        mediaProgressJobs.clear()
        sendStateTimeoutJobs.values.forEach { job -> job.cancel() }
        sendStateTimeoutJobs.clear()
        discoverAutoSendJob?.cancel()
        discoverAutoSendJob = null
        pendingDiscoverAutoSendPrompt = ""
        loadingReplyThreadKeys.clear()
        groupAccessSyncJob?.cancel()
        mainAgentStatusPollJob?.cancel()
        mainAgentProfileRefreshJob?.cancel()
        mainAgentProfileRefreshJob = null
        groupMetaRefreshJob?.cancel()
        groupMetaRefreshJob = null
        stopPublicAgentReadyPolling()
        stopTeamPeerProgressPolling()
        teamPeerProgressTemplate = null
        val notLobsterPeer = !isLobsterPeerConversation(conversationId, rawConversationId)
        // Only a LOBSTER conversation whose peer is not a lobster peer starts with the AI identity
        // unresolved. Every other combination starts resolved.
        peerAiIdentityResolved = conversationType != ConversationType.LOBSTER || !notLobsterPeer
        // ChatState is copied with positional arguments, so this call depends on the order of
        // ChatState's constructor parameters. Reordering those fields would silently put these
        // values into the wrong properties.
        state = state.copy(
            conversationId,
            conversationType,
            resolveSyncedConversationTitle(
                conversationId = conversationId,
                conversationType = conversationType,
                rawConversationId = rawConversationId,
                fallbackTitle = resolvedConversationTitle(conversationId, conversationType, title)
            ),
            resolvedConversationSubtitle(conversationId, conversationType),
            false,
            false,
            "",
            notLobsterPeer,
            emptyList(),
            "",
            ""
        )
        // The launch state is read here, before the resets below clear publicAgentKnownFromLaunch,
        // publicAgentLaunchId and publicAgentLaunchAvatar. It is applied only after those resets,
        // so they cannot wipe it.
        val launchState = if (conversationType == ConversationType.LOBSTER) {
            DiscoverConversationLaunchBridge.consumePublicAgentLaunchState(conversationId)
        } else {
            null
        }
        if (conversationType == ConversationType.LOBSTER) {
            val prompt = DiscoverConversationLaunchBridge.consumePrompt(conversationId)
            if (prompt.isNotBlank()) {
                // The pending prompt was cleared above and is not reset again below. A prompt set
                // here survives the rest of the rebinding.
                pendingDiscoverAutoSendPrompt = prompt
                scheduleDiscoverAutoSendPrompt(conversationId, conversationType)
            }
        }
        // Stored as given. The rebinding branch above stores the trimmed value instead.
        this.rawConversationId = rawConversationId
        groupAvatarMergeHint = null
        groupAvatarUiNonce = 0L
        // Only LOBSTER conversations still need a team-agent lookup. Every other type is fixed as
        // NOT_TEAM_AGENT.
        peerTeamAgentState = if (conversationType == ConversationType.LOBSTER) {
            PeerTeamAgentState.UNKNOWN
        } else {
            PeerTeamAgentState.NOT_TEAM_AGENT
        }
        groupInfo = null
        groupMembers = emptyList()
        mentionMembers = emptyList()
        invitableFriends = emptyList()
        friendDirectory = emptyList()
        groupAccessState = GroupAccessState.NORMAL
        groupAccessNoticeText = ""
        requiresFriendVerification = false
        publicAgentNotReady = false
        publicAgentNotReadyHint = ""
        // Non-LOBSTER conversations have no public-agent readiness to check, so the check counts
        // as already done.
        publicAgentReadyCheckCompleted = conversationType != ConversationType.LOBSTER
        publicAgentKnownFromLaunch = false
        publicAgentLaunchId = 0
        publicAgentLaunchAvatar = ""
        sendingFriendVerification = false
        friendVerificationSent = false
        replyThreadMap = emptyMap()
        forwardConversations = emptyList()
        forwardCreateChatCandidates = emptyList()
        forwardCreateGroupCandidates = emptyList()
        forwardTargetsLoaded = false
        forwardTargetsCacheRestored = false
        forwardCompletedAt = 0L
        forwardCompletedCount = 0
        currentUserDisplayName = ""
        currentUserIdentityIds = emptySet()
        currentUserLobsterIds = emptySet()
        submittedTeamCardMessageIds = emptySet()
        showTeamPeerProgressHint = false
        teamPeerName = ""
        teamPeerAgentNames = emptyList()
        teamWorkProgressEntries = emptyList()
        resetLobsterWorkProgressState()
        lobsterWorkArtifactRefreshNonce = 0L
        lobsterWorkArtifactPendingRefresh = false
        // All load tokens restart at zero for the new conversation.
        historyLoadToken = 0L
        historyCacheLoadToken = 0L
        fullHistoryAppliedToken = 0L
        groupMetaLoadToken = 0L
        forwardTargetLoadToken = 0L
        artifactFileLookupCache = null
        unifiedArtifactFileLookupCache = null
        historyLoadCompletedAt = 0L
        clearReEditState()
        if (conversationType == ConversationType.GROUP) {
            // The cached member snapshot is applied first, before the network loads at the end of
            // this method.
            applyCachedGroupMemberSnapshot(conversationId, rawConversationId)
        }
        loadCurrentUserAvatar()
        refreshMainAgentConversationState()
        if (conversationType == ConversationType.LOBSTER) {
            applyPublicAgentLaunchState(launchState)
            loadPeerProfile(conversationId)
            loadPublicAgentReadyState(conversationId)
            resolveTeamAgentPeerAsync(conversationId, conversationType, rawConversationId)
        } else {
            refreshFriendDirectory()
        }
        refreshConversationPinnedState(conversationId, conversationType, rawConversationId)
        restoreHistoryCacheAsync(conversationId, conversationType)
        loadHistory(conversationId, conversationType)
        observeIncoming(conversationId)
        activateConversation()
        restoreForwardTargetsCache()
        if (conversationType == ConversationType.GROUP) {
            bindGroupAccessSync(conversationId)
            loadGroupMeta(conversationId, rawConversationId)
        }
    }

    private fun refreshConversationPinnedState(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
        // Without a session no request is made, and both flags fall back to false.
        if (!AuthState.hasSession()) {
            state = state.copy(isPinned = false, isMuted = false)
            return
        }
        launch(
            false,
            { api.getForwardConversations() },
            { conversations: List<Conversation> ->
                if (state.conversationId == conversationId && state.conversationType == conversationType) {
                    val targetId = normalizeConversationIdentity(conversationId, conversationType)
                    val targetRawId = normalizeConversationIdentity(rawConversationId, conversationType)
                    val conversation = conversations.firstOrNull { item ->
                        if (item.conversationType != conversationType) return@firstOrNull false
                        val itemId = normalizeConversationIdentity(item.id, conversationType)
                        val itemRawId = normalizeConversationIdentity(item.rawConversationId, conversationType)
                        // With a raw ID present, any cross match of ID and raw ID counts. For
                        // example, an item whose id equals the target raw ID matches. Without one,
                        // only the target ID is tried against both item fields. The conversation
                        // type must match in every case.
                        if (targetRawId.isNotBlank()) {
                            itemRawId == targetRawId || itemId == targetRawId ||
                                itemId == targetId || itemRawId == targetId
                        } else {
                            itemId == targetId || itemRawId == targetId
                        }
                    }
                    state = state.copy(
                        isPinned = conversation != null && conversation.isPinned,
                        isMuted = conversation != null && conversation.isMuted
                    )
                }
            }
        )
    }

    private fun observeFriendProfileUpdates() {
        // Started from init, so the collection runs in viewModelScope across every binding. Each
        // event is checked against whatever conversation is bound when it arrives.
        viewModelScope.launch {
            FriendRemarkSync.observe().collect { event ->
                val selfId = RealtimeSession.currentUserIdentityIds()
                val peerId = state.peerId.normalizedId()
                // A GROUP event must involve both the peer and the group ID. A CONTROL event must
                // involve the peer and one of the current user's identity IDs.
                val relevant = when (state.conversationType) {
                    ConversationType.LOBSTER ->
                        peerId.isNotBlank() && event.containsIdentityId(peerId)
                    ConversationType.GROUP ->
                        peerId.isNotBlank() &&
                            state.conversationId.isNotBlank() &&
                            event.containsIdentityId(peerId) &&
                            event.containsIdentityId(state.conversationId)
                    ConversationType.CONTROL ->
                        peerId.isNotBlank() &&
                            state.conversationId.isNotBlank() &&
                            event.containsIdentityId(peerId) &&
                            selfId.any { self -> event.containsIdentityId(self) }
                }
                // Events for other conversations are ignored.
                if (!relevant) return@collect
                if (event.hasConfirmedUpdate) {
                    applyProfileUpdateToVisibleMessageSnapshots(
                        displayName = event.displayName,
                        avatar = event.avatar
                    ) { identity ->
                        event.containsIdentityId(identity)
                    }
                }
                // In a GROUP with no peer ID, the first non-self sender is used if its ID is in
                // the event or its local name matches the new remark. Otherwise the result is
                // null, normalized.
                val resolvedPeerId = when {
                    state.conversationType != ConversationType.GROUP -> peerId
                    peerId.isNotBlank() -> peerId
                    else -> state.messages
                        .asSequence()
                        .filter { message -> !message.isSelf && message.senderId.isNotBlank() }
                        .filter { message ->
                            val localNameMatches =
                                DisplayNameResolver.localNameMatchesRemark(
                                    localName = message.senderName,
                                    remark = event.displayName
                                )
                            event.containsIdentityId(message.senderId) ||
                                localNameMatches
                        }
                        .map { message -> message.senderId }
                        .firstOrNull()
                        .normalizedId()
                }
                // For CONTROL and GROUP, a confirmed update adds to the known identity IDs, while
                // an unconfirmed one replaces them. Other types keep only the peer ID, or an empty
                // set when it is blank.
                currentUserIdentityIds = if (
                    state.conversationType == ConversationType.CONTROL ||
                        state.conversationType == ConversationType.GROUP
                ) {
                    val nextIdentityIds = resolveControlUserIdentityIdsWithReceiverId(resolvedPeerId)
                    if (event.hasConfirmedUpdate) {
                        currentUserIdentityIds + nextIdentityIds
                    } else {
                        nextIdentityIds
                    }
                } else {
                    peerId
                        .takeIf { it.isNotBlank() }
                        ?.let { setOf(it) }
                        .orEmpty()
                }

                // A confirmed update sets the title straight from the event, even in a GROUP.
                // Otherwise the title is recomputed, except in a GROUP whose ID the event does not
                // involve.
                if (event.hasConfirmedUpdate) {
                    state = state.copy(title = event.displayName)
                } else {
                    if (state.conversationType != ConversationType.GROUP ||
                        event.containsIdentityId(state.conversationId)
                    ) {
                        // The title is written only when the recomputed value differs.
                        resolveSyncedConversationTitle(
                            conversationId = state.conversationId,
                            conversationType = state.conversationType,
                            rawConversationId = rawConversationId,
                            fallbackTitle = state.title
                        ).takeIf { it != state.title }
                            ?.let { state = state.copy(title = it) }
                    }
                }
                if (peerId.isNotBlank() && isLobsterPeerConversation(state.conversationId, rawConversationId)) {
                    loadPeerProfile(peerId)
                }
                // A confirmed update reloads history so that all messages pick up the new profile.
                if (event.hasConfirmedUpdate) {
                    loadHistory(
                        conversationId = state.conversationId,
                        conversationType = state.conversationType
                    )
                }
            }
        }
    }

    /**
     * Rewrites the sender profile in the visible messages, the reply threads and the quoted
     * message for every identity accepted by matchesUpdateTarget.
     */
    private fun applyProfileUpdateToVisibleMessageSnapshots(
        displayName: String,
        avatar: String,
        matchesUpdateTarget: (String) -> Boolean
    ) {
        // If sanitizing leaves nothing, the trimmed raw name is used instead.
        val safeName = DisplayNameResolver.sanitizeNickname(displayName).ifBlank { displayName.trim() }
        // With neither a name nor an avatar there is nothing to apply.
        if (safeName.isBlank() && avatar.isBlank()) return

        val currentMessages = state.messages
        val updatedMessages = currentMessages.map { message ->
            applyProfileUpdateToMessageSnapshot(
                message,
                displayName = safeName,
                avatar = avatar,
                matchesUpdateTarget = matchesUpdateTarget
            )
        }
        // State and history cache are written only when some message actually changed.
        if (updatedMessages != currentMessages) {
            state = state.copy(messages = updatedMessages)
            persistHistoryCache(updatedMessages)
        }
        val updatedReplyThreadMap = replyThreadMap.mapValues { (_, messages) ->
            messages.map { message ->
                applyProfileUpdateToMessageSnapshot(
                    message,
                    displayName = safeName,
                    avatar = avatar,
                    matchesUpdateTarget = matchesUpdateTarget
                )
            }
        }
        // The map is reassigned only on change, to avoid a needless state write.
        if (updatedReplyThreadMap != replyThreadMap) {
            replyThreadMap = updatedReplyThreadMap
        }
        // The quoted message is always reassigned; a null stays null.
        quotedMessage = quotedMessage?.let { message ->
            applyProfileUpdateToMessageSnapshot(
                message,
                displayName = safeName,
                avatar = avatar,
                matchesUpdateTarget = matchesUpdateTarget
            )
        }
    }

}
