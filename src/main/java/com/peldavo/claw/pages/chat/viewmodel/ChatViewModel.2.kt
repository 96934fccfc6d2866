package com.peldavo.claw.pages.chat.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.ChatState
import com.peldavo.claw.pages.chat.model.GroupAccessState
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.teamartifacts.api.TeamArtifactsApi
import com.google.gson.Gson
import kotlinx.coroutines.Job

class ChatViewModel(private val api: ChatApi = ChatApi()) : BaseViewModel() {
    private val gson = Gson()
    private val tag = "ChatViewModel"
    private val teamArtifactsApi = TeamArtifactsApi()

    /** 单聊对端是否为团队干员的本地判定 */
    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT
    }

    private companion object {
        private const val CHAT_HISTORY_CACHE_LIMIT = 120
    }

    /**
     * The auto model label is resolved through L10n once, when the view model is built, so a later
     * language change does not alter it until state is replaced.
     */
    var state by mutableStateOf(
        ChatState("", selectedModelLabel = L10n.text(R.string.pages_chat_model_option_auto))
    )
        /**
         * Only this class can replace state; each assignment is a Compose snapshot write that
         * recomposes readers.
         */
        private set
    private var incomingJob: Job? = null
    /**
     * These maps and sets are plain collections, not Compose state, so changing them never
     * triggers recomposition by itself.
     */
    private val mediaProgressJobs = mutableMapOf<String, Job>()
    private val sendStateTimeoutJobs = mutableMapOf<String, Job>()
    private val failedMediaDrafts = mutableMapOf<String, LocalMediaDraft>()
    private val failedTextDrafts = mutableMapOf<String, String>()
    private val loadingReplyThreadKeys = mutableSetOf<String>()
    private var rawConversationId: String = ""
    private var pendingDiscoverAutoSendPrompt: String = ""
    private var groupMetaLoadToken = 0L
    private var groupMetaRefreshJob: Job? = null
    private var historyLoadToken = 0L
    private var historyCacheLoadToken = 0L
    private var fullHistoryAppliedToken = 0L
    var groupAvatarUiNonce by mutableStateOf(0L)
        private set
    private var groupAvatarMergeHint: GroupAvatarMergeHint? = null
    /**
     * Send timeouts grow with payload kind: text 15 s, voice 20 s, file 25 s, media 35 s.
     */
    private val textSendTimeoutMs = 15_000L
    private val voiceSendTimeoutMs = 20_000L
    private val fileSendTimeoutMs = 25_000L
    private val mediaSendTimeoutMs = 35_000L
    /**
     * Polling intervals: team peer progress every 10 s, public agent readiness every 3 s.
     */
    private val teamPeerProgressPollIntervalMs = 10_000L
    private val publicAgentReadyPollIntervalMs = 3_000L
    /**
     * Artifact file lookup cache entries live 60 000 ms, that is one minute.
     */
    private val artifactFileLookupCacheTtlMs = 60_000L
    var groupInfo by mutableStateOf<GroupInfo?>(null)
        private set
    var groupMembers by mutableStateOf<List<GroupMember>>(emptyList())
        private set

    /**
     * Starts true, so nothing is treated as pending before any identity lookup.
     */
    var peerAiIdentityResolved by mutableStateOf(true)
        private set
    var mentionMembers by mutableStateOf<List<GroupMentionMember>>(emptyList())
        private set
    var invitableFriends by mutableStateOf<List<Friend>>(emptyList())
        private set

    var friendDirectory by mutableStateOf<List<Friend>>(emptyList())
        private set
    var groupActionCompletedAt by mutableStateOf(0L)
        private set
    var groupClosedAt by mutableStateOf(0L)
        private set

    var groupAccessState by mutableStateOf(GroupAccessState.NORMAL)
        private set
    var groupAccessNoticeText by mutableStateOf("")
        private set
    private var groupAccessSyncJob: Job? = null
    var requiresFriendVerification by mutableStateOf(false)
        private set
    private var discoverAutoSendJob: Job? = null
    private var mainAgentProfileRefreshJob: Job? = null
    private var mainAgentStatusPollJob: Job? = null
    private var reEditExpireJob: Job? = null
    private var teamPeerProgressPollingJob: Job? = null
    private var artifactFileLookupCache: ArtifactFileLookupCache? = null
    private var unifiedArtifactFileLookupCache: UnifiedArtifactFileLookupCache? = null
    private val resolvingFileSizeKeys = mutableSetOf<String>()
    /**
     * UNKNOWN is kept apart from NOT_TEAM_AGENT so a peer that has not been resolved yet is not
     * handled as a confirmed non-agent.
     */
    private var peerTeamAgentState = PeerTeamAgentState.UNKNOWN
    var publicAgentNotReady by mutableStateOf(false)
        private set
    var publicAgentNotReadyHint by mutableStateOf("")
        private set
    private var publicAgentKnownFromLaunch = false
    /**
     * Starts true while publicAgentNotReady starts false, so by default no readiness check is
     * outstanding.
     */
    private var publicAgentReadyCheckCompleted = true
    private var publicAgentReadyPollJob: Job? = null
    private var publicAgentLaunchId = 0
    private var publicAgentLaunchAvatar = ""
    var sendingFriendVerification by mutableStateOf(false)
        private set
    var friendVerificationSent by mutableStateOf(false)
        private set
    var quotedMessage by mutableStateOf<Message?>(null)
        private set
    var reEditText by mutableStateOf<String?>(null)
        private set
    var reEditExpireAt by mutableStateOf(0L)
        private set
    var reEditSourceMessageId by mutableStateOf<String?>(null)
        private set
    var replyThreadMap by mutableStateOf<Map<String, List<Message>>>(emptyMap())
        private set
    var forwardConversations by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var forwardCreateChatCandidates by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var forwardCreateGroupCandidates by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var forwardCompletedAt by mutableStateOf(0L)
        private set
    var forwardCompletedCount by mutableStateOf(0)
        private set
    private var forwardSubmitJob: Job? = null
    private var forwardTargetLoadToken = 0L
    private var forwardTargetsCacheRestored = false
    private var forwardTargetsLoaded = false
    var currentUserDisplayName by mutableStateOf("")
        private set
    var currentUserIdentityIds by mutableStateOf<Set<String>>(emptySet())
        private set

    var currentUserLobsterIds by mutableStateOf<Set<String>>(emptySet())
        private set

    var historyLoadCompletedAt by mutableStateOf(0L)
        private set

    var submittedTeamCardMessageIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var showTeamPeerProgressHint by mutableStateOf(false)
        private set
    var teamPeerName by mutableStateOf("")
        private set
    var teamPeerAgentNames by mutableStateOf<List<String>>(emptyList())
        private set
    private var teamPeerProgressTemplate: TeamPeerProgressTemplate? = null
    var teamWorkProgressEntries by mutableStateOf<List<String>>(emptyList())
        private set
    var lobsterWorkProgressEntries by mutableStateOf<List<String>>(emptyList())
        private set
    var lobsterWorkInProgress by mutableStateOf(false)
        private set
    private var lobsterWorkArtifactPendingRefresh = false
    var lobsterWorkArtifactRefreshNonce by mutableStateOf(0L)
        private set
    /**
     * A linked set keeps insertion order and ignores repeated message ids.
     */
    private val lobsterWorkProgressMessageIds = linkedSetOf<String>()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so every field above is
     * set before observeFriendProfileUpdates runs; declaring a field below this block would leave
     * it unset during that call.
     */
    init {
        observeFriendProfileUpdates()
    }

}
