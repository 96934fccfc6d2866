/*
 * Holds all state behind one chat screen (single chat, lobster chat or group) and drives it.
 * bindConversation resets every field and job, then starts history, profile, readiness, team-agent
 * and group-meta loads; most callbacks check that the same conversation is still bound before
 * writing. Outgoing text, media, file and voice messages first appear as SENDING local messages
 * guarded by a timeout job, and are then replaced by the server copy or marked FAILED.
 * mergeByMessageIdentity folds such local echoes into their remote copies, and each change of the
 * list is persisted to a capped cache and published to the conversation list.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.normalizeForwardTargetIdentity
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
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
import kotlinx.coroutines.Job
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.groupinvite.GroupInviteDeepLink
import com.peldavo.claw.features.groupinvite.GroupInvitePayload
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.ForwardRecordPayload
import com.peldavo.claw.pages.chat.model.ForwardRecordPayloadItem
import com.peldavo.claw.pages.chat.model.GroupAccessSync
import com.peldavo.claw.pages.chat.model.GroupAccessSyncEvent
import com.peldavo.claw.pages.chat.model.GroupInviteCardPayload
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.MergeForwardBundle
import com.peldavo.claw.pages.chat.model.MergeForwardImageMeta
import com.peldavo.claw.pages.chat.model.MergeForwardItem
import com.peldavo.claw.pages.chat.model.MergeForwardVideoMeta
import com.peldavo.claw.pages.chat.model.MergeForwardVoiceMeta
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.chat.model.androidMessageTypeToMergeForwardType
import com.peldavo.claw.pages.chat.model.buildGroupInviteCardPayload
import com.peldavo.claw.pages.chat.model.buildLocalGroupAccessStatusNoticeMessage
import com.peldavo.claw.pages.chat.model.encodeForwardRecordPayload
import com.peldavo.claw.pages.chat.model.encodeGroupInviteCardPayload
import com.peldavo.claw.pages.chat.model.isLocalGroupAccessStatusNotice
import com.peldavo.claw.pages.chat.model.mergeForwardTargetConversations
import com.peldavo.claw.pages.chat.model.parseForwardRecordPayload
import com.peldavo.claw.pages.chat.model.parseMergeForwardBundle
import com.peldavo.claw.pages.chat.model.parseWorkProgressMarkerPayload
import com.peldavo.claw.pages.conversationlist.model.ActiveConversationTracker
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GroupMemberSnapshotCache
import com.peldavo.claw.pages.discover.model.PublicAgentAvatarSync
import com.peldavo.claw.pages.discover.viewmodel.DiscoverConversationLaunchBridge
import com.peldavo.claw.pages.friends.model.FriendRemarkSync
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility
import com.peldavo.claw.pages.teams.model.TeamMember
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Treats a group member as a lobster when its type contains lobster, claw or bot in any case, or
 * when its id starts with lobster_ exactly. E.g. type "ClawBot" gives true; a blank type with id
 * "Lobster_1" gives false, since this prefix check is case-sensitive.
 */
private fun isLobsterMember(userType: String, userId: String): Boolean {
    val type = userType.trim().lowercase()
    return type.contains("lobster") ||
        type.contains("claw") ||
        type.contains("bot") ||
        userId.startsWith("lobster_")
}

/**
 * Routes every identity comparison in this file through the same normalization that forward
 * targets use, so pinned-state lookup and cache keys agree with the forward lists.
 */
private fun normalizeConversationIdentity(
    raw: String,
    conversationType: ConversationType
): String {
    return normalizeForwardTargetIdentity(raw, conversationType)
}

/**
 * Owns the Compose state of one chat screen. Helper classes in this package (history loaders,
 * collectors, send handlers) read and write the internal members, so internal setters and tokens
 * are part of how they cooperate. The API client can be passed in and otherwise is a fresh
 * ChatApi.
 */
class ChatViewModel(internal val api: ChatApi = ChatApi()) : BaseViewModel() {
    /**
     * Shared Gson instance, used here to read cached history snapshots and available to the helper
     * classes.
     */
    internal val gson = Gson()
    private val tag = "ChatViewModel"
    /**
     * Client for the team artifact lists that missing file sizes are looked up in.
     */
    private val teamArtifactsApi = TeamArtifactsApi()

    /**
     * 单聊对端是否为团队干员的本地判定
     * UNKNOWN is the state until the peer is classified. UNKNOWN is treated like NOT_TEAM_AGENT by
     * the send checks. Only TEAM_AGENT skips the friend-relation check.
     */
    private enum class PeerTeamAgentState {
        UNKNOWN,
        TEAM_AGENT,
        NOT_TEAM_AGENT
    }

    private companion object {
        /**
         * Caps both the persisted history snapshot and the list restored from it at the newest 120
         * messages, so the cache never grows with the chat.
         */
        private const val CHAT_HISTORY_CACHE_LIMIT = 120
        /**
         * Pause between main agent profile polls while its environment is still being prepared.
         */
        const val MAIN_AGENT_POLL_INTERVAL_MS = 5_000L
    }

    /**
     * Starts unbound, with an empty conversation id and the localized automatic model option
     * selected; bindConversation fills in the conversation fields.
     */
    var state by mutableStateOf(
        ChatState("", selectedModel = L10n.text(R.string.pages_chat_model_option_auto))
    )
        /**
         * Only this view model and its helper classes replace state; each assignment is a Compose
         * snapshot write that recomposes readers.
         */
        internal set
    /**
     * Collector of the live message stream for the bound conversation; cancelled before rebinding
     * so messages of the previous chat stop being applied.
     */
    private var incomingJob: Job? = null
    /**
     * Simulated upload progress loops keyed by local message id; each is cancelled when its send
     * finishes, fails, goes offline or the conversation is rebound.
     */
    internal val mediaProgressJobs = mutableMapOf<String, Job>()
    /**
     * Per-message timers that turn a still-SENDING message into FAILED; keyed by local message id,
     * with at most one timer per id because scheduling replaces the old one.
     */
    private val sendStateTimeoutJobs = mutableMapOf<String, Job>()
    // 失败的媒体草稿：messageId -> 草稿
    private val failedMediaDrafts = mutableMapOf<String, LocalMediaDraft>()
    // 失败的文本草稿：messageId -> 文本内容
    private val failedTextDrafts = mutableMapOf<String, String>()
    /**
     * Keys of the form conversationId:messageId for reply thread requests in flight, so the same
     * thread is not fetched twice at once.
     */
    private val loadingReplyThreadKeys = mutableSetOf<String>()
    /**
     * Server-side conversation id given by the caller; used next to conversationId for identity
     * matching, group id resolution, pinning, muting and deletion.
     */
    internal var rawConversationId: String = ""
    /**
     * Prompt handed over from the discover page, waiting until the public agent is ready; blank
     * when none is pending.
     */
    private var pendingDiscoverAutoSendPrompt: String = ""
    // Incremented on every group meta load so that results of superseded loads are ignored.
    internal var groupMetaLoadToken = 0L
    /**
     * Debounced group meta reload after an incoming group message; each new message replaces it.
     */
    private var groupMetaRefreshJob: Job? = null
    /**
     * Incremented per history load; the loader callbacks compare their captured token with it so
     * only the newest load writes state.
     */
    internal var historyLoadToken = 0L
    /**
     * Same scheme for restoring the local history cache.
     */
    internal var historyCacheLoadToken = 0L
    /**
     * Marks which load's full history has already been applied; loadHistory resets it to 0 when a
     * new load starts.
     */
    internal var fullHistoryAppliedToken = 0L
    /**
     * Set to the current time whenever the group avatar is replaced, and to 0 on binding, so
     * observers see a change even if the URL text stays the same.
     */
    var groupAvatarUiNonce by mutableStateOf(0L)
        private set
    // Remembers the freshly uploaded avatar next to the previous one, so the UI can bridge
    // the gap until group meta is reloaded.
    internal var groupAvatarMergeHint: GroupAvatarMergeHint? = null
    /**
     * Time a message may stay SENDING before its timer marks it FAILED: text 15 s here, then voice
     * 20 s, file 25 s and media 35 s.
     */
    private val textSendTimeoutMs = 15_000L
    private val voiceSendTimeoutMs = 20_000L
    private val fileSendTimeoutMs = 25_000L
    private val mediaSendTimeoutMs = 35_000L
    /**
     * Pause between pipeline status polls for a team agent peer.
     */
    private val teamPeerProgressPollIntervalMs = 10_000L
    /**
     * Pause between public agent readiness polls.
     */
    private val publicAgentReadyPollIntervalMs = 3_000L
    /**
     * Artifact lists fetched for file size lookups are reused for up to 60 s while the
     * conversation context is equal.
     */
    private val artifactFileLookupCacheTtlMs = 60_000L
    /**
     * Metadata of the bound group; null until loaded and in other chat types.
     */
    var groupInfo by mutableStateOf<GroupInfo?>(null)
        internal set
    /**
     * Members of the bound group; may first come from the cached snapshot and later be replaced by
     * the server list.
     */
    var groupMembers by mutableStateOf<List<GroupMember>>(emptyList())
        internal set

    /**
     * False while a lobster chat's peer may still be a person and its agent status is unknown;
     * refreshFriendVerificationState only requires verification once this is true.
     */
    var peerAiIdentityResolved by mutableStateOf(true)
        private set
    var mentionMembers by mutableStateOf<List<GroupMentionMember>>(emptyList())
        internal set
    /**
     * Friends that can be invited; cleared on binding and when the group is left or dismissed.
     */
    var invitableFriends by mutableStateOf<List<Friend>>(emptyList())
        internal set

    /**
     * Current user's friends; used for sender names when forwarding and as the list the friend
     * verification check runs against.
     */
    var friendDirectory by mutableStateOf<List<Friend>>(emptyList())
        internal set
    /**
     * Time of the last successful group action, so observers react to each completed action.
     */
    var groupActionCompletedAt by mutableStateOf(0L)
        private set
    /**
     * Set when the user successfully leaves or dismisses the group.
     */
    var groupClosedAt by mutableStateOf(0L)
        private set

    /**
     * Whether the user may still post in the group; anything but NORMAL blocks sending and adds a
     * local notice message to the chat.
     */
    var groupAccessState by mutableStateOf(GroupAccessState.NORMAL)
        private set
    /**
     * Text of that notice; always blank while access is NORMAL.
     */
    var groupAccessNoticeText by mutableStateOf("")
        private set
    /**
     * Collector of group access events published elsewhere in the app; replaced on each group
     * binding.
     */
    private var groupAccessSyncJob: Job? = null
    /**
     * True when a personal peer in a lobster chat is not a friend; blocks every non-group send.
     */
    var requiresFriendVerification by mutableStateOf(false)
        private set
    /**
     * Delayed attempt to send the discover prompt; replaced by each new schedule and cancelled
     * once the prompt goes out.
     */
    private var discoverAutoSendJob: Job? = null
    /**
     * Debounced main agent profile refresh after incoming messages.
     */
    private var mainAgentProfileRefreshJob: Job? = null
    /**
     * Loop polling the main agent profile until its status is completed.
     */
    private var mainAgentStatusPollJob: Job? = null
    /**
     * Timer that clears the re-edit offer when it expires.
     */
    private var reEditExpireJob: Job? = null
    /**
     * Loop polling a team peer's pipeline status.
     */
    private var teamPeerProgressPollingJob: Job? = null
    /**
     * File size lookup caches for the bound conversation; dropped when a file message arrives or
     * the raw conversation id changes.
     */
    private var artifactFileLookupCache: ArtifactFileLookupCache? = null
    private var unifiedArtifactFileLookupCache: UnifiedArtifactFileLookupCache? = null
    /**
     * Message ids whose background file size lookup has started; hydrateMissingFileSizes only
     * starts targets it can add here.
     */
    internal val resolvingFileSizeKeys = mutableSetOf<String>()
    /**
     * Starts UNKNOWN; bindConversation sets it to NOT_TEAM_AGENT right away for non-lobster chats.
     */
    private var peerTeamAgentState = PeerTeamAgentState.UNKNOWN
    /**
     * True while the public agent is preparing or unavailable; keeps the discover prompt pending
     * and each change to true also clears any quote.
     */
    var publicAgentNotReady by mutableStateOf(false)
        private set
    /**
     * Hint shown while publicAgentNotReady is true; blank otherwise.
     */
    var publicAgentNotReadyHint by mutableStateOf("")
        private set
    /** 是否已从发现页启动状态得知为公开龙虾。 */
    private var publicAgentKnownFromLaunch = false
    /**
     * 公开龙虾的就绪预检是否已完成。
     * Starts true while publicAgentNotReady starts false, so by default no readiness check is
     * outstanding.
     */
    private var publicAgentReadyCheckCompleted = true
    /**
     * Readiness poll job; at most one runs, and a start while it is active is ignored.
     */
    private var publicAgentReadyPollJob: Job? = null
    /**
     * Public agent id taken from the launch state, the friend entry or the profile; 0 means none
     * known.
     */
    private var publicAgentLaunchId = 0
    /**
     * Avatar remembered with that id, used when the shared avatar cache has none for it.
     */
    private var publicAgentLaunchAvatar = ""
    /**
     * True while a friend request is in flight; blocks a second request.
     */
    var sendingFriendVerification by mutableStateOf(false)
        private set
    /**
     * True after a friend request was sent; both flags reset whenever verification is no longer
     * required.
     */
    var friendVerificationSent by mutableStateOf(false)
        private set
    /**
     * Message to quote in the next text send; cleared after sending and whenever sending becomes
     * blocked.
     */
    var quotedMessage by mutableStateOf<Message?>(null)
        private set
    /**
     * Text of a freshly retracted message the user may pull back into the input; null when no
     * offer stands.
     */
    var reEditText by mutableStateOf<String?>(null)
        private set
    /**
     * Epoch milliseconds after which that offer lapses; 0 when none.
     */
    var reEditExpireAt by mutableStateOf(0L)
        private set
    /**
     * Id of the retracted message the offer belongs to, so deleting that message ends the offer.
     */
    var reEditSourceMessageId by mutableStateOf<String?>(null)
        private set
    /**
     * Replies per quoted message id, merged from local messages and the server's reply thread.
     */
    var replyThreadMap by mutableStateOf<Map<String, List<Message>>>(emptyMap())
        internal set
    /**
     * Forward picker list: recent conversations merged with the two candidate lists below.
     */
    var forwardConversations by mutableStateOf<List<Conversation>>(emptyList())
        internal set
    /**
     * People the user can start a new chat with when forwarding.
     */
    var forwardCreateChatCandidates by mutableStateOf<List<Conversation>>(emptyList())
        internal set
    /**
     * Groups the user can forward into.
     */
    var forwardCreateGroupCandidates by mutableStateOf<List<Conversation>>(emptyList())
        internal set
    /**
     * Time of the last completed forward; observers react to each change.
     */
    var forwardCompletedAt by mutableStateOf(0L)
        internal set
    /**
     * Number of targets the last forward reached.
     */
    var forwardCompletedCount by mutableStateOf(0)
        internal set
    /**
     * Running forward; beginForwardSubmit refuses a new one while it is active.
     */
    private var forwardSubmitJob: Job? = null
    /**
     * Incremented for each forward target load and on sign-out, so results of older loads are
     * dropped.
     */
    internal var forwardTargetLoadToken = 0L
    /**
     * Set once the cached forward targets were read for this binding, so the cache is read at most
     * once.
     */
    private var forwardTargetsCacheRestored = false
    /**
     * True once targets from the server or a non-empty cache are present; lets
     * loadForwardConversations skip a load when not forced.
     */
    internal var forwardTargetsLoaded = false
    /**
     * Current user's display name, used as sender name in forwards and for invite marks.
     */
    var currentUserDisplayName by mutableStateOf("")
        private set
    /**
     * Raw and prefix-stripped forms of the current user's user id, profile id and user code.
     */
    var currentUserIdentityIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Ids of the current user's own lobsters, refreshed along with group meta.
     */
    var currentUserLobsterIds by mutableStateOf<Set<String>>(emptySet())
        internal set

    /**
     * Set by the history load callbacks; 0 after binding until a load finishes.
     */
    var historyLoadCompletedAt by mutableStateOf(0L)
        internal set

    /**
     * Team card ids whose result was already submitted, so each card is answered at most once.
     */
    var submittedTeamCardMessageIds by mutableStateOf<Set<String>>(emptySet())
        private set
    /**
     * True while the peer is an agent in one of the user's teams.
     */
    var showTeamPeerProgressHint by mutableStateOf(false)
        private set
    /**
     * Holds the matched team's name, despite the field name.
     */
    var teamPeerName by mutableStateOf("")
        private set
    /**
     * Name of the matched agent peer, as a one-element list.
     */
    var teamPeerAgentNames by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * Team and member last matched; each polled pipeline status is folded into it and the hint
     * rebuilt from it.
     */
    private var teamPeerProgressTemplate: TeamPeerProgressTemplate? = null
    /**
     * Hint lines: a status header, then role, pipeline, failure reason and team lines.
     */
    var teamWorkProgressEntries by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * Progress lines from lobster work markers; only the newest 32 are kept.
     */
    var lobsterWorkProgressEntries by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * True once any work marker arrived since the last reset.
     */
    var lobsterWorkInProgress by mutableStateOf(false)
        private set
    /**
     * Set when a work marker reports an artifact; cleared on reset.
     */
    internal var lobsterWorkArtifactPendingRefresh = false
    /**
     * Bumped for each marker that reports an artifact, so observers can refresh artifact lists.
     */
    var lobsterWorkArtifactRefreshNonce by mutableStateOf(0L)
        internal set
    /**
     * Marker ids already added, insertion ordered, so a redelivered marker adds no second line.
     */
    private val lobsterWorkProgressMessageIds = linkedSetOf<String>()

    /**
     * Binds the screen to a conversation. Binding the same id and type again only syncs title and
     * raw id. Otherwise every job is cancelled, all state reset and fresh loads started; the reset
     * comes first so no state of the previous chat survives into the new loads.
     */
    fun bindConversation(
        conversationId: String,
        conversationType: ConversationType,
        title: String,
        rawConversationId: String = ""
    ) {
        // 同一会话重复绑定时只同步标题与原始会话 ID
        if (state.conversationId == conversationId && state.conversationType == conversationType) {
            val normalizedRawId = rawConversationId.trim()
            val syncedTitle = resolveSyncedConversationTitle(
                conversationId = conversationId,
                conversationType = conversationType,
                rawConversationId = rawConversationId,
                fallbackTitle = resolvedConversationTitle(conversationId, conversationType, title)
            )
            val titleChanged = state.title != syncedTitle
            val rawIdChanged = this.rawConversationId.trim() != normalizedRawId
            // Write state only when something changed, so a repeated bind does not recompose for
            // nothing.
            if (titleChanged || rawIdChanged) {
                this.rawConversationId = rawConversationId.trim()
                if (rawIdChanged) {
                    // A different raw id changes the artifact lookup context, so cached artifact
                    // lists no longer apply.
                    artifactFileLookupCache = null
                    unifiedArtifactFileLookupCache = null
                }
                state = state.copy(
                    title = syncedTitle,
                    subtitle = resolvedConversationSubtitle(conversationId, conversationType)
                )
            }
            // A repeated bind keeps messages, jobs and loaded data as they are.
            return
        }
        // Stop everything tied to the previous conversation before any state is reset.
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
        // notLobsterPeer means the peer may be a person. For such a lobster chat the AI identity
        // stays unresolved until a check answers; every other case counts as resolved at once.
        // E.g. peer id lobster_x gives resolved true, a plain user id in a lobster chat gives
        // false.
        val notLobsterPeer = !isLobsterPeerConversation(conversationId, rawConversationId)
        peerAiIdentityResolved = conversationType != ConversationType.LOBSTER || !notLobsterPeer
        // Rebuilds the state positionally with the new id, type, resolved title and subtitle and
        // defaults for the rest; the arguments follow ChatState's constructor order, so reordering
        // its fields changes what this reset writes.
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
        // Both bridge values are read here, once per real binding and only for lobster chats; the
        // launch state is applied further down after the reset.
        val launchState = if (conversationType == ConversationType.LOBSTER) {
            DiscoverConversationLaunchBridge.consumePublicAgentLaunchState(conversationId)
        } else {
            null
        }
        if (conversationType == ConversationType.LOBSTER) {
            val prompt = DiscoverConversationLaunchBridge.consumePrompt(conversationId)
            // A non-blank prompt is kept and tried in 800 ms; it waits until the public agent
            // counts as ready.
            if (prompt.isNotBlank()) {
                pendingDiscoverAutoSendPrompt = prompt
                scheduleDiscoverAutoSendPrompt(conversationId, conversationType)
            }
        }
        this.rawConversationId = rawConversationId
        groupAvatarMergeHint = null
        groupAvatarUiNonce = 0L
        // Only lobster peers can be team agents, so other chats are settled at once.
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
        // A lobster chat starts with an open readiness check that loadPublicAgentReadyState or the
        // launch state closes; other chats have none, so nothing waits on it.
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
        // Tokens restart from 0 for the new binding; each new load takes the next value.
        historyLoadToken = 0L
        historyCacheLoadToken = 0L
        fullHistoryAppliedToken = 0L
        groupMetaLoadToken = 0L
        forwardTargetLoadToken = 0L
        artifactFileLookupCache = null
        unifiedArtifactFileLookupCache = null
        historyLoadCompletedAt = 0L
        clearReEditState()
        // Cached members are shown before the server list arrives, so names and mentions work
        // immediately.
        if (conversationType == ConversationType.GROUP) {
            applyCachedGroupMemberSnapshot(conversationId, rawConversationId)
        }
        // The following loads run concurrently; their order here only fixes when each one starts.
        loadCurrentUserAvatar()
        refreshMainAgentConversationState()
        // Lobster chats apply the launch state first, so its readiness decision and avatar are in
        // place before the profile, readiness, team agent and team hint requests answer; other
        // chats only need the friend list.
        if (conversationType == ConversationType.LOBSTER) {
            applyPublicAgentLaunchState(launchState)
            loadPeerProfile(conversationId)
            loadPublicAgentReadyState(conversationId)
            resolveTeamAgentPeerAsync(conversationId, conversationType, rawConversationId)
            loadTeamPeerProgressHint(conversationId, conversationType, rawConversationId)
        } else {
            refreshFriendDirectory()
        }
        // Pin and mute flags come from the server conversation list.
        refreshConversationPinnedState(conversationId, conversationType, rawConversationId)
        // The local history cache is restored while the network history loads; their tokens decide
        // which result may write.
        restoreHistoryCacheAsync(conversationId, conversationType)
        loadHistory(conversationId, conversationType)
        // Live messages start flowing only after the reset, so none are applied to the old chat's
        // state.
        observeIncoming(conversationId)
        activateConversation()
        restoreForwardTargetsCache()
        // Group chats also listen for access events and load group info and members.
        if (conversationType == ConversationType.GROUP) {
            bindGroupAccessSync(conversationId)
            loadGroupMeta(conversationId, rawConversationId)
        }
    }

    /**
     * Finds this conversation in the server conversation list and copies its pinned and muted
     * flags; without a session both are set false. Ids are compared after normalization and, when
     * a raw id is known, raw and plain ids are also compared crosswise. No match sets both flags
     * false.
     */
    private fun refreshConversationPinnedState(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
        if (!AuthState.hasSession()) {
            state = state.copy(isPinned = false, isMuted = false)
            return
        }
        launch(
            false,
            { api.getForwardConversations() },
            { conversations: List<Conversation> ->
                if (state.conversationId == conversationId && state.conversationType == conversationType) {
                    // E.g. a target raw id R matches an item whose raw id or id normalizes to R,
                    // and the plain id is still tried in case the item has no raw id.
                    val targetId = normalizeConversationIdentity(conversationId, conversationType)
                    val targetRawId = normalizeConversationIdentity(rawConversationId, conversationType)
                    val conversation = conversations.firstOrNull { item ->
                        if (item.conversationType != conversationType) return@firstOrNull false
                        val itemId = normalizeConversationIdentity(item.id, conversationType)
                        val itemRawId = normalizeConversationIdentity(item.rawConversationId, conversationType)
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

    /** BaseViewModel.launch for the helper classes of this view model. */
    internal fun <T> launchRequest(
        showLoading: Boolean,
        block: suspend () -> T,
        onSuccess: (T) -> Unit = {},
    ) = launch(showLoading, block, onSuccess)

    /**
     * Collects friend remark and profile updates for the whole life of the view model, not per
     * binding; started from init.
     */
    private fun observeFriendProfileUpdates() {
        viewModelScope.launch {
            FriendRemarkSync.observe().collect(FriendProfileUpdateCollector(this@ChatViewModel))
        }
    }

    /**
     * Rewrites sender name and avatar on every shown message, reply thread entry and the pending
     * quote whose sender matches the update. The name is sanitized first and falls back to the
     * trimmed raw name; with both name and avatar blank there is nothing to apply.
     */
    internal fun applyProfileUpdateToVisibleMessageSnapshots(
        displayName: String,
        avatar: String,
        matchesUpdateTarget: (String) -> Boolean
    ) {
        val safeName = DisplayNameResolver.sanitizeNickname(displayName).ifBlank { displayName.trim() }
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
        // Lists compare by value and unchanged messages keep their instances, so an update
        // touching nobody skips the state write and the cache persist.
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
        if (updatedReplyThreadMap != replyThreadMap) {
            replyThreadMap = updatedReplyThreadMap
        }
        // The pending quote is updated too, so a text sent right after a rename carries the new
        // name.
        quotedMessage = quotedMessage?.let { message ->
            applyProfileUpdateToMessageSnapshot(
                message,
                displayName = safeName,
                avatar = avatar,
                matchesUpdateTarget = matchesUpdateTarget
            )
        }
    }

    /**
     * Returns the same instance when nothing changed, which lets callers detect no-ops by
     * equality. Recurses into the quoted message, so a quote of the updated peer also shows the
     * new name. A blank name or avatar leaves that field as it was.
     */
    private fun applyProfileUpdateToMessageSnapshot(
        message: Message,
        displayName: String,
        avatar: String,
        matchesUpdateTarget: (String) -> Boolean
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

    /**
     * For lobster chats, takes the name from the newest remark update whose identity keys share a
     * key with this conversation, ignoring case; main agent chats pass it through
     * displayAgentTitle. Other chat types, no keys or no match return fallbackTitle. E.g. id
     * lobster_ab gives keys {lobster_ab, ab}; an update for user_AB gives {user_AB, AB} and
     * matches.
     */
    private fun resolveSyncedConversationTitle(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
        fallbackTitle: String
    ): String {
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
                update.takeIf { targetKeys.any { key -> updateKeys.any { value -> value.equals(key, ignoreCase = true) } } }
            }
            ?: return fallbackTitle

        return if (MainAgentSupport.isMainAgentConversation(conversationId, conversationType.value)) {
            MainAgentSupport.displayAgentTitle(matchedUpdate.displayName, fallback = fallbackTitle)
        } else {
            matchedUpdate.displayName
        }
    }

    /**
     * Fetches the friend list, stores it as friendDirectory and, when the peer is a friend, takes
     * title, avatar and public agent id from that entry. It then decides whether friend
     * verification is required and whether the peer identity is settled, and finally
     * refreshFriendVerificationState recomputes the flag from the list.
     */
    private fun loadPeerProfile(conversationId: String) {
        if (!AuthState.hasSession()) {
            return
        }

        launch(
            showLoading = false,
            block = { api.getFriends(AuthState.userId()) },
            onSuccess = { friends ->
                friendDirectory = friends
                val peerFriend = friends.firstOrNull { isSamePeerAccount(it.userId, conversationId) }
                if (peerFriend != null) {
                    val cachedPublicAgentAvatar = PublicAgentAvatarSync.avatarFor(peerFriend.publicAgentId)
                    // A positive publicAgentId marks the friend as a public agent; its cached
                    // avatar, if any, becomes the launch avatar.
                    if ((peerFriend.publicAgentId ?: 0) > 0) {
                        publicAgentLaunchId = peerFriend.publicAgentId ?: 0
                        if (cachedPublicAgentAvatar.isNotBlank()) {
                            publicAgentLaunchAvatar = cachedPublicAgentAvatar
                        }
                    }
                    // Remark wins; otherwise a display name from nickname, user code or id, with
                    // the current title as last resort.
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
                            baseDisplayName,
                            fallback = state.title
                        )
                    } else {
                        baseDisplayName
                    }
                    val finalSubtitle = resolvedConversationSubtitle(
                        conversationId = conversationId,
                        conversationType = state.conversationType
                    )
                    // Avatar order: cached public agent avatar, then the launch avatar, then the
                    // friend's own avatar.
                    val finalAvatar = cachedPublicAgentAvatar.ifBlank { resolvePublicAgentPeerAvatar() }
                    state = state.copy(
                        title = displayedName,
                        subtitle = finalSubtitle,
                        peerAvatar = finalAvatar.ifBlank { peerFriend.avatar },
                    )
                    requiresFriendVerification = profileRequiresVerification
                    // The identity counts as settled unless the peer still looks personal and team
                    // agent detection has not yet answered.
                    if (!profileRequiresVerification || peerTeamAgentState != PeerTeamAgentState.UNKNOWN) {
                        peerAiIdentityResolved = true
                    }
                } else if (isLobsterPeerConversation(conversationId, rawConversationId)) {
                    requiresFriendVerification = false
                    peerAiIdentityResolved = true
                } else if (peerTeamAgentState == PeerTeamAgentState.TEAM_AGENT) {
                    requiresFriendVerification = false
                    peerAiIdentityResolved = true
                } else if (peerTeamAgentState == PeerTeamAgentState.NOT_TEAM_AGENT) {
                    peerAiIdentityResolved = true
                }
                refreshFriendVerificationState(conversationId, friends)
            }
        )
    }

    /**
     * Decides whether the public agent of this lobster chat may receive messages by looking the
     * peer up among the user's lobsters. No session, a blank id, no matching profile or a profile
     * without public agent id let the chat through, unless the discover launch already said it is
     * a preparing public agent; then it stays blocked and polling takes over.
     */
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
            block = { resolveCurrentPublicAgentProfile(normalizedConversationId) },
            onSuccess = { profile ->
                if (
                    state.conversationId != normalizedConversationId ||
                    state.conversationType != ConversationType.LOBSTER
                ) {
                    return@launch
                }
                if (profile == null) {
                    // Launch said preparing but no profile exists yet: mark the check done, keep
                    // the block and poll without a pipeline id.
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

    /**
     * Applies what the discover page knew when it opened this chat. A missing state or an id of 0
     * or less changes nothing. Otherwise the agent is marked known, its avatar remembered and
     * shown, verification dropped, and readiness decided from the launch status or pipeline id.
     */
    private fun applyPublicAgentLaunchState(
        launchState: DiscoverConversationLaunchBridge.PublicAgentLaunchState?
    ) {
        if (launchState == null || launchState.publicAgentId <= 0) {
            return
        }
        publicAgentKnownFromLaunch = true
        publicAgentLaunchId = launchState.publicAgentId
        publicAgentLaunchAvatar = launchState.avatar.trim()
        if (publicAgentLaunchAvatar.isNotBlank()) {
            PublicAgentAvatarSync.remember(launchState.publicAgentId, publicAgentLaunchAvatar)
        }
        val finalAvatar = resolvePublicAgentPeerAvatar()
        state = state.copy(
            peerAvatar = finalAvatar.ifBlank { state.peerAvatar },
        )
        requiresFriendVerification = false
        val pipelineId = launchState.pipelineId.trim()
        // normalizeLobsterStatus returns blank for a blank status, so hasExplicitStatus means the
        // launch carried a non-blank status.
        val hasExplicitStatus = normalizeLobsterStatus(launchState.lobsterStatus).isNotBlank()
        if (hasExplicitStatus || pipelineId.isNotBlank()) {
            applyPublicAgentReadyState(
                conversationId = state.conversationId,
                status = launchState.lobsterStatus,
                pipelineId = pipelineId
            )
            return
        }
        // Neither status nor pipeline: treat the agent as preparing rather than ready, and let the
        // poll find out.
        publicAgentReadyCheckCompleted = true
        publicAgentNotReady = true
        publicAgentNotReadyHint = L10n.text(R.string.pages_chat_public_agent_preparing_hint)
        quotedMessage = null
        startPublicAgentReadyPolling(state.conversationId, pipelineId)
    }

    /**
     * Returns the first of the user's lobster profiles that counts as a public agent and whose id
     * or botId shares an identity key with the conversation, ignoring case; null without user id,
     * keys or match. While publicAgentKnownFromLaunch is set every profile counts as a public
     * agent. Errors of getLobsters reach the caller.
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

    /** 资料中的公开 Agent id，缺失或无效时回落 ownerPublicAgentId。 */
    private fun resolveProfilePublicAgentId(profile: ClawProfile): Int =
        (profile.publicAgentId ?: 0).takeIf { it > 0 }
            ?: profile.ownerPublicAgentId.trim().toIntOrNull()?.takeIf { it > 0 }
            ?: 0

    /**
     * Shared avatar cache for the launch id first, then the locally remembered avatar; blank if
     * neither exists.
     */
    fun resolvePublicAgentPeerAvatar(): String {
        val synced = PublicAgentAvatarSync.avatarFor(publicAgentLaunchId)
        return synced.ifBlank { publicAgentLaunchAvatar }
    }

    /**
     * Avatar for a profile: shared cache by its public agent id, then the profile's own URL, then
     * the launch avatar.
     */
    private fun resolvePublicAgentAvatar(profile: ClawProfile): String {
        val profilePid = resolveProfilePublicAgentId(profile)
        val synced = PublicAgentAvatarSync.avatarFor(profilePid)
        return synced.ifBlank { profile.avatarUrl.trim() }.ifBlank { publicAgentLaunchAvatar }
    }

    /** 把公开 Agent 当前资料中的可修复字段立即写入页面和临时身份缓存。 */
    private fun applyPublicAgentReadyState(profile: ClawProfile) {
        val profilePid = resolveProfilePublicAgentId(profile)
        val profileAvatar = resolvePublicAgentAvatar(profile)
        // Adopt the profile's id and avatar as the launch values, so the shared cache and later
        // lookups agree with the server.
        if (profilePid > 0) {
            publicAgentLaunchId = profilePid
            profileAvatar.takeIf { it.isNotBlank() }?.let { avatar ->
                PublicAgentAvatarSync.remember(profilePid, avatar)
                publicAgentLaunchAvatar = avatar
            }
        }
        // Showing the agent's avatar also clears friend verification for this chat.
        if (profileAvatar.isNotBlank()) {
            state = state.copy(peerAvatar = profileAvatar)
            requiresFriendVerification = false
        }

        applyPublicAgentReadyState(
            conversationId = state.conversationId,
            status = profile.status,
            pipelineId = profile.pipelineId,
        )
    }

    /**
     * 状态就绪即放行；状态与 pipelineId 都缺失时同样放行。
     * failed/deleted/inactive = 明确不可用。
     * 其它状态标记为准备中，并按 pipelineId 轮询 pipeline 状态。
     */
    private fun applyPublicAgentReadyState(
        conversationId: String,
        status: String,
        pipelineId: String,
    ) {
        // Any answer closes the readiness check; sendPendingDiscoverPromptIfReady waits on this
        // flag in lobster chats.
        publicAgentReadyCheckCompleted = true
        val normalized = normalizeLobsterStatus(status)
        when {
            // Examples: "running" normalizes to active and is ready; blank with no pipeline is
            // ready; "error" becomes failed and stops polling with the unavailable hint; "pending"
            // becomes creating and starts polling with the preparing hint.
            isLobsterStatusReady(normalized) -> setPublicAgentReady()
            normalized.isNullOrBlank() && pipelineId.trim().isBlank() -> setPublicAgentReady()
            normalized == "failed" || normalized == "deleted" || normalized == "inactive" -> {
                stopPublicAgentReadyPolling()
                publicAgentNotReady = true
                publicAgentNotReadyHint = L10n.text(R.string.pages_chat_public_agent_unavailable_hint)
                quotedMessage = null
            }
            else -> {
                publicAgentNotReady = true
                publicAgentNotReadyHint = L10n.text(R.string.pages_chat_public_agent_preparing_hint)
                quotedMessage = null
                startPublicAgentReadyPolling(
                    conversationId = conversationId,
                    pipelineId = pipelineId,
                )
            }
        }
    }

    /** 按固定间隔轮询当前公开 Agent 会话的资料与 pipeline 状态，直到就绪、明确不可用或离开该会话。 */
    private fun startPublicAgentReadyPolling(
        conversationId: String,
        pipelineId: String,
    ) {
        val expectedConversationId = conversationId.trim()
        if (expectedConversationId.isBlank()) return
        // Only one poll loop runs; a call while it is active is ignored together with its pipeline
        // id.
        if (publicAgentReadyPollJob?.isActive == true) return

        publicAgentReadyPollJob = viewModelScope.launch {
            while (isActive) {
                // Wait first, so the first check comes 3 s after the start.
                delay(publicAgentReadyPollIntervalMs)
                // Leaving this lobster conversation ends the loop.
                if (
                    state.conversationId != expectedConversationId ||
                    state.conversationType != ConversationType.LOBSTER
                ) {
                    return@launch
                }
                // Reset every round; a pipeline id from the profile applies to this round only.
                var currentPipelineId = pipelineId.trim()

                // Profile errors count as no profile; the loop then falls back to the pipeline
                // status.
                val remoteProfile = runCatching {
                    resolveCurrentPublicAgentProfile(expectedConversationId)
                }.getOrNull()

                remoteProfile?.let { profile ->
                    // 公开 Agent 聊天没有 peerId；保留“必须身份校验”门禁会把“添加好友”入口永久困住。
                    requiresFriendVerification = false
                    currentPipelineId = profile.pipelineId.trim().ifBlank { currentPipelineId }
                    applyPublicAgentReadyState(profile)
                    // Stop once ready or terminally unavailable; otherwise go on to the pipeline
                    // check.
                    if (!publicAgentNotReady || isTerminalLobsterUnavailableStatus(profile.status)) {
                        return@launch
                    }
                }

                val activePipelineId = currentPipelineId.trim()
                // Without a pipeline id there is nothing more to ask this round.
                if (activePipelineId.isBlank()) continue

                val pipelineRemoteStatus = runCatching {
                    api.getPipelineStatus(activePipelineId)
                }.getOrNull()
                pipelineRemoteStatus?.let { remote ->
                    val pipelineStatus = normalizeLobsterStatus(remote.status)
                    // Only ready and the three terminal states change the flags; other states keep
                    // the preparing hint.
                    when {
                        isLobsterStatusReady(pipelineStatus) -> setPublicAgentReady()
                        pipelineStatus == "failed" ||
                            pipelineStatus == "deleted" ||
                            pipelineStatus == "inactive" -> {
                            publicAgentNotReady = true
                            publicAgentNotReadyHint = L10n.text(R.string.pages_chat_public_agent_unavailable_hint)
                            quotedMessage = null
                        }
                    }
                    // End the loop on ready or terminal status; a preparing status keeps polling
                    // every 3 s.
                    if (!publicAgentNotReady || pipelineStatus == "failed" || pipelineStatus == "deleted" || pipelineStatus == "inactive") {
                        return@launch
                    }
                }
            }
        }
    }

    private fun stopPublicAgentReadyPolling() {
        publicAgentReadyPollJob?.cancel()
        publicAgentReadyPollJob = null
    }

    /**
     * Lifts the block and, in a lobster chat with a pending discover prompt, schedules the prompt
     * to be sent.
     */
    private fun setPublicAgentReady() {
        stopPublicAgentReadyPolling()
        publicAgentReadyCheckCompleted = true
        publicAgentNotReady = false
        publicAgentNotReadyHint = ""
        if (!pendingDiscoverAutoSendPrompt.isNullOrBlank() && state.conversationType == ConversationType.LOBSTER) {
            scheduleDiscoverAutoSendPrompt(state.conversationId, state.conversationType)
        }
    }

    /** 异步探测龙虾会话的对端是否为团队 Agent；无登录会话或非龙虾会话直接视为非团队 Agent。 */
    private fun resolveTeamAgentPeerAsync(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String,
    ) {
        // Without a session or outside lobster chats the peer cannot be a team agent.
        if (!AuthState.hasSession() || conversationType != ConversationType.LOBSTER) {
            peerTeamAgentState = PeerTeamAgentState.NOT_TEAM_AGENT
            peerAiIdentityResolved = true
            return
        }
        // Detection first checks the user's own lobsters, then the agents of their teams; either
        // makes the peer count as TEAM_AGENT.
        launch(showLoading = false, {
            detectNonPersonalAgentPeer(AuthState.userId(), conversationId, rawConversationId)
        }, { isTeamAgent ->
            if (
                state.conversationId == conversationId &&
                state.conversationType == conversationType
            ) {
                peerTeamAgentState = if (isTeamAgent) {
                    PeerTeamAgentState.TEAM_AGENT
                } else {
                    PeerTeamAgentState.NOT_TEAM_AGENT
                }
                peerAiIdentityResolved = true
                if (isTeamAgent && state.peerIsPersonalUser) {
                    // 确认为团队 Agent 时不再按普通用户的好友校验处理。
                    requiresFriendVerification = false
                }
                // Identity is now settled, so verification is recomputed against the friends
                // already known.
                refreshFriendVerificationState(conversationId, friendDirectory)
            }
        },
        {
            if (
                state.conversationId == conversationId &&
                state.conversationType == conversationType
            ) {
                // 探测失败且尚无结论时按非团队 Agent 处理。
                if (peerTeamAgentState == PeerTeamAgentState.UNKNOWN) {
                    peerTeamAgentState = PeerTeamAgentState.NOT_TEAM_AGENT
                }
                peerAiIdentityResolved = true
                refreshFriendVerificationState(conversationId, friendDirectory)
            }
        })
    }

    /**
     * Searches the user's teams for an agent member matching this peer; a match fills the hint
     * with team name, peer name and status lines and starts pipeline polling. No match or an error
     * clears the hint and stops polling; without a session or outside lobster chats it clears at
     * once.
     */
    private fun loadTeamPeerProgressHint(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
        if (!AuthState.hasSession() || conversationType != ConversationType.LOBSTER) {
            stopTeamPeerProgressPolling()
            teamPeerProgressTemplate = null
            showTeamPeerProgressHint = false
            teamPeerName = ""
            teamPeerAgentNames = emptyList()
            teamWorkProgressEntries = emptyList()
            return
        }

        // The peer's name falls back from the sanitized nickname to the id without prefix, then to
        // the raw id.
        launch(
            showLoading = false,
            block = {
                val userId = AuthState.userId()
                val teams = api.getTeams(userId)
                val matched = findMatchedTeamPeer(
                    userId = userId,
                    teams = teams,
                    conversationId = conversationId,
                    rawConversationId = rawConversationId
                ) ?: return@launch TeamProgressHintPayload(
                    matched = false,
                    teamName = "",
                    agentNames = emptyList(),
                    entries = emptyList(),
                    progressTemplate = null
                )

                val peerName = DisplayNameResolver.sanitizeNickname(matched.member.nickname)
                    .ifBlank { normalizePeerAccountId(matched.member.userId) }
                    .ifBlank { matched.member.userId }
                    .trim()
                val teamName = matched.team.name.trim()
                val entries = buildTeamPeerProgressEntries(
                    team = matched.team,
                    member = matched.member,
                    memberName = peerName
                )

                TeamProgressHintPayload(
                    matched = true,
                    teamName = teamName,
                    agentNames = listOf(peerName),
                    entries = entries,
                    progressTemplate = TeamPeerProgressTemplate(
                        team = matched.team,
                        member = matched.member,
                        memberName = peerName
                    )
                )
            },
            onSuccess = { payload ->
                // Ignore results that arrive after the user switched to another conversation.
                if (state.conversationId != conversationId || state.conversationType != conversationType) return@launch
                showTeamPeerProgressHint = payload.matched
                teamPeerName = payload.teamName
                teamPeerAgentNames = payload.agentNames
                teamWorkProgressEntries = payload.entries
                teamPeerProgressTemplate = payload.progressTemplate
                if (payload.matched && payload.progressTemplate != null) {
                    // Polling only starts for a match; a payload without a match stops any running
                    // poll.
                    startTeamPeerProgressPolling(
                        conversationId = conversationId,
                        conversationType = conversationType,
                        template = payload.progressTemplate
                    )
                } else {
                    stopTeamPeerProgressPolling()
                }
            },
            onError = {
                if (state.conversationId != conversationId || state.conversationType != conversationType) return@launch
                stopTeamPeerProgressPolling()
                teamPeerProgressTemplate = null
                showTeamPeerProgressHint = false
                teamPeerName = ""
                teamPeerAgentNames = emptyList()
                teamWorkProgressEntries = emptyList()
            }
        )
    }

    /**
     * Goes through the teams in order and returns the first agent member whose id matches the
     * conversation id or raw id; teams without members are fetched, and a failed fetch counts as
     * no members. E.g. member lobster_7 matches conversation id 7 after prefix stripping. Null
     * without teams, ids or a match.
     */
    private suspend fun findMatchedTeamPeer(
        userId: String,
        teams: List<Team>,
        conversationId: String,
        rawConversationId: String
    ): TeamPeerMatch? {
        if (teams.isEmpty()) return null
        // The linked set drops a raw id equal to the conversation id; blanks are then removed.
        val candidateIds = linkedSetOf(
            conversationId.trim(),
            rawConversationId.trim()
        ).filter { it.isNotBlank() }
        if (candidateIds.isEmpty()) return null

        for (team in teams) {
            val members = if (team.members.isNotEmpty()) {
                team.members
            } else {
                runCatching { api.getTeamMembers(userId, team.id) }.getOrElse { emptyList() }
            }
            val peer = members.firstOrNull { member ->
                isTeamAgentMember(member) && candidateIds.any { candidate ->
                    isSamePeerAccount(member.userId, candidate)
                }
            }
            if (peer != null) {
                return TeamPeerMatch(team = team, member = peer)
            }
        }
        return null
    }

    /**
     * True only when a team match is found; a blank user, a failed team request or no teams count
     * as false.
     */
    private suspend fun detectTeamAgentPeer(
        userId: String,
        conversationId: String,
        rawConversationId: String
    ): Boolean {
        val uid = userId.trim()
        if (uid.isBlank()) return false
        val teams = runCatching { api.getTeams(uid) }.getOrElse { emptyList() }
        if (teams.isEmpty()) return false
        return findMatchedTeamPeer(uid, teams, conversationId, rawConversationId) != null
    }

    private suspend fun detectNonPersonalAgentPeer(
        userId: String,
        conversationId: String,
        rawConversationId: String
    ): Boolean {
        // Owned lobsters take one request and are checked first; team detection may need a member
        // request per team and only runs when they did not match.
        if (detectOwnedLobsterPeer(userId, conversationId, rawConversationId)) return true
        return detectTeamAgentPeer(userId, conversationId, rawConversationId)
    }

    /**
     * True when any of the user's lobsters has an id or botId sharing an identity key with the
     * conversation, ignoring case; a failed lobster request counts as no lobsters.
     */
    private suspend fun detectOwnedLobsterPeer(
        userId: String,
        conversationId: String,
        rawConversationId: String,
    ): Boolean {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return false
        val keys = buildIdentityKeyCandidates(conversationId, rawConversationId)
        if (keys.isEmpty()) return false
        val ownedLobsters = runCatching { api.getLobsters(normalizedUserId) }.getOrDefault(emptyList())
        if (ownedLobsters.isEmpty()) return false
        return ownedLobsters.any { lobster ->
            buildIdentityKeyCandidates(lobster.id, lobster.botId).any { ownedKey ->
                keys.any { key -> ownedKey.equals(key, ignoreCase = true) }
            }
        }
    }

    /**
     * Builds the hint lines: a localized header with name and status label, then role, pipeline,
     * failure reason and team lines for each non-blank field. Duplicates are removed and at most
     * 18 detail lines kept. The status label is the override when given, else the label of the
     * member's status; a blank name becomes Agent.
     */
    private fun buildTeamPeerProgressEntries(
        team: Team,
        member: TeamMember,
        memberName: String,
        overrideStatusLabel: String = "",
    ): List<String> {
        val resolvedName = memberName.trim().ifBlank { "Agent" }
        val statusLabel = overrideStatusLabel.trim().ifBlank { resolveLobsterStatusLabel(member.lobsterStatus) }
        val header = L10n.text(R.string.pages_chat_team_peer_status_format, resolvedName, statusLabel)
        val roleLabel = member.role.trim()
        val pipeline = member.pipelineId.trim()
        val deployFailReason = member.deployFailureReason.trim()
        val teamName = team.name.trim()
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
        return listOf(header) + details
    }

    /**
     * Labels a raw status after normalization; blank or unrecognised statuses get the unknown
     * label.
     */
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
        // Blank stays blank, which callers read as no status.
        if (normalized.isBlank()) return ""
        return when {
            // Exact matches are tried before the substring rules, and the substring rules run in
            // this order, so "failed_to_start" becomes failed and "starting_run" becomes creating.
            normalized in setOf("active", "completed", "complete", "running", "working", "ready", "success", "succeed", "done") -> "active"
            normalized in setOf("inactive", "disabled", "stopped", "stop") -> "inactive"
            normalized in setOf("failed", "failure", "error") -> "failed"
            normalized in setOf("deleted", "delete", "removed", "remove") -> "deleted"
            normalized in setOf("creating", "pending", "initializing", "starting", "deploying") -> "creating"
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

    /**
     * Restarts pipeline polling for the matched team peer: one immediate check, then one every 10
     * s while the same conversation is bound and a template exists. Nothing starts without a
     * pipeline id; each round prefers the template's current pipeline id.
     */
    private fun startTeamPeerProgressPolling(
        conversationId: String,
        conversationType: ConversationType,
        template: TeamPeerProgressTemplate,
    ) {
        stopTeamPeerProgressPolling()
        val pipelineId = template.member.pipelineId.trim()
        if (pipelineId.isBlank()) return
        teamPeerProgressPollingJob = viewModelScope.launch {
            refreshTeamPeerPipelineStatusOnce(
                conversationId = conversationId,
                conversationType = conversationType,
                pipelineId = pipelineId,
            )
            while (isActive) {
                delay(teamPeerProgressPollIntervalMs)
                if (state.conversationId != conversationId || state.conversationType != conversationType) {
                    break
                }
                val current = teamPeerProgressTemplate ?: break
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
        // A failed request or a changed conversation leaves the hint untouched.
        val status = runCatching { api.getPipelineStatus(pipelineId) }.getOrNull() ?: return
        if (state.conversationId != conversationId || state.conversationType != conversationType) return
        applyTeamPeerPipelineStatus(
            status = status.status,
            errorMessage = status.errorMessage,
        )
    }

    /**
     * Folds a polled status and error into the stored template, keeping the old values when the
     * new ones are blank, and rebuilds the hint lines from it. E.g. a blank status with error
     * "timeout" keeps the member's status and sets its failure reason to timeout.
     */
    private fun applyTeamPeerPipelineStatus(status: String, errorMessage: String) {
        val template = teamPeerProgressTemplate ?: return
        val normalizedStatus = status.trim().ifBlank { template.member.lobsterStatus }
        val normalizedError = errorMessage.trim().ifBlank { template.member.deployFailureReason }
        val updatedMember = template.member.copy(
            lobsterStatus = normalizedStatus,
            deployFailureReason = normalizedError,
        )
        teamPeerProgressTemplate = template.copy(member = updatedMember)
        teamWorkProgressEntries = buildTeamPeerProgressEntries(
            team = template.team,
            member = updatedMember,
            memberName = template.memberName,
            overrideStatusLabel = resolveLobsterStatusLabel(normalizedStatus),
        )
    }

    fun onInputChanged(value: String) {
        state = state.copy(inputText = value)
    }

    /**
     * Replaces the selected range with the emoji; both ends are clamped to the text length. E.g.
     * text "ab" with selection 1..1 and emoji X gives "aXb".
     */
    fun appendEmoji(emoji: String, selectionStart: Int, selectionEnd: Int) {
        if (emoji.isBlank()) return
        val text = state.inputText
        val start = selectionStart.coerceIn(0, text.length)
        val end = selectionEnd.coerceIn(0, text.length)
        val nextText = text.substring(0, start) + emoji + text.substring(end)
        state = state.copy(inputText = nextText)
    }

    fun selectModel(model: String) {
        state = state.copy(selectedModel = model)
    }

    fun notifyFeaturePending() {
        // Notices go out through the error channel of the base view model.
        emitError(L10n.text(R.string.pages_chat_feature_waiting))
    }

    fun notifyMediaCaptureFailed() {
        emitError(L10n.text(R.string.pages_chat_capture_failed))
    }

    /**
     * Groups need NORMAL access; every other chat only needs no pending friend verification.
     */
    private fun canSendCurrentConversationMessage(): Boolean {
        if (state.conversationType == ConversationType.GROUP) {
            return groupAccessState == GroupAccessState.NORMAL
        }
        return !requiresFriendVerification
    }

    /**
     * Shows why sending is blocked, using the group access reason in groups and the verification
     * hint elsewhere.
     */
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
        if (requiresFriendVerification) {
            emitError(L10n.text(R.string.pages_chat_friend_verify_hint))
        }
    }

    /**
     * Turns ids into a set of trimmed and prefix-stripped forms, blanks dropped. E.g.
     * ("c2c_lobster_9", "") gives {c2c_lobster_9, 9}.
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
            // Only the C2C prefixes recurse, so one account prefix is stripped after them:
            // "C2Cuser_5" gives 5, while "user_lobster_5" gives lobster_5.
            trimmed.startsWith("c2c_", ignoreCase = true) -> normalizePeerAccountId(trimmed.substring(4))
            trimmed.startsWith("C2C", ignoreCase = true) -> normalizePeerAccountId(trimmed.substring(3))
            trimmed.startsWith("user_", ignoreCase = true) -> trimmed.substring(5)
            trimmed.startsWith("lobster_", ignoreCase = true) -> trimmed.substring(8)
            trimmed.startsWith("bot_", ignoreCase = true) -> trimmed.substring(4)
            trimmed.startsWith("claw_", ignoreCase = true) -> trimmed.substring(5)
            else -> trimmed
        }
    }

    /**
     * A member counts as an agent when its user type contains lobster, its lobster type is exactly
     * agent, or its id starts with lobster_ in any case.
     */
    private fun isTeamAgentMember(member: TeamMember): Boolean {
        val userType = member.userType.trim().lowercase(Locale.ROOT)
        val lobsterType = member.lobsterType.trim().lowercase(Locale.ROOT)
        return userType.contains("lobster") ||
            lobsterType == "agent" ||
            member.userId.startsWith("lobster_", ignoreCase = true)
    }

    /**
     * A blank type counts as personal; lobster, claw or bot anywhere in the type makes it
     * non-personal.
     */
    private fun isPersonalUserType(userType: String): Boolean {
        val normalized = userType.trim().lowercase(Locale.ROOT)
        if (normalized.isBlank()) return true
        return !(
            normalized.contains("lobster") ||
                normalized.contains("claw") ||
                normalized.contains("bot")
            )
    }

    /**
     * Equal ignoring case, or equal after prefix stripping with both non-blank. E.g. "user_12" and
     * "C2C12" both strip to 12 and match.
     */
    private fun isSamePeerAccount(first: String, second: String): Boolean {
        val firstTrimmed = first.trim()
        val secondTrimmed = second.trim()
        if (firstTrimmed.equals(secondTrimmed, ignoreCase = true)) return true
        val firstNormalized = normalizePeerAccountId(firstTrimmed)
        val secondNormalized = normalizePeerAccountId(secondTrimmed)
        return firstNormalized.isNotBlank() &&
            secondNormalized.isNotBlank() &&
            firstNormalized.equals(secondNormalized, ignoreCase = true)
    }

    /**
     * Heuristic for a non-human peer: the user's own claw, an id starting with lobster_, bot_ or
     * claw_, or a raw id containing one of those anywhere. E.g. raw id "C2C_bot_3" matches by its
     * contents.
     */
    private fun isLobsterPeerConversation(conversationId: String, rawConversationId: String): Boolean {
        val normalizedPeer = normalizePeerAccountId(conversationId).lowercase(Locale.ROOT)
        val rawConversationKey = rawConversationId.trim().lowercase(Locale.ROOT)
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

    /**
     * Only lobster chats with a possibly personal peer and a session re-check friendship when
     * sending.
     */
    private fun shouldRealtimeCheckFriendRelationOnSend(
        conversationType: ConversationType,
        peerIsPersonalUser: Boolean,
    ): Boolean {
        if (conversationType != ConversationType.LOBSTER) return false
        if (!peerIsPersonalUser) return false
        return AuthState.hasSession()
    }

    /**
     * Wraps a plain action with executeSendWhenAllowedStep and sends it through the async gate.
     */
    private fun executeSendWhenAllowed(action: () -> Unit) {
        executeSendWhenAllowedAsync { executeSendWhenAllowedStep(action) }
    }

    /**
     * Gate for every send. When a friend check applies, the relation is re-checked on the server
     * and the action runs only if it passes and the same conversation is still bound; otherwise
     * the locally known state decides. Blocked sends show the reason instead. Id and type are
     * captured first so an answer for an old chat is ignored.
     */
    private fun executeSendWhenAllowedAsync(action: suspend () -> Unit) {
        val expectedConversationId = state.conversationId
        val expectedConversationType = state.conversationType
        val shouldCheckRelationOnSend = shouldRealtimeCheckFriendRelationOnSend(
            conversationType = expectedConversationType,
            peerIsPersonalUser = state.peerIsPersonalUser &&
                peerTeamAgentState != PeerTeamAgentState.TEAM_AGENT,
        )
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
                        executeSendWhenAllowedAsyncInner(action)
                    }
                },
            )
            return
        }

        // Without a server check the current flags decide on the spot.
        if (!canSendCurrentConversationMessage()) {
            emitConversationSendBlockedHint()
            return
        }
        viewModelScope.launch {
            executeSendWhenAllowedAsyncTail(action)
        }
    }

    /**
     * When verification is pending and a message arrives, re-checks friendship so the block can
     * lift without user action; the check itself updates the flags.
     */
    internal fun refreshFriendVerificationStateOnIncoming() {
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

    /**
     * Returns whether sending may go ahead. A stale conversation returns true, leaving the
     * caller's own check to drop the result. For a possibly personal lobster peer the agent state
     * is used, detected now if still UNKNOWN, and an agent clears all verification state.
     * Otherwise the peer ids are checked with checkIsFriend; no ids, no user or a failed check
     * keep the current flag.
     */
    private suspend fun refreshFriendVerificationStateBeforeSend(
        conversationId: String,
        conversationType: ConversationType
    ): Boolean {
        if (state.conversationId != conversationId || state.conversationType != conversationType) {
            return true
        }
        val senderUserId = AuthState.userId().trim()
        if (senderUserId.isBlank()) {
            return !requiresFriendVerification
        }
        if (conversationType == ConversationType.LOBSTER && state.peerIsPersonalUser) {
            val isTeamAgent = when (peerTeamAgentState) {
                PeerTeamAgentState.TEAM_AGENT -> true
                PeerTeamAgentState.NOT_TEAM_AGENT -> false
                PeerTeamAgentState.UNKNOWN -> detectNonPersonalAgentPeer(
                    userId = senderUserId,
                    conversationId = conversationId,
                    rawConversationId = rawConversationId
                ).also { detected ->
                    if (state.conversationId == conversationId && state.conversationType == conversationType) {
                        peerTeamAgentState = if (detected) PeerTeamAgentState.TEAM_AGENT else PeerTeamAgentState.NOT_TEAM_AGENT
                    }
                }
            }
            if (isTeamAgent) {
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
        // The user's own id is never checked against itself.
        val targetIds = resolveFriendVerificationPeerIds()
            .filter { peerId -> peerId.isNotBlank() && !isSamePeerAccount(senderUserId, peerId) }
        if (targetIds.isEmpty()) {
            return !requiresFriendVerification
        }
        // any stops at the first friend found; an error on any id makes the whole check count as
        // failed.
        val isFriend = runCatching { targetIds.any { targetId -> api.checkIsFriend(senderUserId, targetId) } }.getOrNull()
            ?: return !requiresFriendVerification
        if (state.conversationId != conversationId || state.conversationType != conversationType) {
            return true
        }
        // The result is applied only if the same conversation is still bound.
        applyRealtimeFriendCheckResult(conversationId = conversationId, isFriend = isFriend)
        return !requiresFriendVerification
    }

    /**
     * A non-friend is also removed from friendDirectory, so later recomputations agree with the
     * server's answer.
     */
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
        friendDirectory = friendDirectory.filterNot { friend ->
            isSamePeerAccount(friend.userId, conversationId)
        }
    }

    /**
     * Sends a team card's summary as a text message at most once per card; a blank id or summary
     * does nothing. The card is marked submitted inside the gate, so a blocked send leaves it open
     * for another try.
     */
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
            submittedTeamCardMessageIds = submittedTeamCardMessageIds + normalizedCardId
            // Local id for the summary message, kept so a failed send can be retried
            val clientMessageId = "local_card_${UUID.randomUUID().toString().replace("-", "").take(16)}"
            failedTextDrafts[clientMessageId] = normalizedSummary
            sendTextMessageInternal(clientMessageId, normalizedSummary)
        }
    }

    /**
     * The draft is stored before sending so retryMessage can resend it if the upload fails.
     */
    fun sendMedia(draft: LocalMediaDraft) {
        executeSendWhenAllowed {
            failedMediaDrafts[draft.clientMessageId] = draft
            sendMediaInternal(draft)
        }
    }

    /**
     * Resends a failed message under its original id through the same gate; media drafts are tried
     * first, then text. Unknown ids do nothing.
     */
    fun retryMessage(messageId: String) {
        executeSendWhenAllowed {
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

    /**
     * Only the user's own FAILED messages with a stored draft can be retried.
     */
    fun canRetry(message: Message): Boolean {
        return message.status == MessageStatus.FAILED &&
            message.sender == MessageSenderType.USER &&
            (message.id in failedMediaDrafts || message.id in failedTextDrafts)
    }

    /**
     * A message that is only a group invite link becomes an encoded invite card once the group
     * info loads; any other text, or a failed lookup, is sent trimmed as it is.
     */
    private suspend fun resolveOutgoingTextContent(content: String): String {
        val trimmed = content.trim()
        val payload = parseStandaloneGroupInviteLink(trimmed) ?: return trimmed
        val cardPayload = buildOutgoingGroupInviteCardPayload(payload, trimmed) ?: return trimmed
        return encodeGroupInviteCardPayload(cardPayload)
    }

    // Only a bare invite link (optionally wrapped in <>, or quotes) counts, not a link inside other text
    private fun parseStandaloneGroupInviteLink(content: String): GroupInvitePayload? {
        val payload = GroupInviteDeepLink.parse(content) ?: return null
        // E.g. a link wrapped in angle brackets or quotes still counts, while the same link
        // followed by a word contains whitespace and stays plain text.
        return payload.takeIf { content.trim().trim('<', '>', '"', '\'').containsNoWhitespace() }
    }

    private suspend fun buildOutgoingGroupInviteCardPayload(
        invite: GroupInvitePayload,
        originalUrl: String
    ): GroupInviteCardPayload? {
        // Errors of the invite info request or of building the card end as null, so the link is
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

    /**
     * Shows the draft as a SENDING message with its local preview and progress 0, starts simulated
     * progress and the 35 s timeout, then uploads. Offline fails at once; success replaces the
     * local message with the server one, keeping the local timestamp and URI; failure marks it
     * FAILED and keeps the draft.
     */
    private fun sendMediaInternal(draft: LocalMediaDraft) {
        // A retry reuses the local id, so any earlier progress loop is stopped first.
        mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
        val pending = Message(
            id = draft.clientMessageId,
            conversationId = state.conversationId,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENDING,
            type = draft.type,
            media = MediaAttachment(
                resourceId = draft.clientMessageId,
                url = "",
                thumbnailUrl = draft.localUri,
                localUri = draft.localUri,
                mimeType = draft.mimeType,
                fileName = draft.fileName,
                width = draft.width,
                height = draft.height,
                sizeBytes = draft.sizeBytes,
                durationSec = draft.durationSec
            ),
            transferProgress = 0
        )
        appendOrReplace(pending)
        publishLatestMessageSummary(pending)
        // In a main agent chat a creating or failed status reply may follow the user's message.
        appendMainAgentStatusReplyIfNeeded()
        startMediaProgress(draft)
        scheduleSendStatusTimeout(draft.clientMessageId, mediaSendTimeoutMs)
        // Checked after the message is shown, so an offline send still appears and becomes a
        // retryable FAILED message.
        if (!hasNetworkConnection()) {
            mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
            updateStatus(draft.clientMessageId, MessageStatus.FAILED)
            return
        }
        launch(
            false,
            { api.sendMedia(state.conversationId, AuthState.userId(), draft, state.conversationType) },
            onSuccess = { sent ->
                mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
                cancelSendStatusTimeout(draft.clientMessageId)
                failedMediaDrafts.remove(draft.clientMessageId)
                replacePendingMessage(draft.clientMessageId, sent.copy(
                    status = MessageStatus.SENT,
                    media = sent.media?.copy(localUri = sent.media.localUri ?: draft.localUri),
                    transferProgress = null
                ), keepPendingTimestamp = true)
                publishLatestMessageSummary(sent.copy(
                    status = MessageStatus.SENT,
                    media = sent.media?.copy(localUri = sent.media.localUri ?: draft.localUri),
                    transferProgress = null
                ))
            },
            onError = {
                mediaProgressJobs.remove(draft.clientMessageId)?.cancel()
                cancelSendStatusTimeout(draft.clientMessageId)
                updateStatus(draft.clientMessageId, MessageStatus.FAILED)
            }
        )
    }

    /**
     * Sends the input as text. The quote is captured before the gate, so a quote change while the
     * friend check runs does not alter this message. Inside the gate the input is cleared, a local
     * id made, an invite link possibly turned into a card, and the wire text stored for retry
     * before sending.
     */
    fun sendMessage(atUserIds: List<String> = emptyList()) {
        val content = state.inputText.trim()
        if (content.isBlank()) return
        val quoteSnapshot = quotedMessage
        executeSendWhenAllowedAsync {
            state = state.copy(inputText = "")
            val messageId = "local_text_" + UUID.randomUUID().toString().replace("-", "").take(16)
            // Conversion may call the server, which is why this runs in the async gate.
            val wireContent = resolveOutgoingTextContent(content)
            failedTextDrafts[messageId] = wireContent
            sendTextMessageInternal(
                localMessageId = messageId,
                text = wireContent,
                atUserIds = atUserIds,
                quotedMessage = quoteSnapshot
            )
            quotedMessage = null
        }
    }

    /**
     * Reloads history for the bound conversation; nothing happens while unbound.
     */
    fun reloadConversationHistory() {
        val id = state.conversationId.trim()
        if (id.isBlank()) return
        loadHistory(id, state.conversationType)
    }

    /**
     * Starts a quick snapshot load and a full history load under one new token, both handed to
     * helper callbacks together with the clear cutoff; a later call replaces the token, so older
     * results no longer apply.
     */
    private fun loadHistory(conversationId: String, conversationType: ConversationType) {
        val requestToken = historyLoadToken + 1
        historyLoadToken = requestToken
        // Cleared on every load so a full-history mark left by an earlier request cannot keep this
        // request's quick snapshot from being shown.
        fullHistoryAppliedToken = 0L
        // The latest time the user cleared this chat under any id variant; 0 when never cleared.
        val clearCutoff = resolveConversationClearCutoff(conversationId, conversationType)
        // A quick snapshot is shown first; the full history then replaces it. A failure records
        // the completion time only while this is still the newest load.
        launch(
            false,
            { api.quickHistory(conversationId, conversationType) },
            ChatViewModelLoadHistory2(requestToken, this, conversationId, conversationType, clearCutoff)
        )
        launch(
            false,
            { api.history(conversationId, conversationType) },
            ChatViewModelLoadHistory4(requestToken, this, conversationId, conversationType, clearCutoff),
            ChatViewModelLoadHistory5(requestToken, this, conversationId, conversationType)
        )
    }

    /**
     * Fills in missing file sizes on the IO dispatcher before the history is shown, then applies
     * it on the main dispatcher. The conversation context is captured first, so the lookup targets
     * the conversation that was bound when the load finished.
     */
    internal fun applyHistoryMessagesWithPrehydratedFileSizes(
        requestToken: Long,
        conversationId: String,
        conversationType: ConversationType,
        messages: List<Message>,
        markHistoryLoaded: Boolean = false,
        sendPendingPromptAfter: Boolean = false
    ) {
        val conversationContext = currentFileSizeHydrationContext()
        viewModelScope.launch(Dispatchers.IO) {
            val hydrated = hydrateMissingFileSizesBeforeDisplay(messages, conversationContext)
            withContext(Dispatchers.Main) {
                applyHistoryMessagesOnMain(
                    requestToken = requestToken,
                    conversationId = conversationId,
                    conversationType = conversationType,
                    markHistoryLoaded = markHistoryLoaded,
                    prehydratedMessages = hydrated,
                    sendPendingPromptAfter = sendPendingPromptAfter
                )
            }
        }
    }

    /**
     * Adds local SENDING or FAILED messages missing from a fresh remote list, so pending sends
     * survive a history refresh; mergeByMessageIdentity then folds a local message into its remote
     * copy when both look like the same send.
     */
    internal fun mergeLocalOutgoingMessages(remoteMessages: List<Message>, currentMessages: List<Message>): List<Message> {
        val baseMerged = mergeByMessageIdentity(remoteMessages)
        val refreshedIds = baseMerged.mapTo(hashSetOf()) { it.id }
        val localOutgoing = currentMessages.filter { message ->
            message.sender == MessageSenderType.USER &&
                (message.status == MessageStatus.SENDING || message.status == MessageStatus.FAILED) &&
                message.id !in refreshedIds
        }
        // Nothing local is pending, so the merged remote list is returned as is.
        if (localOutgoing.isEmpty()) return baseMerged
        return mergeByMessageIdentity(baseMerged + localOutgoing)
    }

    /**
     * Tries the discover prompt 800 ms later; a new call replaces the pending attempt.
     */
    private fun scheduleDiscoverAutoSendPrompt(
        conversationId: String,
        conversationType: ConversationType,
    ) {
        discoverAutoSendJob?.cancel()
        discoverAutoSendJob = viewModelScope.launch {
            delay(800)
            sendPendingDiscoverPromptIfReady(
                conversationId = conversationId,
                conversationType = conversationType,
            )
        }
    }

    /**
     * Sends the prompt only when it is non-blank, the same chat is bound, a lobster chat's
     * readiness check is done and the agent is not blocked; otherwise it stays pending for
     * setPublicAgentReady to try again. The prompt is cleared before sending, so it goes out once.
     */
    internal fun sendPendingDiscoverPromptIfReady(
        conversationId: String,
        conversationType: ConversationType,
    ) {
        val prompt = pendingDiscoverAutoSendPrompt.trim()
        if (prompt.isBlank()) {
            return
        }
        if (state.conversationId != conversationId || state.conversationType != conversationType) {
            return
        }
        if (conversationType == ConversationType.LOBSTER && !publicAgentReadyCheckCompleted) {
            return
        }
        if (publicAgentNotReady) {
            return
        }

        pendingDiscoverAutoSendPrompt = ""
        discoverAutoSendJob?.cancel()
        discoverAutoSendJob = null
        state = state.copy(inputText = prompt)
        sendMessage()
    }

    /**
     * Group chats skip the local history cache; other chats get a new cache token and restore
     * through the helper overload.
     */
    private fun restoreHistoryCacheAsync(conversationId: String, conversationType: ConversationType) {
        if (conversationType == ConversationType.GROUP) {
            return
        }
        historyCacheLoadToken += 1
        val token = historyCacheLoadToken
        val conversation = currentFileSizeHydrationContext()
        restoreHistoryCacheAsync(token, conversationId, conversationType, conversation)
    }

    /**
     * Loads the user's profile for avatar, display name and identity ids; without a session all
     * three are cleared.
     */
    private fun loadCurrentUserAvatar() {
        if (!AuthState.hasSession()) {
            state = state.copy(userAvatar = "")
            currentUserDisplayName = ""
            currentUserIdentityIds = emptySet()
            return
        }
        launch(
            showLoading = false,
            block = {
                api.profile(AuthState.userId())
            },
            onSuccess = { profile ->
                currentUserDisplayName = DisplayNameResolver.resolveDisplayName(
                    profile.nickname,
                    profile.userCode,
                    profile.id,
                )
                currentUserIdentityIds = buildIdentityKeyCandidates(AuthState.userId(), profile.id, profile.userCode)
                state = state.copy(
                    userAvatar = profile.avatar,
                )
            },
        )
    }

    /**
     * Starts collecting the shared message stream for this conversation; the job is kept so the
     * next binding can cancel it.
     */
    private fun observeIncoming(conversationId: String) {
        incomingJob = viewModelScope.launch {
            // Messages of this conversation only, and of the user only when they are SYSTEM
            // messages; each one goes through the incoming handler.
            NonUserMessageFlow(ConversationFilterFlow(ApiProvider.messageReceiver.observeMessages(), this@ChatViewModel, conversationId))
                .collect(ObserveIncomingCollector(this@ChatViewModel, conversationId))
        }
    }

    /**
     * Adds or replaces one message: nulls are sanitized, ids the user hid locally are skipped,
     * sender name and avatar are filled from group members or the earlier copy, and a remote copy
     * absorbs its local echo. The result is shown, missing file sizes looked up and the cache
     * persisted.
     */
    internal fun appendOrReplace(message: Message) {
        val sanitizedMessage = sanitizeMessageForState(message)
        if (isMessageHiddenInCurrentConversation(sanitizedMessage.id)) {
            return
        }
        // A new file message may refer to a new artifact, so cached artifact lists are dropped.
        if (sanitizedMessage.type == MessageType.FILE) {
            artifactFileLookupCache = null
            unifiedArtifactFileLookupCache = null
        }
        val resolvedMessage = enrichMessagesWithSenderSnapshots(
            listOf(sanitizedMessage),
            state.messages,
        ).firstOrNull()
            ?: sanitizedMessage
        val next = mergeByMessageIdentity(
            state.messages
                .filterNot { it.id == sanitizedMessage.id }
                .plus(resolvedMessage),
        )
        state = state.copy(messages = next)
        hydrateMissingFileSizes(next)
        persistHistoryCache(next)
    }

    /**
     * After a group message from someone else, reloads group meta 1.2 s later; each new message
     * restarts the wait, so a burst of messages causes one reload.
     */
    internal fun scheduleGroupMetaRefreshAfterIncoming(message: Message) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) {
            return
        }
        if (message.sender == MessageSenderType.USER) {
            return
        }
        val conversationId = state.conversationId.trim()
        if (conversationId.isBlank()) {
            return
        }

        groupMetaRefreshJob?.cancel()
        groupMetaRefreshJob = viewModelScope.launch {
            delay(1200)
            if (
                state.conversationType != ConversationType.GROUP ||
                state.conversationId.trim() != conversationId
            ) {
                return@launch
            }
            loadGroupMeta(conversationId, rawConversationId)
        }
    }

    /**
     * Same debounce for the main agent profile; the user's own messages count only when they are
     * SYSTEM messages.
     */
    internal fun scheduleMainAgentProfileRefreshAfterIncoming(message: Message) {
        if (!AuthState.hasSession()) {
            return
        }
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
            return
        }
        if (message.sender == MessageSenderType.USER && message.type != MessageType.SYSTEM) {
            return
        }
        val conversationId = state.conversationId.trim()
        if (conversationId.isBlank()) {
            return
        }

        mainAgentProfileRefreshJob?.cancel()
        mainAgentProfileRefreshJob = viewModelScope.launch {
            delay(1200)
            if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
                return@launch
            }
            if (!state.conversationId.trim().equals(conversationId, ignoreCase = true)) {
                return@launch
            }
            refreshMainAgentProfileFromRemote()
        }
    }

    /**
     * Finds the lobster whose id equals this conversation id, ignoring case, syncs it into
     * MainAgentSupport and updates title, subtitle and avatar from the synced copy. Returns null
     * without ids, on failure or when it is absent.
     */
    private suspend fun refreshMainAgentProfileFromRemote(): ClawProfile? {
        val ownerId = AuthState.userId().trim()
        val conversationId = state.conversationId.trim()
        if (ownerId.isBlank() || conversationId.isBlank()) return null

        val profile = runCatching {
            api.getLobsters(ownerId).firstOrNull { item ->
                item.id.trim().equals(conversationId, ignoreCase = true)
            }
        }.getOrNull() ?: return null

        val syncedProfile = MainAgentSupport.syncLocalMainAgentProfile(profile)
        state = state.copy(
            title = MainAgentSupport.displayAgentTitle(
                syncedProfile.name,
                fallback = state.title,
            ),
            subtitle = resolvedConversationSubtitle(state.conversationId, state.conversationType),
            peerAvatar = syncedProfile.avatarUrl.takeIf { it.isNotBlank() } ?: state.peerAvatar,
        )
        return syncedProfile
    }

    /**
     * Non main agent chats get a blank subtitle and no poll. Main agent chats refresh title and
     * subtitle and, with a session, poll the profile every 5 s until the status is completed, then
     * add the local welcome and ready messages and stop.
     */
    private fun refreshMainAgentConversationState() {
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
            state = state.copy(subtitle = "")
            mainAgentStatusPollJob?.cancel()
            return
        }

        state = state.copy(
            title = resolvedConversationTitle(state.conversationId, state.conversationType, state.title),
            subtitle = resolvedConversationSubtitle(state.conversationId, state.conversationType),
        )
        mainAgentStatusPollJob?.cancel()
        if (!AuthState.hasSession()) return

        mainAgentStatusPollJob = viewModelScope.launch {
            while (isActive && MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) {
                val profile = refreshMainAgentProfileFromRemote()
                if (profile != null) {
                    state = state.copy(subtitle = resolvedConversationSubtitle(state.conversationId, state.conversationType))
                    if (MainAgentSupport.currentMainAgentStatus() == "completed") {
                        val withLocalMessages = applyMainAgentLocalMessages(state.messages)
                        state = state.copy(
                            messages = withLocalMessages,
                        )
                        persistHistoryCache(withLocalMessages)
                        break
                    }
                }
                // A failed or missing profile still waits 5 s before the next try.
                delay(MAIN_AGENT_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Main agent chats use displayAgentTitle with the claw name, or the given title when that is
     * blank, as fallback; other chats keep the given title.
     */
    private fun resolvedConversationTitle(
        conversationId: String,
        conversationType: ConversationType,
        title: String,
    ): String {
        if (!MainAgentSupport.isMainAgentConversation(conversationId, conversationType.value)) return title
        val profileName = AuthState.clawName().ifBlank { title }
        return MainAgentSupport.displayAgentTitle(title, fallback = profileName)
    }

    /**
     * Main agent chats show a fixed subtitle while the status is creating; every other case gives
     * a blank subtitle.
     */
    private fun resolvedConversationSubtitle(
        conversationId: String,
        conversationType: ConversationType,
    ): String {
        if (!MainAgentSupport.isMainAgentConversation(conversationId, conversationType.value)) return ""
        return when (MainAgentSupport.currentMainAgentStatus()) {
            "creating" -> "\u73af\u5883\u6784\u5efa\u4e2d..."
            else -> ""
        }
    }

    /**
     * Adds the welcome message once per conversation and, once the status is completed, the ready
     * reply once, stamped 1 and 2 ms after the newest message so they sort last. E.g. newest at
     * 1000 gives welcome 1001 and ready 1002. The shown marks are set in MainAgentSupport at once,
     * so later calls add nothing.
     */
    internal fun applyMainAgentLocalMessages(source: List<Message>): List<Message> {
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) return source

        val conversationId = state.conversationId
        val updated = source.toMutableList()
        val latestTimestamp = updated.maxOfOrNull { it.timestamp } ?: System.currentTimeMillis()

        if (!MainAgentSupport.hasShownWelcome(conversationId)) {
            updated += MainAgentSupport.buildWelcomeMessage(conversationId, latestTimestamp + 1L)
            MainAgentSupport.markWelcomeShown(conversationId)
        }

        val statusAfterWelcome = MainAgentSupport.currentMainAgentStatus()
        if (statusAfterWelcome == "completed") {
            if (!MainAgentSupport.hasShownReadyNotice(conversationId)) {
                updated += MainAgentSupport.buildReadyReply(conversationId, latestTimestamp + 2L)
                MainAgentSupport.markReadyNoticeShown(conversationId)
            }
        }

        // Duplicate ids keep their first occurrence before sorting.
        return updated.distinctBy { it.id }.sortedWith(MainAgentLocalMessagesComparator())
    }

    /**
     * Adds a status reply after the user's message while the main agent is creating or failed;
     * returns whether one was added.
     */
    private fun appendMainAgentStatusReplyIfNeeded(): Boolean {
        if (!MainAgentSupport.isMainAgentConversation(state.conversationId, state.conversationType.value)) return false

        val status = MainAgentSupport.currentMainAgentStatus()
        val reply = when (status) {
            "creating" -> MainAgentSupport.buildCreatingReply(state.conversationId)
            "failed" -> MainAgentSupport.buildFailedReply(state.conversationId)
            "completed" -> null
            else -> null
        } ?: return false

        appendOrReplace(reply)
        publishLatestMessageSummary(reply)
        return true
    }

    /**
     * Blank names are refused with a notice; success updates groupInfo, the title and the
     * conversation list.
     */
    fun updateGroupName(name: String) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            emitError(L10n.text(R.string.pages_chat_group_name_required))
            return
        }
        launch(
            showLoading = false,
            block = { api.updateGroupName(AuthState.userId(), state.conversationId, trimmed) },
            onSuccess = {
                groupInfo = groupInfo?.copy(name = trimmed)
                state = state.copy(title = trimmed)
                ConversationUiSync.publishGroupNameChanged(state.conversationId, trimmed)
                groupActionCompletedAt = System.currentTimeMillis()
                emitError(L10n.text(R.string.pages_chat_group_name_updated))
            },
        )
    }

    // Group actions: adding and removing members, setting admins, and changing the group avatar
    // and announcement.
    fun addGroupMembers(memberIds: List<String>) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        // Duplicates and blank ids are dropped; an empty result shows a notice and sends nothing.
        val filtered = memberIds.distinct().filter { !it.isBlank() }
        if (filtered.isEmpty()) {
            emitError(L10n.text(R.string.pages_chat_group_invite_empty))
            return
        }
        // Invitees are marked pending, with the inviter's display name, before the request is
        // made.
        IMClient.markPendingGroupMemberInvited(
            state.conversationId,
            filtered,
            resolveCurrentUserForwardDisplayName()
        )
        launch(
            showLoading = false,
            block = {
                api.addGroupMembers(
                    AuthState.userId(),
                    state.conversationId,
                    filtered
                )
            },
            onSuccess = {
                loadGroupMeta(state.conversationId)
                groupActionCompletedAt = System.currentTimeMillis()
            }
        )
    }

    /**
     * Uploads the picked avatar if needed, sets it on the group, then records the merge hint with
     * the previous URL, bumps the nonce, writes the new URL into groupInfo and reloads meta. A
     * blank input shows the capture failed notice.
     */
    fun updateGroupAvatar(avatarUrl: String) {
        if (state.conversationType != ConversationType.GROUP) return
        if (!AuthState.hasSession()) return
        val trimmedUrl = avatarUrl.trim()
        if (trimmedUrl.isBlank()) {
            emitError(L10n.text(R.string.pages_chat_capture_failed))
            return
        }
        // The previous URL is read before the request; avatarUrl wins over avatar.
        val previousAvatarUrl = groupInfo?.avatarUrl?.trim().orEmpty().ifBlank {
            groupInfo?.avatar?.trim().orEmpty()
        }
        // User and group are captured so the request targets the group open when it started.
        val operatorUserId = AuthState.userId()
        val targetGroupId = state.conversationId
        launch(
            showLoading = false,
            block = {
                val uploadedAvatarUrl = api.ensureUploadedAvatar(
                    userId = operatorUserId,
                    avatar = trimmedUrl
                )
                api.updateGroupAvatar(
                    userId = operatorUserId,
                    groupId = targetGroupId,
                    avatarUrl = uploadedAvatarUrl
                )
                uploadedAvatarUrl
            },
            onSuccess = { uploadedAvatarUrl ->
                groupAvatarMergeHint = GroupAvatarMergeHint(
                    uploadedUrl = uploadedAvatarUrl,
                    previousUrl = previousAvatarUrl
                )
                groupAvatarUiNonce = System.currentTimeMillis()
                groupInfo = groupInfo?.copy(
                    avatarUrl = uploadedAvatarUrl,
                    avatar = uploadedAvatarUrl
                )
                loadGroupMeta(state.conversationId)
                groupActionCompletedAt = System.currentTimeMillis()
            }
        )
    }

    fun updateGroupAnnouncement(announcement: String) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        // The trimmed announcement may be blank, which clears it on the server.
        val nextAnnouncement = announcement.trim()
        launch(
            showLoading = false,
            block = {
                api.updateGroupAnnouncement(
                    userId = AuthState.userId(),
                    groupId = state.conversationId,
                    announcement = nextAnnouncement
                )
            },
            onSuccess = {
                groupInfo = groupInfo?.copy(description = nextAnnouncement)
                groupActionCompletedAt = System.currentTimeMillis()
                emitError(L10n.text(R.string.pages_chat_group_announcement_updated))
            }
        )
    }

    /**
     * A blank target does nothing; success reloads meta so roles are shown as the server has them.
     */
    fun setGroupAdmin(targetUserId: String, isAdmin: Boolean) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        if (targetUserId.isBlank()) return
        launch(
            showLoading = false,
            block = {
                api.setGroupAdmin(
                    userId = AuthState.userId(),
                    groupId = state.conversationId,
                    targetUserId = targetUserId,
                    isAdmin = isAdmin
                )
            },
            onSuccess = {
                loadGroupMeta(state.conversationId)
                groupActionCompletedAt = System.currentTimeMillis()
            }
        )
    }

    fun removeGroupMember(memberUserId: String) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        // The member is marked as pending kick before the request; success reloads meta.
        IMClient.markPendingGroupMemberKicked(
            groupId = state.conversationId,
            memberIds = listOf(memberUserId)
        )
        launch(
            showLoading = false,
            block = {
                api.removeGroupMember(
                    operatorId = AuthState.userId(),
                    groupId = state.conversationId,
                    userId = memberUserId
                )
            },
            onSuccess = {
                loadGroupMeta(state.conversationId)
                groupActionCompletedAt = System.currentTimeMillis()
            }
        )
    }

    /**
     * Leaves through the server group id, then asks to delete the conversation, ignoring errors of
     * that step. On success the contact caches are cleared, the conversation removed under every
     * id it is known by and member lists emptied.
     */
    fun leaveGroup() {
        val type = state.conversationType
        if (type != ConversationType.GROUP || !AuthState.hasSession()) return
        val conversationId = state.conversationId
        val rawId = rawConversationId
        launch(
            false,
            block = {
                val groupId = resolveGroupIdForServer(state.conversationId)
                api.leaveGroup(AuthState.userId(), groupId)
                // 离开后请求删除会话
                runCatching {
                    api.deleteConversation(conversationId, type, rawId)
                }
                groupId
            },
            onSuccess = { groupId ->
                publishGroupConversationClosed(groupId)
                groupMembers = emptyList()
                mentionMembers = emptyList()
                invitableFriends = emptyList()
                groupActionCompletedAt = System.currentTimeMillis()
                groupClosedAt = System.currentTimeMillis()
            }
        )
    }

    /**
     * Same flow as leaveGroup with the dismiss request, plus logs of the ids involved for each
     * outcome.
     */
    fun dismissGroup() {
        val type = state.conversationType
        if (type != ConversationType.GROUP || !AuthState.hasSession()) return
        val conversationId = state.conversationId
        val rawId = rawConversationId
        launch(
            false,
            block = {
                val groupId = resolveGroupIdForServer(state.conversationId)
                Logger.e(
                    "ChatGroupDismiss",
                    "dismissGroup start conversationId=${state.conversationId} resolvedGroupId=$groupId rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} imGroupId=${groupInfo?.imGroupId.orEmpty()} userId=${AuthState.userId()}"
                )
                api.dismissGroup(AuthState.userId(), groupId)
                // 解散后请求删除会话
                runCatching {
                    api.deleteConversation(conversationId, type, rawId)
                }
                groupId
            },
            onSuccess = { groupId ->
                Logger.e("ChatGroupDismiss", "dismissGroup success conversationId=${state.conversationId} resolvedGroupId=$groupId")
                publishGroupConversationClosed(groupId)
                groupMembers = emptyList()
                mentionMembers = emptyList()
                invitableFriends = emptyList()
                groupActionCompletedAt = System.currentTimeMillis()
                groupClosedAt = System.currentTimeMillis()
            },
            onError = { error ->
                Logger.e(
                    "ChatGroupDismiss",
                    "dismissGroup failed conversationId=${state.conversationId} resolvedGroupId=${resolvedServerGroupId(state.conversationId)} rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} imGroupId=${groupInfo?.imGroupId.orEmpty()}",
                    error
                )
            }
        )
    }

    /**
     * Writes blank payloads to the contacts, contact groups and discover caches, and sends a
     * delete event for each distinct non-blank id the group is known by, so every list holding it
     * under some id drops it.
     */
    private fun publishGroupConversationClosed(groupId: String) {
        val userId = AuthState.userId().trim()
        if (userId.isNotBlank()) {
            ApiCacheManager.saveContactsCache(userId, "")
            ApiCacheManager.saveContactGroupsCache(userId, "")
            ApiCacheManager.saveDiscoverCache(userId, "")
        }
        val idsToRemove = linkedSetOf(
            state.conversationId.trim(),
            groupId.trim(),
            rawConversationId.trim(),
            groupInfo?.id?.trim().orEmpty(),
            groupInfo?.imGroupId?.trim().orEmpty()
        )
        idsToRemove.forEach { id ->
            if (id.isNotBlank()) {
                ConversationUiSync.publishConversationDeleted(id, ConversationType.GROUP)
            }
        }
    }

    /**
     * Reloads meta for the bound group; only groups with a session and id.
     */
    fun refreshGroupMeta() {
        val type = state.conversationType
        if (type != ConversationType.GROUP || !AuthState.hasSession()) return
        val gid = state.conversationId.trim()
        if (gid.isBlank()) return
        loadGroupMeta(gid)
    }


    /**
     * First non-blank of raw id, IM group id and fallback, each with group prefixes stripped.
     */
    private fun effectiveGroupConversationId(fallback: String): String {
        normalizedGroupIdentifier(rawConversationId).takeIf { it.isNotBlank() }?.let { return it }
        normalizedGroupIdentifier(groupInfo?.imGroupId.orEmpty()).takeIf { it.isNotBlank() }?.let { return it }
        return normalizedGroupIdentifier(fallback)
    }

    /**
     * Returns groupInfo's id as stored when it has content after prefix stripping; otherwise the
     * fallback unchanged. Both branches log which one was taken.
     */
    private fun resolvedServerGroupId(fallback: String): String {
        val normalizedFallback = normalizedGroupIdentifier(fallback)
        val groupInfoId = groupInfo?.id?.trim().orEmpty()
        normalizedGroupIdentifier(groupInfoId).takeIf { it.isNotBlank() }?.let { resolved ->
            Logger.e(
                "ChatGroupIdentity",
                "resolvedServerGroupId use groupInfo fallback=$fallback groupInfoId=$groupInfoId localRawConversationId=$rawConversationId localIMGroupId=${groupInfo?.imGroupId.orEmpty()}"
            )
            return groupInfoId
        }
        Logger.e(
            "ChatGroupIdentity",
            "resolvedServerGroupId fallback direct fallback=$fallback normalizedFallbackGroupId=$normalizedFallback localRawConversationId=$rawConversationId localGroupInfoId=$groupInfoId localIMGroupId=${groupInfo?.imGroupId.orEmpty()}"
        )
        return fallback
    }

    /**
     * Uses the local id when, after prefix stripping, it is non-blank, does not start with f2f_
     * and did not itself start with group. Otherwise searches the user's groups for one whose id
     * or IM id matches a known variant, lowercased; a hit wins, else the local id or trimmed
     * fallback. E.g. "abc" is used directly, "GROUP_abc" triggers the search.
     */
    private suspend fun resolveGroupIdForServer(fallback: String): String {
        val resolved = resolvedServerGroupId(fallback).trim()
        if (resolved.normalizedGroupIdentifier().isNotBlank()
            && !resolved.normalizedGroupIdentifier().startsWith("f2f_", ignoreCase = true)
            && !resolved.startsWith("group", ignoreCase = true)
        ) {
            return resolved
        }

        // Every known id form, prefix-stripped and lowercased, so casing and prefixes do not block
        // a match.
        val targetIds = listOf(
            fallback,
            resolved,
            rawConversationId,
            groupInfo?.id.orEmpty(),
            groupInfo?.imGroupId.orEmpty(),
            effectiveGroupConversationId(fallback)
        )
            .map { it.normalizedGroupIdentifier() }
            .filter { it.isNotBlank() }
            .map { it.lowercase() }
            .toSet()
        if (targetIds.isEmpty()) return resolved

        // A failed group list is logged and treated as no match.
        val remoteGroupId = runCatching {
            api.getGroups(AuthState.userId())
                .firstOrNull { group ->
                    val id = group.id.normalizedGroupIdentifier().lowercase()
                    val imId = group.imGroupId.normalizedGroupIdentifier().lowercase()
                    id in targetIds || (imId.isNotBlank() && imId in targetIds)
                }
                ?.id
                ?.trim()
                .orEmpty()
        }
            .onFailure {
                Logger.e("ChatGroupIdentity", "resolveGroupIdForServer remote lookup failed fallback=$fallback", it)
            }
            .getOrDefault("")

        if (remoteGroupId.isNotBlank()) {
            Logger.e("ChatGroupIdentity", "resolveGroupIdForServer matched remote fallback=$fallback remoteGroupId=$remoteGroupId localResolvedGroupId=$resolved rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} localIMGroupId=${groupInfo?.imGroupId.orEmpty()}")
            return remoteGroupId
        }

        Logger.e("ChatGroupIdentity", "resolveGroupIdForServer fallback local fallback=$fallback localResolvedGroupId=$resolved rawConversationId=$rawConversationId groupInfoId=${groupInfo?.id.orEmpty()} localIMGroupId=${groupInfo?.imGroupId.orEmpty()}")
        return resolved.ifBlank { fallback.trim() }
    }

    /**
     * Strips up to four layers of group prefixes, e.g. "group_group_7" gives 7 and "GroupX" gives
     * X.
     */
    internal fun normalizedGroupIdentifier(value: String): String = value.normalizedGroupIdentifier()

    // Strips up to four leading "group_" / "group" prefixes.
    private fun String.normalizedGroupIdentifier(): String {
        var value = trim()
        repeat(4) {
            when {
                value.lowercase().startsWith("group_") -> value = value.drop("group_".length).trim()
                value.lowercase().startsWith("group") -> value = value.drop("group".length).trimStart('_').trim()
                else -> return value
            }
        }
        return value
    }

    /**
     * Toggles pinning from the current flag; the state changes only after the server accepts.
     */
    fun pinConversation() {
        if (!AuthState.hasSession()) return
        val target = state.conversationId.trim()
        if (target.isBlank()) return
        val targetPinned = !state.isPinned
        launch(
            showLoading = false,
            block = {
                api.pinConversation(target, state.conversationType, rawConversationId, targetPinned)
                Unit
            },
            onSuccess = {
                state = state.copy(isPinned = targetPinned)
                emitError(
                    L10n.text(
                        if (targetPinned) R.string.pages_chat_top_action_pin_success
                        else R.string.pages_chat_top_action_unpin_success
                    )
                )
            }
        )
    }

    /**
     * Toggles muting from the current flag; the state changes only after the server accepts.
     */
    fun muteConversation() {
        if (!AuthState.hasSession()) return
        val target = state.conversationId.trim()
        if (target.isBlank()) return
        val targetMuted = !state.isMuted
        launch(
            showLoading = false,
            block = {
                api.muteConversation(target, state.conversationType, rawConversationId, targetMuted)
                Unit
            },
            onSuccess = {
                state = state.copy(isMuted = targetMuted)
                emitError(
                    L10n.text(
                        if (targetMuted) R.string.pages_conversation_action_mute
                        else R.string.pages_conversation_action_unmute
                    )
                )
            }
        )
    }

    /**
     * Local reset after the user cleared the chat: uploads stop, drafts and threads are dropped,
     * messages and cache emptied, and the chat is marked read as of now.
     */
    fun onConversationHistoryCleared() {
        mediaProgressJobs.values.forEach { it.cancel() }
        mediaProgressJobs.clear()
        failedMediaDrafts.clear()
        failedTextDrafts.clear()
        loadingReplyThreadKeys.clear()
        quotedMessage = null
        replyThreadMap = emptyMap()
        resetLobsterWorkProgressState()
        clearReEditState()
        state = state.copy(
            messages = emptyList(),
        )
        persistHistoryCache(emptyList())
        ConversationUiSync.publishConversationRead(
            conversationId = state.conversationId,
            conversationType = state.conversationType,
            anchorTimestamp = System.currentTimeMillis()
        )
    }

    /**
     * Makes this conversation the active one; when it already is, nothing happens. It is marked
     * read when it has unread messages or no read acknowledgement suppression is active.
     */
    private fun activateConversation() {
        if (state.conversationId.isBlank()) return
        val current = ActiveConversationTracker.current()
        if (current?.conversationId == state.conversationId && current.conversationType == state.conversationType) {
            return
        }
        val effectiveUnreadCount = ActiveConversationTracker.effectiveUnreadCount(
            conversationId = state.conversationId,
            conversationType = state.conversationType
        )
        val suppressed = ActiveConversationTracker.hasActiveReadAckSuppression(
            conversationId = state.conversationId,
            conversationType = state.conversationType
        )
        if (effectiveUnreadCount > 0 || !suppressed) {
            markConversationRead(state.conversationId, state.conversationType)
        }
        ActiveConversationTracker.setActive(state.conversationId, state.conversationType)
    }

    fun quoteMessage(message: Message) {
        quotedMessage = message
    }

    fun clearQuotedMessage() {
        quotedMessage = null
    }

    // ── 删除消息 ──

    fun deleteLocalMessage(messageId: String) {
        if (!AuthState.hasSession()) return
        val targetId = messageId.trim()
        if (targetId.isBlank()) return
        val target = state.messages.firstOrNull { it.id == targetId } ?: return

        // Hides one message for this user only: the id goes into preferences so the cache and
        // later loads skip it, its drafts, quote and re-edit offer are dropped, it leaves the
        // list, cache and reply threads, and the conversation list gets the newest remaining
        // message. Unknown ids or no session do nothing.
        PreferenceManager.hideLocalMessage(AuthState.userId(), state.conversationId, targetId)
        failedMediaDrafts.remove(targetId)
        failedTextDrafts.remove(targetId)
        if (quotedMessage?.id == targetId) quotedMessage = null
        if (reEditSourceMessageId == targetId) clearReEditState()

        val nextMessages = state.messages.filterNot { it.id == targetId }
        state = state.copy(messages = nextMessages)
        persistHistoryCache(nextMessages)

        replyThreadMap = replyThreadMap.mapValues { (_, replies) ->
            replies.filterNot { it.id == targetId }
        }
        // The quoted message's thread is filtered again and written back, which creates an empty
        // entry for that id if none existed.
        val quotedId = target.quotedMessageId
        if (!quotedId.isNullOrBlank()) {
            val nextThread = replyThreadMap[quotedId].orEmpty().filterNot { it.id == targetId }
            replyThreadMap = replyThreadMap + (quotedId to nextThread)
        }

        // Nothing is published when no message remains.
        nextMessages.maxByOrNull { it.timestamp }?.let { latest ->
            ConversationUiSync.publishMessage(state.conversationId, state.conversationType, latest)
        }
    }

    /** Deletes each of the messages locally, as deleteLocalMessage does for one. */
    fun deleteMessages(messageIds: Set<String>) {
        // Each id is deleted on its own, so unknown ids are simply skipped.
        messageIds.forEach(::deleteLocalMessage)
    }

    // ── 转发目标加载 ──

    fun ensureForwardConversationsLoaded() {
        // Always refreshes from the server.
        loadForwardConversations(forceRefresh = true)
    }

    /**
     * Without a session, clears the lists and bumps the token so any running load is ignored.
     * Otherwise the cache is restored once, and unless forceRefresh is false with targets already
     * loaded, conversations, teams and lobsters are loaded; team or lobster failures count as
     * empty, and the handler keeps only this token's result.
     */
    fun loadForwardConversations(forceRefresh: Boolean = true) {
        if (!AuthState.hasSession()) {
            forwardTargetLoadToken += 1
            forwardConversations = emptyList()
            forwardCreateChatCandidates = emptyList()
            forwardCreateGroupCandidates = emptyList()
            forwardTargetsLoaded = false
            forwardTargetsCacheRestored = false
            return
        }

        restoreForwardTargetsCache()
        if (!forceRefresh && forwardTargetsLoaded) return

        forwardTargetLoadToken += 1
        val requestToken = forwardTargetLoadToken

        launch(
            false,
            block = {
                val currentUserId = AuthState.userId()
                val conversations = api.getForwardConversations()
                val teams = runCatching { api.getTeams(currentUserId) }.getOrDefault(emptyList())
                val lobsters = runCatching { api.getLobsters(currentUserId) }.getOrDefault(emptyList())
                ForwardTargetLoadSeed(
                    TeamLobsterVisibility.filterPersonalConversations(conversations, teams, lobsters),
                    teams,
                    lobsters
                )
            },
            onSuccess = ForwardTargetLoadHandler(requestToken, this)
        )
    }

    // ── 转发消息 ──

    fun forwardMessage(
        sourceMessage: Message,
        targetConversation: Conversation
    ) {
        // One message to one target, sent one by one with no note.
        forwardMessages(listOf(sourceMessage), targetConversation, false)
    }

    /**
     * Forwards to one target, merged or one by one, with an optional note; nothing happens when
     * both messages and note are empty, without a session, or while another forward runs.
     */
    fun forwardMessages(
        sourceMessages: List<Message>,
        targetConversation: Conversation,
        merged: Boolean,
        extraMessage: String = ""
    ) {
        if (!AuthState.hasSession()) return
        val normalizedSourceMessages = normalizeForwardSourceMessages(sourceMessages)
        if (normalizedSourceMessages.isEmpty() && extraMessage.isBlank()) return
        val trimmedExtra = extraMessage.trim()
        if (!beginForwardSubmit()) return
        forwardSubmitJob = viewModelScope.launch {
            runForwardMessages(merged, normalizedSourceMessages, targetConversation, trimmedExtra)
        }
    }

    fun forwardMessagesToTargets(
        sourceMessages: List<Message>,
        targetConversations: List<Conversation>,
        merged: Boolean,
        extraMessage: String = ""
    ) {
        if (!AuthState.hasSession()) return
        val normalizedSourceMessages = normalizeForwardSourceMessages(sourceMessages)
        if (normalizedSourceMessages.isEmpty() && extraMessage.isBlank()) return

        // Targets are deduplicated by type and id; one remaining target takes the single-target
        // path.
        val uniqueTargets = targetConversations
            .distinctBy { "${it.conversationType.value}_${it.id}" }
        if (uniqueTargets.isEmpty()) return

        val trimmedExtra = extraMessage.trim()
        if (!beginForwardSubmit()) return
        forwardSubmitJob = viewModelScope.launch {
            if (uniqueTargets.size == 1) {
                runForwardMessages(merged, normalizedSourceMessages, uniqueTargets.first(), trimmedExtra)
                return@launch
            }

            runForwardMessagesToTargets(
                normalizedTargets = uniqueTargets,
                merged = merged,
                normalizedMessages = normalizedSourceMessages,
                normalizedNote = trimmedExtra
            )
        }
    }

    /**
     * Drops blank and duplicate ids and sorts with the forward comparator, so the order does not
     * depend on selection order.
     */
    private fun normalizeForwardSourceMessages(sourceMessages: List<Message>): List<Message> {
        return sourceMessages
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
            .sortedWith(ChatViewModelNormalizeForwardSourceMessagesComparator())
    }

    /**
     * True when no forward job is active.
     */
    private fun beginForwardSubmit(): Boolean {
        return forwardSubmitJob?.isActive != true
    }

    /**
     * Clears the job, so beginForwardSubmit allows the next forward.
     */
    internal fun endForwardSubmit() {
        forwardSubmitJob = null
    }

    /**
     * Falls back to the generic unknown error text when the throwable carries no message.
     */
    internal fun emitForwardSubmitError(error: Throwable) {
        emitError(error.message?.trim().takeUnless { it.isNullOrEmpty() } ?: L10n.text(R.string.common_error_unknown))
    }

    /**
     * Retracts one's own message within 24 hours of sending; older ones get a notice. On success
     * the message and any quote of it are marked retracted, the cache and list summary updated,
     * and a text retracted within 5 minutes is offered for re-editing for 5 more minutes.
     */
    fun retractMessage(messageId: String) {
        if (!AuthState.hasSession()) return
        val message = state.messages.firstOrNull { it.id == messageId } ?: return
        val nowTimestamp = System.currentTimeMillis()
        // Age is measured before the request, so the 5 minute rule uses the time of the tap. E.g.
        // sent 4 minutes ago gives an offer, 6 minutes ago none.
        val messageAgeMs = nowTimestamp - message.timestamp
        // Retraction is only allowed within 24 hours of sending.
        if (messageAgeMs > 86_400_000L) {
            emitError(L10n.text(R.string.pages_chat_retract_time_expired))
            return
        }

        launch(
            showLoading = false,
            block = {
                api.retractMessage(AuthState.userId(), messageId, state.conversationId)
            },
            onSuccess = {
                val updated = state.messages.map {
                    val quotedCopy = it.quotedMessage
                    when {
                        it.id == messageId -> it.copy(isRetracted = true)
                        it.quotedMessageId == messageId && quotedCopy != null -> {
                            // Quotes lose their content, so the retracted text no longer shows
                            // inside replies.
                            val quotedRetracted = quotedCopy.copy(content = "", isRetracted = true)
                            it.copy(quotedMessage = quotedRetracted)
                        }
                        else -> it
                    }
                }
                state = state.copy(messages = updated)
                persistHistoryCache(updated)
                updated
                    .maxByOrNull { it.timestamp }
                    ?.let { ConversationUiSync.publishMessage(state.conversationId, state.conversationType, it) }
                // Text retracted within 5 minutes can be re-edited for the next 5 minutes.
                if (message.type == MessageType.TEXT && messageAgeMs <= 300_000L) {
                    val expireAt = System.currentTimeMillis() + 300_000L
                    reEditText = message.content
                    reEditExpireAt = expireAt
                    reEditSourceMessageId = messageId
                    scheduleReEditExpiry(expireAt)
                }
            },
        )
    }

    /**
     * Moves the offered text into the input unless it has expired; either way the offer ends.
     */
    fun consumeReEditText() {
        val restored = reEditText ?: return
        if (reEditExpireAt > 0L && System.currentTimeMillis() > reEditExpireAt) {
            clearReEditState()
            return
        }
        state = state.copy(inputText = restored)
        clearReEditState()
    }

    /**
     * Shows a SENDING file message under a local_file_ id, sets the 25 s timeout and sends;
     * offline fails at once. No draft is stored here, so canRetry is false for a failed file.
     */
    fun sendFile(fileMeta: FileMeta) {
        if (!AuthState.hasSession()) return
        executeSendWhenAllowed {
            val localId = "local_file_${UUID.randomUUID().toString().replace("-", "").take(16)}"
            val message = Message(
                id = localId,
                conversationId = state.conversationId,
                sender = MessageSenderType.USER,
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.SENDING,
                type = MessageType.FILE,
                fileMeta = fileMeta,
            )
            appendOrReplace(message)
            publishLatestMessageSummary(message)
            appendMainAgentStatusReplyIfNeeded()
            scheduleSendStatusTimeout(localId, timeoutMs = fileSendTimeoutMs)
            if (!hasNetworkConnection()) {
                updateStatus(localId, MessageStatus.FAILED)
                return@executeSendWhenAllowed
            }
            launch(
                showLoading = false,
                block = { sendFileRequest(fileMeta) },
                onSuccess = { sent -> handleFileSent(localId, sent) },
                onError = SendFileFailureHandler(this@ChatViewModel, localId),
            )
        }
    }

    /**
     * Same flow for a voice clip under a local_voice_ id, with a 20 s timeout and handler objects
     * for success and failure.
     */
    fun sendVoice(voiceMeta: VoiceMeta) {
        if (!AuthState.hasSession()) return
        executeSendWhenAllowed {
            val localId = "local_voice_${UUID.randomUUID().toString().replace("-", "").take(16)}"
            val message = Message(
                id = localId,
                conversationId = state.conversationId,
                sender = MessageSenderType.USER,
                timestamp = System.currentTimeMillis(),
                status = MessageStatus.SENDING,
                type = MessageType.VOICE,
                voiceMeta = voiceMeta,
            )
            appendOrReplace(message)
            publishLatestMessageSummary(message)
            appendMainAgentStatusReplyIfNeeded()
            // Voice has its own timeout, shorter than the one for files.
            scheduleSendStatusTimeout(localId, timeoutMs = voiceSendTimeoutMs)
            if (!hasNetworkConnection()) {
                updateStatus(localId, MessageStatus.FAILED)
                return@executeSendWhenAllowed
            }
            launch(
                showLoading = false,
                block = { sendVoiceMessage(voiceMeta) },
                onSuccess = SendVoiceSuccessHandler(this@ChatViewModel, localId),
                onError = SendVoiceFailureHandler(this@ChatViewModel, localId),
            )
        }
    }

    /**
     * Collects usable sources in order, local file, given remote URL, then the URL resolved from
     * the IM message, and tries each until one gives non-blank text. Returns blank without a
     * session or when every source fails.
     */
    suspend fun transcribeVoiceText(voiceMeta: VoiceMeta): String {
        if (!AuthState.hasSession()) return ""
        val userId = AuthState.userId()
        val messageId = voiceMeta.messageId.trim()
        // The linked set keeps first-added order and drops equal copies, so the same source is not
        // sent twice.
        val voiceMetaCandidates = linkedSetOf<VoiceMeta>()
        val localUri = voiceMeta.localUri?.trim().orEmpty()
        if (localUri.isNotBlank()) {
            voiceMetaCandidates += voiceMeta.copy(localUri = localUri)
        }
        val rawUrl = voiceMeta.url.trim()
        if (isRemoteHttpUrl(rawUrl)) {
            voiceMetaCandidates += voiceMeta.copy(url = rawUrl)
        }
        if (messageId.isNotBlank()) {
            val resolvedRemote = runCatching { IMClient.resolveVoiceMessageUrl(messageId) }
                .getOrNull()
                .orEmpty()
                .trim()
            if (isRemoteHttpUrl(resolvedRemote)) {
                voiceMetaCandidates += voiceMeta.copy(url = resolvedRemote)
            }
        }
        if (voiceMetaCandidates.isEmpty()) {
            Logger.e(
                tag,
                "transcribeVoiceText skipped: no available voice source, messageId=$messageId, localUri=${voiceMeta.localUri?.take(96)}, rawUrl=${voiceMeta.url.take(96)}",
            )
            return ""
        }
        // Try each source in order until one yields a non-blank transcript.
        for (candidate in voiceMetaCandidates) {
            val text = requestVoiceTranscribe(userId, candidate)
            if (text.isNotBlank()) return text
        }
        return ""
    }

    /**
     * Returns null without a session, for blank text or on failure; failures are logged with the
     * text length only.
     */
    suspend fun synthesizeTextToVoice(text: String): VoiceMeta? {
        if (!AuthState.hasSession()) return null
        val sourceText = text.trim()
        if (sourceText.isBlank()) return null
        val userId = AuthState.userId()
        return runCatching {
            api.synthesizeTextMessage(userId, sourceText)
        }.getOrElse {
            Logger.e(
                tag,
                "text tts failed: length=${sourceText.length}, conversationId=${state.conversationId}",
                it,
            )
            null
        }
    }

    /**
     * Any failure yields blank text, so the caller moves on to the next source.
     */
    private suspend fun requestVoiceTranscribe(userId: String, voiceMeta: VoiceMeta): String {
        return runCatching {
            api.transcribeVoiceMessage(
                userId = userId,
                voiceMeta = voiceMeta
            ).orEmpty()
        }.getOrElse { throwable ->
            Logger.e(
                tag,
                "voice transcribe failed: messageId=${voiceMeta.messageId}, " +
                    "durationMs=${voiceMeta.durationMs}, localUri=${voiceMeta.localUri?.take(120)}, " +
                    "url=${voiceMeta.url.take(120)}",
                throwable
            )
            null
        }.orEmpty().trim()
    }

    /**
     * Only http and https count as remote, compared without case.
     */
    private fun isRemoteHttpUrl(raw: String): Boolean {
        val value = raw.trim().lowercase()
        return value.startsWith("http://") || value.startsWith("https://")
    }

    /**
     * Loads replies to a message unless a load for it is running or, without forceRefresh, replies
     * are already present. Local quoting messages and remote replies are merged, hidden ones
     * removed, sorted, and given sender snapshots from the earlier thread.
     */
    fun ensureReplyThreadLoaded(targetMessageId: String, forceRefresh: Boolean = false) {
        if (!AuthState.hasSession()) return
        if (targetMessageId.isBlank()) return
        // The key includes the conversation, so the same message id in another chat does not block
        // this load.
        val loadKey = "${state.conversationId}:$targetMessageId"
        if (loadingReplyThreadKeys.contains(loadKey)) return
        if (!forceRefresh && !replyThreadMap[targetMessageId].isNullOrEmpty()) return

        loadingReplyThreadKeys.add(loadKey)
        launch(
            false,
            block = {
                api.getReplyThreadMessages(
                    userId = AuthState.userId(),
                    conversationId = state.conversationId,
                    targetMessageId = targetMessageId
                )
            },
            onSuccess = { remoteReplies ->
                loadingReplyThreadKeys.remove(loadKey)
                val local = state.messages.filter { it.quotedMessageId == targetMessageId }
                val existing = replyThreadMap[targetMessageId].orEmpty()
                val merged = enrichMessagesWithSenderSnapshots(
                    messages = mergeByMessageIdentity(filterHiddenMessages(local + remoteReplies))
                        .sortedWith(ReplyThreadLoadedComparator()),
                    previousMessages = existing
                )
                replyThreadMap = replyThreadMap + (targetMessageId to merged)
            },
            onError = {
                loadingReplyThreadKeys.remove(loadKey)
            }
        )
    }

    /**
     * Loads group info, members (trying several id forms) and friends in one request block, then
     * hands them to the helper callback with a new token so an older load cannot overwrite a newer
     * one.
     */
    private fun loadGroupMeta(groupId: String, rawGroupId: String = rawConversationId) {
        if (!AuthState.hasSession()) return
        val token = ++groupMetaLoadToken
        launch(
            false,
            block = {
                val groupIdCandidates = buildGroupMetaLoadCandidates(groupId, rawGroupId)
                val currentUserId = AuthState.userId()
                val groupInfoDeferred = api.getGroupInfo(currentUserId, groupId)
                val membersResult = loadGroupMembersFromCandidates(currentUserId, groupIdCandidates)
                val friendsDeferred = api.getFriends(currentUserId)

                val groupInfo = groupInfoDeferred
                val members = membersResult
                val friends = friendsDeferred
                Triple(groupInfo, members, friends)
            },
            onSuccess = ChatViewModelLoadGroupMeta2(token, this, groupId, rawGroupId)
        )
        // This runs independently of the launch above and only refreshes the ids of the current
        // user's own lobsters.
        launch(
            false,
            block = { api.getLobsters(AuthState.userId()) },
            onSuccess = ChatViewModelLoadGroupMeta4(token, this, groupId),
            onError = ChatViewModelLoadGroupMeta5(token, this, groupId)
        )
    }

    /**
     * Builds three names, the member's own, the friend remark and the friend's resolved name, and
     * returns the first non-blank in an order that depends on whether the member is a lobster.
     */
    internal fun resolveGroupMemberNickname(
        member: GroupMember,
        friend: Friend?
    ): String {
        val memberName = DisplayNameResolver.resolveDisplayName(
            nickname = member.nickname,
            userCode = member.userCode,
            userId = member.userId
        )
        val friendRemark = friend?.remark?.trim().orEmpty()
        val friendName = DisplayNameResolver.resolveDisplayName(
            nickname = friend?.nickname.orEmpty(),
            userCode = friend?.userCode.orEmpty(),
            userId = friend?.userId.orEmpty()
        )
        // Lobster members prefer their own name; regular members prefer the friend remark.
        return if (isLobsterMember(member.userType, member.userId)) {
            memberName.ifBlank { friendRemark }.ifBlank { friendName }
        } else {
            friendRemark.ifBlank { friendName }.ifBlank { memberName }
        }
    }

    /**
     * Shows cached members for any id variant at once; nothing happens when the cache has none.
     */
    private fun applyCachedGroupMemberSnapshot(groupId: String, rawGroupId: String) {
        val snapshot = GroupMemberSnapshotCache.getSnapshot(
            buildGroupMetaLoadCandidates(groupId, rawGroupId)
        )
        val cachedMembers = snapshot?.members.orEmpty()
        if (cachedMembers.isEmpty()) return
        groupMembers = cachedMembers
        mentionMembers = buildGroupMentionMembers(cachedMembers)
    }

    /**
     * Excludes the current user; the subtitle is the user code or, when blank, the user id.
     */
    internal fun buildGroupMentionMembers(groupMembers: List<GroupMember>): List<GroupMentionMember> {
        return groupMembers.filter { member ->
            !DisplayNameResolver.sameLogicalUserId(member.userId, AuthState.userId())
        }.map { member ->
            GroupMentionMember(
                userId = member.userId,
                displayName = DisplayNameResolver.resolveDisplayName(
                    nickname = member.nickname,
                    userCode = member.userCode,
                    userId = member.userId
                ),
                avatar = member.avatar,
                subtitle = member.userCode.ifBlank { member.userId },
                isLobster = isLobsterMember(member.userType, member.userId)
            )
        }
    }

    // Returns the first candidate group's members that contain the user; otherwise the first non-empty list.
    private suspend fun loadGroupMembersFromCandidates(
        userId: String,
        groupIds: List<String>
    ): List<com.peldavo.claw.pages.conversationlist.model.GroupMember> {
        // Failed requests count as empty lists; a blank user returns empty at once.
        val currentUserId = userId.trim()
        if (currentUserId.isBlank()) return emptyList()

        var fallback = emptyList<com.peldavo.claw.pages.conversationlist.model.GroupMember>()
        groupIds.forEach { groupId ->
            val members = runCatching { api.getGroupMembers(currentUserId, groupId) }
                .getOrDefault(emptyList())
            if (members.isEmpty()) return@forEach
            if (fallback.isEmpty()) {
                fallback = members
            }
            if (members.any { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }) {
                return members
            }
        }
        return fallback
    }

    /**
     * Collects the group ids to try, each with and without a GROUP prefix, in order and without
     * duplicates. E.g. ("GROUP_x", "") gives [GROUP_x, x], followed by groupInfo's ids when known.
     */
    internal fun buildGroupMetaLoadCandidates(
        groupId: String,
        rawGroupId: String
    ): List<String> {
        val candidates = linkedSetOf<String>()
        fun add(value: String) {
            val trimmed = value.trim()
            if (trimmed.isBlank()) return
            candidates += trimmed
            stripTencentGroupConversationPrefix(trimmed)
                .takeIf { it.isNotBlank() }
                ?.let { candidates += it }
        }
        add(groupId)
        add(rawGroupId)
        add(groupInfo?.id.orEmpty())
        add(groupInfo?.imGroupId.orEmpty())
        return candidates.toList()
    }

    /**
     * Case-sensitive, unlike normalizedGroupIdentifier: only the upper-case GROUP prefixes are
     * stripped.
     */
    private fun stripTencentGroupConversationPrefix(groupId: String): String {
        val trimmed = groupId.trim()
        return when {
            trimmed.startsWith("GROUP_") -> trimmed.removePrefix("GROUP_").trim()
            trimmed.startsWith("GROUP") -> trimmed.removePrefix("GROUP").trimStart('_').trim()
            else -> trimmed
        }
    }

    /**
     * Applies the last stored access event for this group first, then listens for new ones; the
     * collector is replaced on each binding.
     */
    private fun bindGroupAccessSync(conversationId: String) {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return
        GroupAccessSync.currentEvent(normalizedConversationId)?.let(::applyGroupAccessSyncEvent)
        groupAccessSyncJob?.cancel()
        groupAccessSyncJob = viewModelScope.launch {
            GroupAccessSync.observe().collect(BindGroupAccessSyncCollector(this@ChatViewModel))
        }
    }

    /**
     * persist is false, so an event received from elsewhere is not published again.
     */
    internal fun applyGroupAccessSyncEvent(event: GroupAccessSyncEvent) {
        setGroupAccessState(
            accessState = event.accessState,
            noticeText = event.noticeText,
            noticeTimestamp = event.timestamp,
            persist = false
        )
    }

    /**
     * When the user is among the members, access returns to NORMAL unless it is LEFT_OR_DISMISSED,
     * which a meta load does not undo. When not, access becomes NOT_MEMBER only if the caller
     * allows it and access is NORMAL now.
     */
    internal fun reconcileGroupAccessAfterMetaLoad(
        members: List<com.peldavo.claw.pages.conversationlist.model.GroupMember>,
        shouldTreatMissingAsNotMember: Boolean
    ) {
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) return

        if (members.any { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }) {
            if (groupAccessState != GroupAccessState.LEFT_OR_DISMISSED) {
                setGroupAccessState(
                    accessState = GroupAccessState.NORMAL,
                    noticeText = null,
                    noticeTimestamp = null,
                    persist = true
                )
            }
            return
        }

        if (!shouldTreatMissingAsNotMember) return
        if (groupAccessState == GroupAccessState.NORMAL) {
            setGroupAccessState(
                accessState = GroupAccessState.NOT_MEMBER,
                noticeText = null,
                noticeTimestamp = null,
                persist = true
            )
        }
    }

    /**
     * Sets access and notice text (default text when blank, always blank for NORMAL), drops the
     * quote when blocked, syncs the local notice message, and with persist in a group chat
     * publishes the event or clears it for NORMAL.
     */
    internal fun setGroupAccessState(
        accessState: GroupAccessState,
        noticeText: String? = null,
        noticeTimestamp: Long? = null,
        persist: Boolean = true
    ) {
        groupAccessState = accessState
        groupAccessNoticeText =
            when (accessState) {
                GroupAccessState.NORMAL -> ""
                else -> noticeText?.trim().orEmpty().ifBlank {
                    defaultGroupAccessNoticeText(accessState)
                }
            }
        if (accessState != GroupAccessState.NORMAL) {
            quotedMessage = null
        }
        syncGroupAccessStatusNoticeMessage(noticeTimestamp)
        if (state.conversationType == com.peldavo.claw.pages.conversationlist.model.ConversationType.GROUP && persist) {
            val conversationId = state.conversationId.trim()
            if (conversationId.isBlank()) return
            if (accessState == GroupAccessState.NORMAL) {
                GroupAccessSync.clear(conversationId)
            } else {
                GroupAccessSync.publish(
                    conversationId = conversationId,
                    accessState = accessState,
                    noticeText = groupAccessNoticeText,
                    timestamp = noticeTimestamp ?: resolvedGroupAccessStatusNoticeTimestamp(state.messages)
                )
            }
        }
    }

    // Keeps exactly one local status notice in group chats whose access is restricted.
    private fun syncGroupAccessStatusNoticeMessage(noticeTimestamp: Long? = null) {
        // Any old notice is removed first so at most one exists; it is then re-added at its new
        // time and the list sorted by time.
        val messagesWithoutNotice = state.messages.filterNot { it.isLocalGroupAccessStatusNotice() }
        if (
            state.conversationType == com.peldavo.claw.pages.conversationlist.model.ConversationType.GROUP &&
            groupAccessState != GroupAccessState.NORMAL
        ) {
            val notice = buildLocalGroupAccessStatusNoticeMessage(
                conversationId = state.conversationId,
                content = groupAccessNoticeText.ifBlank { defaultGroupAccessNoticeText(groupAccessState) },
                timestamp = noticeTimestamp ?: resolvedGroupAccessStatusNoticeTimestamp(messagesWithoutNotice)
            )
            val messages = (messagesWithoutNotice + notice).sortedWith(SyncGroupAccessStatusNoticeMessageComparator())
            state = state.copy(messages = messages)
            persistHistoryCache(messages)
            publishLatestMessageSummary(notice)
            return
        }

        if (messagesWithoutNotice.size != state.messages.size) {
            state = state.copy(messages = messagesWithoutNotice)
            persistHistoryCache(messagesWithoutNotice)
        }
    }

    /**
     * One millisecond after the newest message but never before now: e.g. newest 5000 with now
     * 9000 gives 9000, newest 9500 with now 9000 gives 9501.
     */
    private fun resolvedGroupAccessStatusNoticeTimestamp(messages: List<Message>): Long {
        val latestTimestamp = messages.maxOfOrNull { it.timestamp } ?: System.currentTimeMillis()
        return (latestTimestamp + 1L).coerceAtLeast(System.currentTimeMillis())
    }

    /**
     * Default titles for blocked states; NORMAL has none.
     */
    private fun defaultGroupAccessNoticeText(accessState: GroupAccessState): String {
        return when (accessState) {
            GroupAccessState.NORMAL -> ""
            GroupAccessState.NOT_MEMBER -> L10n.text(R.string.pages_chat_group_status_not_member_title)
            GroupAccessState.LEFT_OR_DISMISSED -> L10n.text(R.string.pages_chat_group_status_left_title)
        }
    }

    /**
     * Publishes a local read mark at the last message's time and, only if that publish returns
     * true, tells the server; server errors are ignored.
     */
    internal fun markConversationRead(
        conversationId: String,
        conversationType: com.peldavo.claw.pages.conversationlist.model.ConversationType
    ) {
        val latestTimestamp = state.messages.lastOrNull()?.timestamp ?: 0L
        if (!ConversationUiSync.publishConversationRead(
                conversationId = conversationId,
                conversationType = conversationType,
                anchorTimestamp = latestTimestamp
            )
        ) {
            return
        }

        launch(false, {
            runCatching {
                markConversationReadRemotely(conversationId, conversationType)
            }
        })
    }

    /**
     * Shows the text as SENDING, adds any main agent status reply, starts the 15 s timeout and
     * sends. On success the local copy is replaced by the server message, keeping the quote when
     * the server returned none, and the quoted message's thread is reloaded; on failure it is
     * marked FAILED with the draft kept for retry.
     */
    private fun sendTextMessageInternal(
        localMessageId: String,
        text: String,
        atUserIds: List<String> = emptyList(),
        quotedMessage: Message? = null
    ) {
        val pending = Message(
            id = localMessageId,
            conversationId = state.conversationId,
            content = text,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENDING,
            type = MessageType.TEXT,
            quotedMessageId = quotedMessage?.id,
            quotedMessage = quotedMessage
        )
        appendOrReplace(pending)
        publishLatestMessageSummary(pending)
        appendMainAgentStatusReplyIfNeeded()
        scheduleSendStatusTimeout(localMessageId, textSendTimeoutMs)
        // Checked after the message is shown, so an offline send appears at once as a retryable
        // FAILED message.
        if (!hasNetworkConnection()) {
            updateStatus(localMessageId, MessageStatus.FAILED)
            return
        }

        launch(
            false,
            { sendTextMessageWork(quotedMessage, text, atUserIds) },
            { sent: Message ->
                cancelSendStatusTimeout(localMessageId)
                failedTextDrafts.remove(localMessageId)
                val sanitizedSent = sanitizeMessageForState(sent)
                val sentMessage = sanitizedSent.copy(
                    status = MessageStatus.SENT,
                    quotedMessageId = sent.quotedMessageId ?: quotedMessage?.id,
                    quotedMessage = sent.quotedMessage ?: quotedMessage
                )
                replacePendingMessage(localMessageId, sentMessage)
                val replyTargetId = sentMessage.quotedMessageId ?: quotedMessage?.id
                replyTargetId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { targetId ->
                        ensureReplyThreadLoaded(targetMessageId = targetId, forceRefresh = true)
                    }
                publishLatestMessageSummary(sentMessage)
            }
        ) {
            cancelSendStatusTimeout(localMessageId)
            updateStatus(localMessageId, MessageStatus.FAILED)
        }
    }

    /**
     * Swaps the local message for the server one. The server copy takes the local timestamp when
     * asked to, or when it is earlier, so the message keeps its place. E.g. local 1000 and server
     * 990 give 1000.
     */
    internal fun replacePendingMessage(localMessageId: String, sent: Message, keepPendingTimestamp: Boolean = false) {
        val pending = state.messages.firstOrNull { it.id == localMessageId }
        val normalizedSent = when {
            pending == null -> sent
            keepPendingTimestamp -> sent.copy(timestamp = pending.timestamp)
            sent.timestamp < pending.timestamp -> sent.copy(timestamp = pending.timestamp)
            else -> sent
        }
        val enrichedSent = enrichMessagesWithSenderSnapshots(listOf(normalizedSent)).firstOrNull() ?: normalizedSent
        // Both the local id and any copy already received under the server id are removed before
        // merging.
        val mergedMessages = state.messages
            .filterNot { it.id == localMessageId }
            .filterNot { it.id == enrichedSent.id }
            .let { mergeByMessageIdentity(it + enrichedSent) }
        state = state.copy(messages = mergedMessages)
        persistHistoryCache(mergedMessages)
    }

    /**
     * Forwards the message to the conversation list so its preview updates.
     */
    internal fun publishLatestMessageSummary(message: Message) {
        ConversationUiSync.publishMessage(
            state.conversationId,
            state.conversationType,
            message
        )
    }

    /**
     * Work progress markers apply only to lobster chats whose peer looks like a lobster.
     */
    private fun isLobsterWorkProgressSupportedConversation(): Boolean {
        if (state.conversationType != ConversationType.LOBSTER) {
            return false
        }
        return isLobsterPeerConversation(
            conversationId = state.conversationId,
            rawConversationId = rawConversationId
        )
    }

    /**
     * Returns true when the message is a work marker and was consumed here. Non-blank content is
     * added once per marker id, newest 32 kept; a marker without id gets one from its timestamp
     * and content hash. A marker with an artifact flags a refresh and bumps the nonce.
     */
    internal fun consumeLobsterWorkProgressMarker(message: Message): Boolean {
        if (!isLobsterWorkProgressSupportedConversation()) {
            return false
        }
        if (message.type != MessageType.SYSTEM) {
            return false
        }
        val payload = parseWorkProgressMarkerPayload(message.content) ?: return false
        val markerId = message.id.trim().ifBlank {
            "work_${message.timestamp}_${payload.content.hashCode()}"
        }
        val content = payload.content.trim()
        if (content.isNotBlank() && lobsterWorkProgressMessageIds.add(markerId)) {
            lobsterWorkProgressEntries = (lobsterWorkProgressEntries + content).takeLast(32)
        }
        lobsterWorkInProgress = true
        if (payload.hasArtifact) {
            lobsterWorkArtifactPendingRefresh = true
            lobsterWorkArtifactRefreshNonce += 1
        }
        return true
    }

    /**
     * Recognises a marker even outside lobster chats, so restored caches can drop it.
     */
    internal fun isLobsterWorkProgressMarkerMessage(message: Message): Boolean {
        return message.type == MessageType.SYSTEM &&
            parseWorkProgressMarkerPayload(message.content) != null
    }

    internal fun resetLobsterWorkProgressState() {
        lobsterWorkProgressMessageIds.clear()
        lobsterWorkProgressEntries = emptyList()
        lobsterWorkInProgress = false
        lobsterWorkArtifactPendingRefresh = false
    }

    // Rebuilds the message with null fields replaced by safe defaults.
    internal fun sanitizeMessageForState(message: Message): Message {
        // Defaults: sender CLAW, status SENT, type TEXT; a blank quoted id becomes null, and the
        // quote is sanitized recursively.
        return Message(
            id = platformStringOrEmpty(message.id),
            conversationId = platformStringOrEmpty(message.conversationId),
            content = platformStringOrEmpty(message.content),
            sender = message.sender ?: MessageSenderType.CLAW,
            timestamp = message.timestamp,
            status = message.status ?: MessageStatus.SENT,
            type = message.type ?: MessageType.TEXT,
            media = message.media,
            senderUserId = platformStringOrEmpty(message.senderUserId),
            senderDisplayName = platformStringOrEmpty(message.senderDisplayName),
            senderAvatar = platformStringOrEmpty(message.senderAvatar),
            quotedMessageId = platformStringOrEmpty(message.quotedMessageId).takeIf { it.isNotBlank() },
            quotedMessage = message.quotedMessage?.let { sanitizeMessageForState(it) },
            isRetracted = message.isRetracted,
            transferProgress = message.transferProgress,
            fileMeta = message.fileMeta,
            voiceMeta = message.voiceMeta,
            systemEventType = message.systemEventType
        )
    }

    private fun platformStringOrEmpty(value: String?): String = value ?: ""

    private fun String.containsNoWhitespace(): Boolean = none { it.isWhitespace() }

    /**
     * Any final status cancels the timeout; progress is kept only while SENDING. Unknown ids leave
     * the list unchanged, and it is persisted anyway.
     */
    internal fun updateStatus(messageId: String, status: MessageStatus) {
        if (status != MessageStatus.SENDING) {
            cancelSendStatusTimeout(messageId)
        }
        val mapped = state.messages.map {
            if (it.id == messageId) {
                it.copy(
                    status = status,
                    transferProgress = if (status == MessageStatus.SENDING) {
                        it.transferProgress
                    } else {
                        null
                    }
                )
            } else {
                it
            }
        }
        state = state.copy(messages = mapped)
        persistHistoryCache(mapped)
    }

    /**
     * One timer per id; rescheduling replaces the old one. A message that is gone or no longer
     * SENDING when it fires is left alone.
     */
    private fun scheduleSendStatusTimeout(localMessageId: String, timeoutMs: Long) {
        cancelSendStatusTimeout(localMessageId)
        sendStateTimeoutJobs[localMessageId] = viewModelScope.launch {
            delay(timeoutMs)
            val current = state.messages.firstOrNull { it.id == localMessageId } ?: return@launch
            if (current.status == MessageStatus.SENDING) {
                updateStatus(localMessageId, MessageStatus.FAILED)
            }
        }
    }

    internal fun cancelSendStatusTimeout(localMessageId: String) {
        sendStateTimeoutJobs.remove(localMessageId)?.cancel()
    }

    /**
     * Without context or connectivity service it assumes online; no active network or capabilities
     * means offline; otherwise the internet capability decides.
     */
    private fun hasNetworkConnection(): Boolean {
        val context = runCatching { AppEnv.appContext() }.getOrNull() ?: return true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val network = runCatching { cm.activeNetwork }.getOrNull() ?: return false
        val capabilities = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Simulates upload progress by size: under 3 MB 2 s, from 3 MB 3 s, from 10 MB 4.2 s, from 25
     * MB 5.6 s. Every 200 ms progress is elapsed time over the estimate in percent, clamped to
     * 4..96, e.g. 1 s of 2 s gives 50. The loop ends when the message is gone or no longer
     * SENDING.
     */
    private fun startMediaProgress(draft: LocalMediaDraft) {
        val size = (draft.sizeBytes ?: 0L).coerceAtLeast(0L)
        val estimatedMs = when {
            size >= 25L * 1024L * 1024L -> 5_600L
            size >= 10L * 1024L * 1024L -> 4_200L
            size >= 3L * 1024L * 1024L -> 3_000L
            else -> 2_000L
        }
        mediaProgressJobs[draft.clientMessageId] = viewModelScope.launch {
            val start = System.currentTimeMillis()
            while (isActive) {
                val current = state.messages.firstOrNull { it.id == draft.clientMessageId } ?: break
                if (current.status != MessageStatus.SENDING) break
                val progress = ((System.currentTimeMillis() - start).toFloat() / estimatedMs.toFloat() * 100)
                    .toInt()
                    .coerceIn(4, 96)
                updateMediaProgress(draft.clientMessageId, progress)
                delay(200L)
            }
        }
    }

    /**
     * Progress is clamped to 0..100 and only touches a message still SENDING, so a late update
     * cannot revive a finished bar.
     */
    internal fun updateMediaProgress(messageId: String, progress: Int) {
        val normalized = progress.coerceIn(0, 100)
        val current = state
        state = current.copy(
            messages = state.messages.map {
                if (it.id == messageId && it.status == MessageStatus.SENDING) {
                    it.copy(transferProgress = normalized)
                } else {
                    it
                }
            }
        )
    }

    /**
     * Fills sender names and avatars for a batch: group member data wins, then the message's own
     * values, then those of the earlier copy with the same id.
     */
    internal fun enrichMessagesWithSenderSnapshots(
        messages: List<Message>,
        previousMessages: List<Message> = state.messages,
        knownMembers: List<GroupMember> = groupMembers
    ): List<Message> {
        if (messages.isEmpty()) return messages
        // If previousMessages holds duplicate ids, the later message wins the lookup.
        val previousById = HashMap<String, Message>(maxOf(previousMessages.size * 2, 16)).apply {
            previousMessages.forEach { put(it.id, it) }
        }
        return messages.map { message ->
            enrichMessageWithSenderSnapshot(
                message = message,
                previous = previousById[message.id],
                memberPool = knownMembers
            )
        }
    }

    /**
     * Also does this for the quoted message, using the earlier quote only when it has the same id
     * or sender. Returns the same instance when nothing changed.
     */
    private fun enrichMessageWithSenderSnapshot(
        message: Message,
        previous: Message?,
        memberPool: List<GroupMember>
    ): Message {
        val member = findGroupMemberSnapshot(memberPool, message.senderUserId)
        val resolvedSenderName = DisplayNameResolver.sanitizeNickname(member?.nickname.orEmpty()).ifBlank {
            message.senderDisplayName.trim()
        }.ifBlank {
            previous?.senderDisplayName?.trim().orEmpty()
        }
        val resolvedSenderAvatar = member?.avatar?.trim().orEmpty().ifBlank {
            message.senderAvatar.trim()
        }.ifBlank {
            previous?.senderAvatar?.trim().orEmpty()
        }
        val resolvedQuotedMessage = message.quotedMessage?.let { quoted ->
            val previousQuoted = previous?.quotedMessage?.takeIf {
                it.id == quoted.id || DisplayNameResolver.sameLogicalUserId(it.senderUserId, quoted.senderUserId)
            }
            val quotedMember = findGroupMemberSnapshot(memberPool, quoted.senderUserId)
            val quotedSenderName = DisplayNameResolver.sanitizeNickname(quotedMember?.nickname.orEmpty()).ifBlank {
                quoted.senderDisplayName.trim()
            }.ifBlank {
                previousQuoted?.senderDisplayName?.trim().orEmpty()
            }
            val quotedSenderAvatar = quotedMember?.avatar?.trim().orEmpty().ifBlank {
                quoted.senderAvatar.trim()
            }.ifBlank {
                previousQuoted?.senderAvatar?.trim().orEmpty()
            }
            if (quotedSenderName == quoted.senderDisplayName && quotedSenderAvatar == quoted.senderAvatar) {
                quoted
            } else {
                quoted.copy(
                    senderDisplayName = quotedSenderName,
                    senderAvatar = quotedSenderAvatar
                )
            }
        }
        if (resolvedSenderName == message.senderDisplayName &&
            resolvedSenderAvatar == message.senderAvatar &&
            resolvedQuotedMessage == message.quotedMessage
        ) {
            return message
        }
        return message.copy(
            senderDisplayName = resolvedSenderName,
            senderAvatar = resolvedSenderAvatar,
            quotedMessage = resolvedQuotedMessage ?: message.quotedMessage
        )
    }

    /**
     * Null for a blank sender or no members; otherwise the first member with the same logical user
     * id.
     */
    private fun findGroupMemberSnapshot(
        members: List<GroupMember>,
        senderUserId: String
    ): GroupMember? {
        val normalizedSenderId = senderUserId.trim()
        if (normalizedSenderId.isBlank() || members.isEmpty()) {
            return null
        }
        return members.firstOrNull {
            DisplayNameResolver.sameLogicalUserId(it.userId, normalizedSenderId)
        }
    }

    /**
     * Deduplicates in two passes. First each settled server message looks for one local echo of
     * the same send; the echo is dropped, and the server copy takes the echo's time if the echo
     * was SENDING or FAILED, else the preferred of both is kept. Then messages are keyed by id and
     * duplicates resolved by choosePreferredDuplicateMessage, and the result is sorted.
     */
    private fun mergeByMessageIdentity(messages: List<Message>): List<Message> {
        if (messages.isEmpty()) {
            return emptyList()
        }
        val skipIndices = mutableSetOf<Int>()
        val reconciledMessages = ArrayList<Message>(messages.size)
        messages.forEachIndexed { index, current ->
            var resolved = current
            if (isRemotePreferredMessage(resolved)) {
                // An index already claimed as someone's echo is not matched again, so one local
                // message is absorbed by at most one server copy.
                val localEchoIndex = messages.indices.firstOrNull { candidateIndex ->
                    candidateIndex != index &&
                        candidateIndex !in skipIndices &&
                        isLikelyLocalEcho(resolved, messages[candidateIndex])
                }
                if (localEchoIndex != null) {
                    skipIndices += localEchoIndex
                    val localCandidate = messages[localEchoIndex]
                    resolved = if (
                        localCandidate.status == MessageStatus.SENDING ||
                        localCandidate.status == MessageStatus.FAILED
                    ) {
                        resolved.copy(timestamp = localCandidate.timestamp)
                    } else {
                        choosePreferredDuplicateMessage(localCandidate, resolved)
                    }
                }
            }
            reconciledMessages += resolved
        }
        return reconciledMessages.filterIndexed { index, _ -> index !in skipIndices }
            .fold(linkedMapOf<String, Message>()) { acc, message ->
                val key = message.id.ifBlank {
                    "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
                }
                acc[key] = acc[key]?.let { existing ->
                    choosePreferredDuplicateMessage(existing, message)
                } ?: message
                acc
            }
            .values
            .sortedWith(ChatViewModelMergeByMessageIdentityComparator())
    }

    /**
     * A server message: a real id, not local_ and not UUID shaped, and neither SENDING nor FAILED.
     */
    private fun isRemotePreferredMessage(message: Message): Boolean {
        return message.id.isNotBlank() &&
            !message.id.startsWith("local_", ignoreCase = true) &&
            !isSyntheticLocalMessageId(message.id) &&
            message.status != MessageStatus.SENDING &&
            message.status != MessageStatus.FAILED
    }

    /**
     * Decides whether two messages are the same send seen locally and from the server: exactly one
     * id is synthetic, both are the user's, with the same conversation, type, sender and content
     * key, within 2 minutes. A local copy still SENDING or FAILED further needs the server time no
     * more than 5 s before it.
     */
    private fun isLikelyLocalEcho(
        remote: Message,
        local: Message
    ): Boolean {
        if (remote.id == local.id) {
            return false
        }
        if (isSyntheticLocalMessageId(remote.id) == isSyntheticLocalMessageId(local.id)) {
            return false
        }
        if (remote.sender != MessageSenderType.USER || local.sender != MessageSenderType.USER) {
            return false
        }
        if (!isSameConversationForMessageIdentity(remote, local)) {
            return false
        }
        if (remote.type != local.type) {
            return false
        }
        if (!isSameSenderForMessageIdentity(remote, local)) {
            return false
        }
        val remoteSemanticKey = messageSemanticKey(remote)
        val localSemanticKey = messageSemanticKey(local)
        if (remoteSemanticKey.isBlank() || localSemanticKey.isBlank() || remoteSemanticKey != localSemanticKey) {
            return false
        }
        if (abs(remote.timestamp - local.timestamp) > 120_000L) {
            return false
        }
        val candidateLocal: Message = if (isSyntheticLocalMessageId(remote.id)) remote else local
        val candidateRemote: Message = if (isSyntheticLocalMessageId(remote.id)) local else remote
        // E.g. local SENDING at 10000: server at 6000 matches (11000 >= 10000), server at 4000
        // does not.
        return candidateLocal.status != MessageStatus.SENDING &&
            candidateLocal.status != MessageStatus.FAILED ||
            candidateRemote.timestamp + 5_000L >= candidateLocal.timestamp
    }

    // Ids prefixed with "local_" or shaped like a UUID count as synthetic.
    private fun isSyntheticLocalMessageId(messageId: String): Boolean {
        val normalized = messageId.trim()
        if (normalized.startsWith("local_", ignoreCase = true)) {
            return true
        }
        // UUID shape: 36 characters, dashes at 8, 13, 18 and 23, and otherwise only hex digits or
        // dashes in any case.
        if (normalized.length != 36) return false
        val uuidPattern = "0123456789abcdef-"
        if (normalized[8] != '-' || normalized[13] != '-' || normalized[18] != '-' || normalized[23] != '-') {
            return false
        }
        return normalized.all { it.lowercaseChar() in uuidPattern }
    }

    /**
     * Ids equal ignoring case, directly or after stripping group prefixes.
     */
    private fun isSameConversationForMessageIdentity(first: Message, second: Message): Boolean {
        val firstConversationId = first.conversationId.trim()
        val secondConversationId = second.conversationId.trim()
        if (firstConversationId.equals(secondConversationId, ignoreCase = true)) {
            return true
        }
        return normalizedGroupIdentifier(firstConversationId)
            .equals(normalizedGroupIdentifier(secondConversationId), ignoreCase = true)
    }

    private fun isSameSenderForMessageIdentity(first: Message, second: Message): Boolean {
        val firstSenderId = first.senderUserId.trim()
        val secondSenderId = second.senderUserId.trim()
        // A blank sender on either side is no evidence against a match.
        if (firstSenderId.isBlank() || secondSenderId.isBlank()) {
            return true
        }
        return DisplayNameResolver.sameLogicalUserId(firstSenderId, secondSenderId)
    }

    /**
     * Content used to recognise the same send: normalized text for text and system messages;
     * otherwise the first non-blank of URL, local URI or content for media, URL or name:size for
     * files, URL or duration for voice. E.g. a file without URL gives "report.pdf:2048".
     */
    private fun messageSemanticKey(message: Message): String {
        return when (message.type) {
            MessageType.TEXT,
            MessageType.SYSTEM -> message.content.replace("\r\n", "\n").replace('\r', '\n').trim()

            MessageType.IMAGE,
            MessageType.VIDEO -> firstNonBlankForMessageIdentity(
                message.media?.url.orEmpty(),
                message.media?.localUri.orEmpty(),
                message.content
            ).trim()

            MessageType.FILE -> firstNonBlankForMessageIdentity(
                message.fileMeta?.fileUrl.orEmpty(),
                "${message.fileMeta?.fileName.orEmpty()}:${message.fileMeta?.fileSize ?: 0L}",
                message.content
            ).trim()

            MessageType.VOICE -> firstNonBlankForMessageIdentity(
                message.voiceMeta?.url.orEmpty(),
                "${message.voiceMeta?.durationMs ?: 0L}",
                message.content
            ).trim()
        }
    }

    private fun firstNonBlankForMessageIdentity(vararg values: String): String {
        return values.firstOrNull { it.trim().isNotBlank() }.orEmpty()
    }

    /**
     * Prefers the SENT copy, then the server copy, then the later one, with ties going to
     * incoming. The winner then takes the earlier positive timestamp. E.g. existing SENDING at 100
     * and incoming SENT at 130 give incoming at time 100.
     */
    private fun choosePreferredDuplicateMessage(
        existing: Message,
        incoming: Message
    ): Message {
        var preferred = when {
            existing.status == MessageStatus.SENT && incoming.status != MessageStatus.SENT -> existing
            incoming.status == MessageStatus.SENT && existing.status != MessageStatus.SENT -> incoming
            isRemotePreferredMessage(incoming) && !isRemotePreferredMessage(existing) -> incoming
            isRemotePreferredMessage(existing) && !isRemotePreferredMessage(incoming) -> existing
            else -> if (incoming.timestamp < existing.timestamp) existing else incoming
        }

        // Keep the earlier of both timestamps when it is positive.
        val earliestTimestamp = minOf(existing.timestamp, incoming.timestamp)
        if (earliestTimestamp > 0L && preferred.timestamp != earliestTimestamp) {
            preferred = preferred.copy(timestamp = earliestTimestamp)
        }

        return preferred
    }

    /**
     * Ids the user hid locally in this chat; empty without session or id.
     */
    private fun hiddenMessageIdsForCurrentConversation(): Set<String> {
        if (!AuthState.hasSession()) {
            return emptySet()
        }
        val conversationId = state.conversationId.trim()
        if (conversationId.isBlank()) {
            return emptySet()
        }
        return PreferenceManager.getHiddenLocalMessageIds(
            AuthState.userId(),
            conversationId
        )
    }

    internal fun isMessageHiddenInCurrentConversation(messageId: String): Boolean {
        val normalizedMessageId = messageId.trim()
        if (normalizedMessageId.isBlank()) {
            return false
        }
        return normalizedMessageId in hiddenMessageIdsForCurrentConversation()
    }

    /**
     * Returns the list unchanged when nothing is hidden.
     */
    internal fun filterHiddenMessages(messages: List<Message>): List<Message> {
        if (messages.isEmpty()) {
            return emptyList()
        }
        val hiddenMessageIds = hiddenMessageIdsForCurrentConversation()
        return if (hiddenMessageIds.isEmpty()) {
            messages
        } else {
            messages.filterNot { it.id in hiddenMessageIds }
        }
    }

    /**
     * Reads the cached snapshot for this user and chat, returning empty when anything is missing
     * or unreadable. Messages are sorted, those at or before the clear cutoff, work markers and
     * locally hidden ones removed, and the newest 120 returned.
     */
    internal fun restoreHistoryCache(
        conversationId: String,
        conversationType: ConversationType
    ): List<Message> {
        if (!AuthState.hasSession()) return emptyList()
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return emptyList()
        val cacheKey = buildHistoryCacheKey(
            conversationId = conversationId,
            conversationType = conversationType
        )
        if (cacheKey.isBlank()) return emptyList()

        val raw = ApiCacheManager.getChatHistoryCache(userId, cacheKey)
        if (raw.isBlank()) return emptyList()
        val snapshot = runCatching {
            gson.fromJson(raw, ChatHistoryCacheSnapshot::class.java)
        }.getOrNull() ?: return emptyList()
        if (snapshot.messages.isEmpty()) return emptyList()
        val hiddenLocalMessageIds = PreferenceManager.getHiddenLocalMessageIds(
            userId,
            conversationId.trim()
        )
        val clearCutoff = resolvePersistedConversationClearCutoff(
            userId = userId,
            conversationId = conversationId,
            conversationType = conversationType
        )
        return snapshot.messages
            .sortedWith(restoreHistoryCacheComparator())
            .filterNot { cutoff -> clearCutoff > 0L && cutoff.timestamp <= clearCutoff }
            .filterNot { isLobsterWorkProgressMarkerMessage(it) }
            .filterNot { it.id in hiddenLocalMessageIds }
            .takeLast(CHAT_HISTORY_CACHE_LIMIT)
    }

    /**
     * The latest cutoff across all id variants wins; 0 when none is stored.
     */
    private fun resolvePersistedConversationClearCutoff(
        userId: String,
        conversationId: String,
        conversationType: ConversationType
    ): Long {
        val candidates = linkedSetOf<String>()
        addCutoffCandidate(candidates, conversationType, conversationId)
        return candidates.asSequence()
            .map { candidate -> PreferenceManager.getConversationClearCutoff(userId, candidate) }
            .maxOrNull()
            ?: 0L
    }

    // Collects the id variants under which a clear cutoff may have been stored.
    private fun addCutoffCandidate(
        candidates: LinkedHashSet<String>,
        conversationType: ConversationType,
        rawConversationId: String
    ) {
        val trimmed = rawConversationId.trim()
        if (trimmed.isBlank()) return
        candidates += trimmed
        candidates += trimmed.lowercase(Locale.ROOT)
        when (conversationType) {
            // E.g. "GROUP_ab" adds ab, group_ab, GROUPab and GROUP_ab besides its raw and
            // lower-case forms.
            ConversationType.GROUP -> {
                val groupId = trimmed
                    .removePrefix("GROUP_")
                    .removePrefix("GROUP")
                    .removePrefix("group_")
                    .trimStart('_')
                    .trim()
                if (groupId.isBlank()) return
                candidates += groupId
                candidates += groupId.lowercase(Locale.ROOT)
                candidates += "group_$groupId"
                candidates += "group_${groupId.lowercase(Locale.ROOT)}"
                candidates += "GROUP$groupId"
                candidates += "GROUP_$groupId"
            }

            // E.g. "C2Cuser_5" strips to 5 and adds 5, user_5, lobster_5, C2C5 and C2C_5 besides
            // the raw forms.
            ConversationType.LOBSTER -> {
                val withoutC2c = if (trimmed.startsWith("C2C", ignoreCase = true)) {
                    trimmed.substring(3)
                } else {
                    trimmed
                }
                val normalizedId = withoutC2c
                    .removePrefix("c2c_")
                    .removePrefix("C2C_")
                    .removePrefix("user_")
                    .removePrefix("lobster_")
                    .removePrefix("bot_")
                    .removePrefix("claw_")
                    .trim()
                if (normalizedId.isBlank()) return
                candidates += normalizedId
                candidates += normalizedId.lowercase(Locale.ROOT)
                candidates += "user_$normalizedId"
                candidates += "lobster_$normalizedId"
                candidates += "C2C$normalizedId"
                candidates += "C2C_$normalizedId"
            }

            else -> Unit
        }
    }

    /**
     * 0 without a session or user id.
     */
    private fun resolveConversationClearCutoff(
        conversationId: String,
        conversationType: ConversationType
    ): Long {
        if (!AuthState.hasSession()) return 0L
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return 0L
        return resolvePersistedConversationClearCutoff(
            userId = userId,
            conversationId = conversationId,
            conversationType = conversationType
        )
    }

    /**
     * Saves the newest 120 messages by time under the user and chat key on the IO dispatcher.
     * Hidden messages are removed there; if none remain the entry is written blank. The list is
     * taken at call time, and errors are swallowed.
     */
    internal fun persistHistoryCache(
        messages: List<Message> = state.messages
    ) {
        if (!AuthState.hasSession()) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        val conversationId = state.conversationId.trim()
        if (conversationId.isBlank()) return
        val cacheKey = buildHistoryCacheKey(
            conversationId = conversationId,
            conversationType = state.conversationType
        )
        if (cacheKey.isBlank()) return

        val snapshot = messages
            .sortedWith(MessageTimestampComparator())
            .takeLast(CHAT_HISTORY_CACHE_LIMIT)
        val conversationType = state.conversationType.value
        val savedAt = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val hiddenMessageIds = PreferenceManager.getHiddenLocalMessageIds(
                    userId,
                    conversationId
                )
                val visibleSnapshot = snapshot.filterNot { it.id in hiddenMessageIds }
                if (visibleSnapshot.isEmpty()) {
                    // A blank payload deletes the cache entry.
                    ApiCacheManager.saveChatHistoryCache(userId, cacheKey, "")
                    return@runCatching
                }
                persistHistoryCache(userId, cacheKey, conversationId, conversationType, visibleSnapshot, savedAt)
            }
        }
    }

    /**
     * A file message with a positive size or no id needs nothing; otherwise a lookup target is
     * built, the name falling back to the content.
     */
    private fun pendingFileSizeHydrationTarget(message: Message): PendingFileSizeHydration? {
        val fileMeta = message.fileMeta ?: return null
        if (message.type != MessageType.FILE || fileMeta.fileSize > 0L) return null
        val messageId = message.id.trim()
        if (messageId.isBlank()) return null
        val fileUrl = fileMeta.fileUrl.trim()
        val fileName = fileMeta.fileName.trim().ifBlank { message.content.trim() }
        val mimeType = fileMeta.mimeType.trim()
        return PendingFileSizeHydration(
            messageId = messageId,
            fileUrl = fileUrl,
            fileName = fileName,
            mimeType = mimeType
        )
    }

    /**
     * Snapshot of the bound conversation's identity, used as the key for artifact lookups.
     */
    private fun currentFileSizeHydrationContext(): FileSizeHydrationConversation {
        return FileSizeHydrationConversation(
            conversationId = state.conversationId.trim(),
            conversationType = state.conversationType,
            rawConversationId = rawConversationId.trim(),
            conversationTitle = state.title.trim()
        )
    }

    /**
     * Writes found sizes and URLs into matching file messages by message id, keeping any size or
     * URL already present; returns the list and whether any message changed.
     */
    internal fun applyResolvedFileSizeMetas(
        messages: List<Message>,
        resolvedSizes: List<Pair<PendingFileSizeHydration, FileMeta>>
    ): Pair<List<Message>, Boolean> {
        if (resolvedSizes.isEmpty()) return messages to false
        var changed = false
        val sizeMap = resolvedSizes.associate { (target, fileMeta) -> target.key to fileMeta }
        val nextMessages = messages.map { message ->
            val fileMeta = message.fileMeta
            if (message.type != MessageType.FILE || fileMeta == null) {
                return@map message
            }
            val target = pendingFileSizeHydrationTarget(message) ?: return@map message
            val resolved = sizeMap[target.key] ?: return@map message
            val nextSize = fileMeta.fileSize.takeIf { it > 0L } ?: resolved.fileSize
            val nextUrl = fileMeta.fileUrl.trim().ifBlank { resolved.fileUrl.trim() }
            if (nextSize <= 0L && nextUrl == fileMeta.fileUrl) {
                return@map message
            }
            changed = true
            message.copy(
                fileMeta = fileMeta.copy(
                    fileSize = nextSize.coerceAtLeast(0L),
                    fileUrl = nextUrl
                )
            )
        }
        return nextMessages to changed
    }

    /**
     * Resolves each distinct pending file once, one after another, then applies the sizes; used
     * before history is shown.
     */
    internal suspend fun hydrateMissingFileSizesBeforeDisplay(
        messages: List<Message>,
        conversationContext: FileSizeHydrationConversation
    ): List<Message> {
        val pendingTargets = messages
            .mapNotNull { pendingFileSizeHydrationTarget(it) }
            .distinctBy { it.key }
        if (pendingTargets.isEmpty()) return messages

        val artifactResolver = MissingFileArtifactResolver(conversationContext)
        val resolvedSizes = pendingTargets.mapNotNull { target ->
            val fileMeta = resolveMissingFileMeta(
                target = target,
                artifactResolver = artifactResolver
            )
            if (fileMeta.fileSize <= 0L && fileMeta.fileUrl.isBlank()) {
                null
            } else {
                target to fileMeta
            }
        }
        return applyResolvedFileSizeMetas(messages, resolvedSizes).first
    }

    /**
     * Background variant for messages already shown; a key enters resolvingFileSizeKeys on first
     * sight, so later calls skip it.
     */
    internal fun hydrateMissingFileSizes(messages: List<Message>) {
        val pendingTargets = messages
            .mapNotNull { pendingFileSizeHydrationTarget(it) }
            .distinctBy { it.key }
            .filter { resolvingFileSizeKeys.add(it.key) }
        if (pendingTargets.isEmpty()) return

        val conversationContext = currentFileSizeHydrationContext()
        val artifactResolver = MissingFileArtifactResolver(conversationContext)

        viewModelScope.launch(Dispatchers.IO) {
            hydrateMissingFileSizesInto(pendingTargets, artifactResolver)
        }
    }

    // Tries artifact metadata (for preview URLs), then the remote size, then the IM message,
    // and finally the artifact resolver again before giving up with an empty size.
    internal suspend fun resolveMissingFileMeta(
        target: PendingFileSizeHydration,
        artifactResolver: MissingFileArtifactResolver,
    ): FileMeta {
        var artifactMeta: FileMeta? = null
        // Document preview URLs try artifacts first; a matched artifact without size is kept for
        // the last step, which reuses it instead of fetching again.
        if (shouldPreferArtifactMetadata(target.fileUrl)) {
            artifactMeta = artifactResolver.resolve(target)
            if (artifactMeta != null && artifactMeta.fileSize > 0L) {
                return artifactMeta
            }
        }

        // Only http and https URLs are probed over the network.
        val remoteSize = if (isRemoteHttpUrl(target.fileUrl)) {
            resolveRemoteFileSize(target.fileUrl)
        } else {
            0L
        }
        if (remoteSize > 0L) {
            return FileMeta(fileSize = remoteSize, fileUrl = target.fileUrl)
        }

        val messageMeta = runCatching {
            IMClient.resolveFileMessageMeta(target.messageId)
        }.getOrNull()
        if (messageMeta != null && messageMeta.fileSize > 0L) {
            return messageMeta
        }

        val fallbackArtifactMeta = artifactMeta ?: artifactResolver.resolve(target)
        if (fallbackArtifactMeta != null && fallbackArtifactMeta.fileSize > 0L) {
            return fallbackArtifactMeta
        }

        // Nothing with a size: the IM metadata if any, else the URL alone with size 0.
        return messageMeta ?: FileMeta(fileUrl = target.fileUrl)
    }

    /**
     * True for document preview URLs, whose metadata is looked up in artifacts first.
     */
    private fun shouldPreferArtifactMetadata(url: String): Boolean =
        url.trim().lowercase().contains("/api/v1/documents/preview/")

    /**
     * Only artifacts with a size qualify. Match order: same URL ignoring a trailing slash, then a
     * shared id token, then a name that exactly one artifact has, ignoring case; null otherwise.
     */
    private fun List<TeamArtifact>.findMatchingArtifact(
        target: PendingFileSizeHydration,
    ): TeamArtifact? {
        val sizedArtifacts = filter { it.fileSizeBytes > 0L }
        if (sizedArtifacts.isEmpty()) return null

        val targetUrl = normalizeFileLookupUrl(target.fileUrl)
        if (targetUrl.isNotBlank()) {
            sizedArtifacts.firstOrNull { artifact ->
                artifact.lookupUrls().any { candidate ->
                    normalizeFileLookupUrl(candidate) == targetUrl
                }
            }?.let { return it }
        }

        val targetToken = extractFileLookupToken(target.fileUrl)
        if (targetToken.isNotBlank()) {
            sizedArtifacts.firstOrNull { artifact ->
                artifact.lookupTokens().any { candidate ->
                    candidate.equals(targetToken, ignoreCase = true)
                }
            }?.let { return it }
        }

        val targetName = target.fileName.trim()
        if (targetName.isBlank()) return null
        return sizedArtifacts
            .filter { it.name.trim().equals(targetName, ignoreCase = true) }
            .singleOrNull()
    }

    /**
     * Same matching for unified artifact files, with their file URL as the only URL.
     */
    private fun List<UnifiedArtifactFile>.findMatchingUnifiedArtifactFile(
        target: PendingFileSizeHydration,
    ): UnifiedArtifactFile? {
        val sizedFiles = filter { it.fileSizeBytes > 0L }
        if (sizedFiles.isEmpty()) return null

        val targetUrl = normalizeFileLookupUrl(target.fileUrl)
        if (targetUrl.isNotBlank()) {
            sizedFiles.firstOrNull { file ->
                normalizeFileLookupUrl(file.fileUrl) == targetUrl
            }?.let { return it }
        }

        val targetToken = extractFileLookupToken(target.fileUrl)
        if (targetToken.isNotBlank()) {
            sizedFiles.firstOrNull { file ->
                file.lookupTokens().any { candidate -> candidate.equals(targetToken, ignoreCase = true) }
            }?.let { return it }
        }

        val targetName = target.fileName.trim()
        if (targetName.isBlank()) return null
        return sizedFiles
            .filter { it.name.trim().equals(targetName, ignoreCase = true) }
            .singleOrNull()
    }

    private fun TeamArtifact.lookupUrls(): List<String> =
        listOf(fileUrl, linkUrl)
            .map { it.trim() }
            .filter { it.isNotBlank() }

    /**
     * Tokens are the artifact id plus the id taken from each of its URLs.
     */
    private fun TeamArtifact.lookupTokens(): List<String> =
        listOf(id)
            .plus(lookupUrls().map { extractFileLookupToken(it) })
            .map { it.trim() }
            .filter { it.isNotBlank() }

    /**
     * A knowledge id counts only when positive.
     */
    private fun UnifiedArtifactFile.lookupTokens(): List<String> =
        listOf(id, knowledgeId.takeIf { it > 0L }?.toString().orEmpty(), extractFileLookupToken(fileUrl))
            .map { it.trim() }
            .filter { it.isNotBlank() }

    /**
     * E.g. "a/b/" and "a/b" compare equal.
     */
    private fun normalizeFileLookupUrl(url: String): String =
        url.trim().trimEnd('/')

    /**
     * Finds an id in a URL: the first non-blank value of a document id style query key, else the
     * path segment after the last preview, else the last segment. E.g.
     * ".../documents/preview/42?x=1" gives 42 and "...?docId=7" gives 7; an unparseable URL gives
     * blank.
     */
    private fun extractFileLookupToken(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return ""
        val parsed = runCatching { java.net.URL(trimmed) }.getOrNull()
        val queryToken = parsed?.query
            ?.split('&')
            ?.firstNotNullOfOrNull { part ->
                val key = part.substringBefore('=').trim()
                val value = part.substringAfter('=', "").trim()
                value.takeIf {
                    it.isNotBlank() &&
                        key in setOf("", "document_id", "documentId", "doc_id", "docId", "uuid")
                }
            }
        if (!queryToken.isNullOrBlank()) return queryToken

        val segments = parsed?.path
            ?.split('/')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()
        if (segments.isEmpty()) return ""
        val previewIndex = segments.indexOfLast { it.equals("preview", ignoreCase = true) }
        if (previewIndex in 0 until segments.lastIndex) {
            return segments[previewIndex + 1]
        }
        return segments.last()
    }

    /**
     * Asks for the size with HEAD, then with a one-byte ranged GET; 0 when neither reports one.
     * Each request may spend 1.2 s connecting and 1.2 s reading.
     */
    private fun resolveRemoteFileSize(
        url: String,
        timeoutMs: Int = 1_200,
    ): Long {
        val cleanUrl = url.trim()
        if (!isRemoteHttpUrl(cleanUrl)) return 0L

        val headSize = resolveRemoteFileSizeByRequest(
            url = cleanUrl,
            method = "HEAD",
            timeoutMs = timeoutMs,
            rangeRequest = false,
        )
        if (headSize > 0L) return headSize

        return resolveRemoteFileSizeByRequest(
            url = cleanUrl,
            method = "GET",
            timeoutMs = timeoutMs,
            rangeRequest = true,
        )
    }

    /**
     * Any error, a code outside 200..399 or no length header gives 0; the connection is closed in
     * every case once opened.
     */
    private fun resolveRemoteFileSizeByRequest(
        url: String,
        method: String,
        timeoutMs: Int,
        rangeRequest: Boolean,
    ): Long = runCatching {
        val connection = URL(url).openConnection() as? HttpURLConnection ?: return 0L
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = method
            if (rangeRequest) {
                connection.setRequestProperty("Range", "bytes=0-0")
            }
            connection.connect()
            if (connection.responseCode !in 200..399) {
                return 0L
            }
            connection.resolveContentLength()
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(0L).coerceAtLeast(0L)

    /**
     * A ranged reply carries the full size after the slash, e.g. "bytes 0-0/5000" gives 5000;
     * Content-Length is the fallback, since for a ranged reply it would be 1.
     */
    private fun HttpURLConnection.resolveContentLength(): Long {
        val contentRange = getHeaderField("Content-Range").orEmpty()
        val rangeTotal = contentRange.substringAfterLast('/', "").trim().toLongOrNull() ?: 0L
        if (rangeTotal > 0L) {
            return rangeTotal
        }
        val contentLength = getHeaderField("Content-Length").orEmpty().trim().toLongOrNull() ?: 0L
        return if (contentLength > 0L) contentLength else 0L
    }

    /**
     * Key is the type value, an underscore and the normalized id; blank when the id normalizes to
     * blank.
     */
    private fun buildHistoryCacheKey(
        conversationId: String,
        conversationType: ConversationType,
    ): String {
        val normalizedTarget = normalizeForwardTargetIdentity(conversationId, conversationType)
        if (normalizedTarget.isBlank()) {
            return ""
        }
        return "${conversationType.value}_$normalizedTarget"
    }

    /**
     * Reads the cached forward targets once per binding off the main thread and applies them only
     * if the same chat is still bound. Targets count as loaded only when a candidate list is
     * non-empty.
     */
    private fun restoreForwardTargetsCache() {
        if (forwardTargetsCacheRestored) {
            return
        }
        // Set before the session check, so the cache is tried at most once per binding.
        forwardTargetsCacheRestored = true
        if (!AuthState.hasSession()) {
            return
        }
        val ownerAgentIdHex = AuthState.userId().trim()
        if (ownerAgentIdHex.isBlank()) {
            return
        }
        val boundConversationId = state.conversationId
        val boundConversationType = state.conversationType
        viewModelScope.launch {
            val cached =
                withContext(Dispatchers.IO) {
                    restoreForwardTargetsSnapshot(ownerAgentIdHex)
                }
                    ?: return@launch
            if (state.conversationId != boundConversationId || state.conversationType != boundConversationType) {
                return@launch
            }
            forwardConversations =
                mergeForwardTargetConversations(
                    recentConversations = cached.recentConversations,
                    createChatCandidates = cached.createChatCandidates,
                    createGroupCandidates = cached.createGroupCandidates,
                )
            forwardCreateChatCandidates = cached.createChatCandidates
            forwardCreateGroupCandidates = cached.createGroupCandidates
            forwardTargetsLoaded = cached.createChatCandidates.isNotEmpty() || cached.createGroupCandidates.isNotEmpty()
        }
    }

    /**
     * Captures the lists now and writes them on the IO dispatcher.
     */
    internal fun persistForwardTargetsCache() {
        if (!AuthState.hasSession()) {
            return
        }
        val ownerAgentIdHex = AuthState.userId().trim()
        if (ownerAgentIdHex.isBlank()) {
            return
        }
        val recentConversations = forwardConversations
        val createChatCandidates = forwardCreateChatCandidates
        val createGroupCandidates = forwardCreateGroupCandidates
        val syncedAtMs = System.currentTimeMillis()
        viewModelScope.launch(Dispatchers.IO) {
            persistForwardTargetsCache(
                accountId = ownerAgentIdHex,
                recentConversations = recentConversations,
                createChatCandidates = createChatCandidates,
                createGroupCandidates = createGroupCandidates,
                cachedAt = syncedAtMs,
            )
        }
    }

    /**
     * Builds the merged forward record: the title from the chat name, items in time order with
     * sender name, content, URL, file data and type-specific media meta. A message that itself
     * holds a forward record becomes a custom item carrying the nested bundle.
     */
    internal fun buildMergedForwardBundle(sourceMessages: List<Message>): MergeForwardBundle {
        val sourceConversationName = state.title?.ifBlank { state.conversationId } ?: state.conversationId
        val bundleTitle =
            L10n.text(R.string.pages_chat_forward_record_title_format, sourceConversationName)
        // sortedWith is stable, so messages with equal timestamps keep their input order.
        val sortedSourceMessages = sourceMessages.sortedWith(MergedForwardBundleComparator())
        val items =
            sortedSourceMessages.map { message ->
                val senderName = buildForwardSenderName(message, sourceConversationName)
                val summary = buildForwardSummary(message)
                val imagePreviewUrl = resolveForwardImagePreviewUrl(message)
                val nestedBundle = resolveNestedMergeForwardBundle(message)
                MergeForwardItem(
                    id = message.id,
                    sender = message.senderUserId.ifBlank { if (message.sender == MessageSenderType.USER) AuthState.userId() else "" },
                    senderName = senderName,
                    senderAvatar = message.senderAvatar,
                    isSent = message.sender == MessageSenderType.USER,
                    type =
                        if (nestedBundle != null) {
                            "custom"
                        } else {
                            androidMessageTypeToMergeForwardType(message.type)
                        },
                    content = nestedBundle?.let { L10n.text(R.string.pages_chat_forward_record_footer) } ?: buildMergeForwardItemContent(message, summary),
                    url = resolveMergeForwardItemUrl(message, imagePreviewUrl),
                    fileName = resolveMergeForwardFileName(message),
                    fileSize = resolveMergeForwardFileSize(message),
                    imageMeta =
                        if (message.type == MessageType.IMAGE && !imagePreviewUrl.isNullOrBlank()) {
                            MergeForwardImageMeta(
                                uuid = message.media?.resourceId.orEmpty(),
                                size = message.media?.sizeBytes?.coerceAtLeast(0L) ?: 0L,
                                width = message.media?.width?.coerceAtLeast(0) ?: 0,
                                height = message.media?.height?.coerceAtLeast(0) ?: 0,
                            )
                        } else {
                            null
                        },
                    videoMeta =
                        if (message.type == MessageType.VIDEO) {
                            // Video format is the MIME subtype, e.g. video/webm gives webm; mp4
                            // when unknown.
                            MergeForwardVideoMeta(
                                size = message.media?.sizeBytes?.coerceAtLeast(0L) ?: 0L,
                                second = message.media?.durationSec?.coerceAtLeast(0L) ?: 0L,
                                format =
                                    message.media
                                        ?.mimeType
                                        ?.substringAfterLast('/', "")
                                        ?.ifBlank { "mp4" }
                                    ?: "mp4",
                                thumbUrl = message.media?.thumbnailUrl.orEmpty(),
                                thumbWidth = message.media?.width?.coerceAtLeast(0) ?: 0,
                                thumbHeight = message.media?.height?.coerceAtLeast(0) ?: 0,
                                thumbFormat = "jpg",
                            )
                        } else {
                            null
                        },
                    voiceMeta =
                        if (message.type == MessageType.VOICE) {
                            MergeForwardVoiceMeta(
                                second = (message.voiceMeta?.durationMs ?: 0L).coerceAtLeast(0L) / 1000L,
                            )
                        } else {
                            null
                        },
                    timestamp = toMergeForwardTimestamp(message.timestamp),
                    mergeForward = nestedBundle,
                )
            }
        return MergeForwardBundle(
            title = bundleTitle,
            count = items.size,
            items = items,
        )
    }

    /**
     * Text form of a merged forward: a localized header with one line per message, then the
     * encoded record payload on its own line.
     */
    private fun buildMergedForwardCardContent(sourceMessages: List<Message>): String {
        val sourceConversationName = state.title?.ifBlank { state.conversationId } ?: state.conversationId
        val cardTitle =
            L10n.text(R.string.pages_chat_forward_record_title_format, sourceConversationName)
        val sortedSourceMessages = sourceMessages.sortedWith(MergedForwardCardContentComparator())
        val cardItems =
            sortedSourceMessages.map { message ->
                val senderName = buildForwardSenderName(message, sourceConversationName)
                val summary = buildForwardSummary(message)
                val imagePreviewUrl = resolveForwardImagePreviewUrl(message)
                ForwardRecordPayloadItem(
                    senderName = senderName,
                    summary = summary,
                    messageType = message.type.name,
                    timestamp = message.timestamp,
                    voiceUrl = message.voiceMeta?.url.orEmpty(),
                    voiceDurationMs = message.voiceMeta?.durationMs ?: 0L,
                    imagePreviewUrl = imagePreviewUrl,
                    imageWidth =
                        if (imagePreviewUrl.isNullOrBlank()) {
                            0
                        } else {
                            message.media?.width?.coerceAtLeast(0) ?: 0
                        },
                    imageHeight =
                        if (imagePreviewUrl.isNullOrBlank()) {
                            0
                        } else {
                            message.media?.height?.coerceAtLeast(0) ?: 0
                        },
                    fileName = message.fileMeta?.fileName.orEmpty(),
                    fileSize = message.fileMeta?.fileSize?.coerceAtLeast(0L) ?: 0L,
                    fileUrl = message.fileMeta?.fileUrl.orEmpty(),
                    fileMimeType = message.fileMeta?.mimeType.orEmpty(),
                )
            }
        val mergedLines = cardItems.joinToString("\n", transform = MergedLinesTransform)
        return L10n.text(
            R.string.pages_chat_forward_card_template,
            sourceConversationName,
            mergedLines,
        ) +
            "\n" + encodeForwardRecordPayload(ForwardRecordPayload(title = cardTitle, items = cardItems))
    }

    /**
     * Reads a bundle from message content in either format. In the forward record payload, items
     * with a blank summary are dropped and unknown types become TEXT; null when no item remains.
     */
    private fun resolveNestedMergeForwardBundle(message: Message): MergeForwardBundle? {
        parseMergeForwardBundle(message.content)?.let { return it }

        val payload = parseForwardRecordPayload(message.content) ?: return null
        val nestedItems = payload.items.mapIndexedNotNull { index, item ->
            val senderName = item.senderName.trim().ifBlank {
                L10n.text(R.string.pages_chat_sender_other)
            }
            val summary = item.summary.trim()
            if (summary.isBlank()) return@mapIndexedNotNull null
            val nestedType = MessageType.entries.firstOrNull { type ->
                type.name.equals(item.messageType.trim(), ignoreCase = true)
            } ?: MessageType.TEXT
            MergeForwardItem(
                id = "nested_${message.id}_$index",
                senderName = senderName,
                type = androidMessageTypeToMergeForwardType(nestedType),
                content = summary,
                url = when (nestedType) {
                    MessageType.IMAGE -> item.imagePreviewUrl.trim()
                    MessageType.FILE -> item.fileUrl.trim()
                    MessageType.VOICE -> item.voiceUrl.trim()
                    else -> ""
                },
                fileName = item.fileName.trim(),
                fileSize = item.fileSize.coerceAtLeast(0L),
                imageMeta = if (nestedType == MessageType.IMAGE) {
                    MergeForwardImageMeta(
                        width = item.imageWidth.coerceAtLeast(0),
                        height = item.imageHeight.coerceAtLeast(0),
                    )
                } else {
                    null
                },
                voiceMeta = if (nestedType == MessageType.VOICE) {
                    MergeForwardVoiceMeta(second = item.voiceDurationMs.div(1_000L).coerceAtLeast(0L))
                } else {
                    null
                },
                timestamp = toMergeForwardTimestamp(item.timestamp),
            )
        }
        if (nestedItems.isEmpty()) return null
        return MergeForwardBundle(
            title = payload.title.trim(),
            count = nestedItems.size,
            items = nestedItems,
        )
    }

    /**
     * 把本地消息内容转为合并转发 item 的 content。
     */
    private fun buildMergeForwardItemContent(message: Message, summary: String): String {
        // Files use their name, system messages the summary, everything else its trimmed content
        // or the summary.
        return when (message.type) {
            MessageType.TEXT -> message.content.trim().ifBlank { summary }
            MessageType.SYSTEM -> summary
            MessageType.FILE -> resolveMergeForwardFileName(message).ifBlank { summary }
            else -> message.content.trim().ifBlank { summary }
        }
    }

    /**
     * 为合并转发 item 解析媒体/文件地址。
     */
    private fun resolveMergeForwardItemUrl(message: Message, imagePreviewUrl: String): String {
        // Voice falls back to the local URI; types without media give blank.
        return when (message.type) {
            MessageType.IMAGE -> imagePreviewUrl
            MessageType.VIDEO -> message.playableUri.orEmpty()
            MessageType.FILE -> message.fileMeta?.fileUrl.orEmpty()
            MessageType.VOICE -> message.voiceMeta?.url.orEmpty().ifBlank { message.voiceMeta?.localUri.orEmpty() }
            else -> ""
        }
    }

    /**
     * 从不同类型消息中解析文件名（仅文件消息需要）。
     */
    private fun resolveMergeForwardFileName(message: Message): String {
        if (message.type != MessageType.FILE) return ""
        return message.fileMeta?.fileName?.trim().orEmpty().ifBlank { message.content.trim() }
    }

    /**
     * 统一提取归档 item 的文件大小（图片/视频/文件）。
     */
    private fun resolveMergeForwardFileSize(message: Message): Long {
        return if (message.type == MessageType.FILE) {
            (message.fileMeta?.fileSize ?: 0L).coerceAtLeast(0L)
        } else {
            (message.media?.sizeBytes ?: 0L).coerceAtLeast(0L)
        }
    }

    /**
     * 将毫秒时间戳转成 ISO-8601 字符串；非正数时取当前时间，转换失败时返回毫秒数字串。
     */
    private fun toMergeForwardTimestamp(timestamp: Long): String {
        // E.g. 0 gives the current time; 1000 gives 1970-01-01T00:00:01Z.
        val millis = if (timestamp > 0) timestamp else System.currentTimeMillis()
        return runCatching {
            Instant.ofEpochMilli(millis).toString()
        }.getOrElse { millis.toString() }
    }

    /**
     * 逐条转发的“单条消息回发”：
     * - 可解析出文件信息的 FILE 消息按文件消息发送；
     * - 其余消息按文本内容转发。
     */
    internal suspend fun forwardSequentialMessage(
        message: Message,
        targetConversation: Conversation,
        userId: String,
    ) {
        // Files with a URL go as real file messages; everything else as text.
        resolveSequentialForwardFileMeta(message)?.let { fileMeta ->
            api.sendFileMessage(
                conversationId = targetConversation.id,
                userId = userId,
                fileMeta = fileMeta,
                conversationType = targetConversation.conversationType,
            )
            return
        }
        val content = buildSequentialForwardContent(message)
        api.forwardMessage(
            conversationId = targetConversation.id,
            userId = userId,
            content = content,
            conversationType = targetConversation.conversationType,
        )
    }

    /**
     * 将文件消息转成文件发送所需的 FileMeta；非文件、已撤回或无文件地址时返回 null。
     */
    private fun resolveSequentialForwardFileMeta(message: Message): FileMeta? {
        if (message.type != MessageType.FILE || message.isRetracted) return null
        val meta = message.fileMeta ?: return null
        val fileUrl = meta.fileUrl.trim()
        if (fileUrl.isBlank()) return null
        val fileName = meta.fileName.trim().ifBlank {
            cleanForwardFileName(message.content)
        }.ifBlank {
            // Last fallbacks: the name from the URL path, e.g. ".../a/report.pdf?t=1" gives
            // report.pdf, then the localized file label.
            fileUrl.substringBefore('?').substringAfterLast('/').trim()
        }.ifBlank {
            L10n.text(R.string.pages_chat_summary_file)
        }
        return meta.copy(
            fileName = fileName,
            fileSize = meta.fileSize.coerceAtLeast(0L),
            fileUrl = fileUrl,
        )
    }

    /**
     * 去掉文件名前误拼的“文件”前缀及其后的冒号。
     */
    private fun cleanForwardFileName(raw: String): String {
        // E.g. with the file label L, "L: x.pdf" gives x.pdf; both ASCII and full-width colons are
        // removed.
        val prefix = L10n.text(R.string.pages_chat_summary_file).trim()
        return raw.trim().removePrefix(prefix).trimStart(':', '：').trim()
    }

    /**
     * 逐条转发内容规则：
     * - TEXT 且未撤回：保留原文（为空时用摘要）
     * - 其它情况：转发摘要
     */
    private fun buildSequentialForwardContent(message: Message): String {
        // Retracted or non-text messages are forwarded as their summary only.
        if (message.type != MessageType.TEXT || message.isRetracted) {
            return buildForwardSummary(message)
        }
        return message.content.trim().ifBlank { buildForwardSummary(message) }
    }

    /**
     * 解析转发时的发送者名字：本人用当前展示名，有 senderUserId 时按通讯录解析，否则用 fallback。
     */
    private fun buildForwardSenderName(message: Message, fallback: String): String {
        // The user's own messages use the current user's name; others are looked up by sender id.
        return when {
            message.sender == MessageSenderType.USER -> resolveCurrentUserForwardDisplayName()
            message.senderUserId.isNotBlank() -> resolveForwardSenderDisplayName(message.senderUserId)
            else -> fallback
        }
    }

    /**
     * 当前用户的展示名：依次取 currentUserDisplayName、clawName、userId，都为空时用默认文案。
     */
    private fun resolveCurrentUserForwardDisplayName(): String {
        // Order: loaded display name, claw name, user id, then the default label.
        return currentUserDisplayName.ifBlank {
            AuthState.clawName().trim().ifBlank {
                AuthState.userId().trim().ifBlank { L10n.text(R.string.pages_chat_sender_user) }
            }
        }
    }

    /**
     * 按 userId 依次查群成员、好友通讯录（优先好友备注）；都查不到时按 userId 解析展示名。
     */
    private fun resolveForwardSenderDisplayName(userId: String): String {
        // Compared by normalized user id ignoring case; group members are checked before friends.
        val normalizedTarget = DisplayNameResolver.normalizeUserId(userId)
        if (normalizedTarget.isBlank()) return userId
        groupMembers
            .firstOrNull { DisplayNameResolver.normalizeUserId(it.userId).equals(normalizedTarget, ignoreCase = true) }
            ?.let { member ->
                return DisplayNameResolver.resolveDisplayName(member.nickname, member.userCode, member.userId)
            }
        friendDirectory.firstOrNull {
            DisplayNameResolver.normalizeUserId(it.userId).equals(normalizedTarget, ignoreCase = true)
        }?.let { friend ->
            val remark = friend.remark.trim()
            return if (remark.isBlank()) {
                DisplayNameResolver.resolveDisplayName(friend.nickname, friend.userCode, friend.userId)
            } else {
                remark
            }
        }
        return DisplayNameResolver.resolveDisplayName("", "", userId)
    }

    /**
     * 刷新当前登录用户的好友通讯录，并据此刷新当前会话的好友验证状态。
     * - 仅在有登录态时执行。
     */
    private fun refreshFriendDirectory() {
        // Updates friendDirectory and recomputes verification for the bound chat.
        if (!AuthState.hasSession()) return
        launch(
            false,
            block = {
                api.getFriends(userId = AuthState.userId())
            },
            onSuccess = { friends ->
                friendDirectory = friends
                refreshFriendVerificationState(state.conversationId, friends)
            },
        )
    }

    /**
     * 向会话对端（排除本人账号）发送好友验证请求。
     */
    fun sendFriendVerificationRequest() {
        // Skips when not needed or a request is in flight; peer ids exclude the user's own.
        if (!AuthState.hasSession() || !requiresFriendVerification || sendingFriendVerification) return
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        val peerIds = resolveFriendVerificationPeerIds()
            .filter { it.isNotBlank() && !isSamePeerAccount(userId, it) }
        if (peerIds.isEmpty()) return
        sendingFriendVerification = true
        launch(
            false,
            block = { sendFriendVerificationRequest(peerIds, userId) },
            onSuccess = {
                sendingFriendVerification = false
                friendVerificationSent = true
                // 通过提示通道展示发送成功
                emitError(L10n.text(R.string.pages_chat_friend_verify_sent))
            },
            onError = {
                sendingFriendVerification = false
            },
        )
    }

    /**
     * Candidate ids for the peer: the raw id without C2C prefix and the conversation id, their
     * prefix-stripped forms and, for personal peers, each stripped form with user_ added. E.g. raw
     * "C2C_user_8" gives user_8 and 8.
     */
    private fun resolveFriendVerificationPeerIds(): List<String> {
        val trimmedRaw = rawConversationId.trim()
        // Strip the C2C conversation prefix to get the peer account id.
        val normalizedRawFromPrefix = when {
            trimmedRaw.startsWith("C2C_", ignoreCase = true) -> trimmedRaw.substring(4).trim()
            trimmedRaw.startsWith("C2C", ignoreCase = true) -> trimmedRaw.substring(3).trimStart('_').trim()
            else -> trimmedRaw
        }
        val candidates = listOf(
            normalizedRawFromPrefix,
            state.conversationId.trim(),
        ).filter { it.isNotBlank() }
        if (candidates.isEmpty()) return emptyList()
        val normalizedCandidates = candidates
            .map(::normalizePeerAccountId)
            .filter { it.isNotBlank() }
        return buildSet {
            addAll(candidates)
            addAll(normalizedCandidates)
            if (state.peerIsPersonalUser) {
                normalizedCandidates.forEach { normalized -> add("user_$normalized") }
            }
        }.toList()
    }

    /**
     * Verification is needed only in a lobster chat with a personal, non-agent peer whose identity
     * is settled, with a session, a peer other than the user and no matching friend. Whenever it
     * is not needed, both sending flags are reset.
     */
    private fun refreshFriendVerificationState(
        conversationId: String,
        friends: List<Friend>,
    ) {
        val shouldRequireFriendVerification = state.conversationType == ConversationType.LOBSTER &&
            state.peerIsPersonalUser &&
            peerAiIdentityResolved &&
            peerTeamAgentState != PeerTeamAgentState.TEAM_AGENT &&
            AuthState.hasSession() &&
            !isSamePeerAccount(conversationId, AuthState.userId()) &&
            friends.none { friend -> isSamePeerAccount(friend.userId, conversationId) }

        requiresFriendVerification = shouldRequireFriendVerification
        if (!shouldRequireFriendVerification) {
            sendingFriendVerification = false
            friendVerificationSent = false
        }
    }

    /**
     * Text line used in forwards; e.g. a 65000 ms voice gives the voice label and "65s", and a
     * retracted message always gives the retracted label.
     */
    private fun buildForwardSummary(message: Message): String {
        if (message.isRetracted) {
            return L10n.text(R.string.pages_chat_summary_retracted)
        }
        return when (message.type) {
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
                val durationSeconds = (message.voiceMeta?.durationMs ?: 0L) / 1000L
                if (durationSeconds > 0L) {
                    "${L10n.text(R.string.pages_chat_summary_voice)} ${durationSeconds}s"
                } else {
                    L10n.text(R.string.pages_chat_summary_voice)
                }
            }
        }
    }

    /**
     * Thumbnail first, then the full URL; retracted or non-image messages give blank.
     */
    private fun resolveForwardImagePreviewUrl(message: Message): String {
        if (message.type != MessageType.IMAGE || message.isRetracted) return ""
        val media = message.media ?: return ""
        return media.thumbnailUrl.takeIf { it.isNotBlank() } ?: media.url.takeIf { it.isNotBlank() }.orEmpty()
    }

    /**
     * Wakes at least once a second until the expiry, then clears the offer.
     */
    private fun scheduleReEditExpiry(expireAt: Long) {
        reEditExpireJob?.cancel()
        reEditExpireJob = viewModelScope.launch {
            while (true) {
                val nowValue = System.currentTimeMillis()
                if (nowValue >= expireAt) {
                    clearReEditState()
                    break
                }
                delay((expireAt - nowValue).coerceAtMost(1_000L))
            }
        }
    }

    /**
     * Cancels the timer and clears text, expiry and source id together.
     */
    internal fun clearReEditState() {
        reEditExpireJob?.cancel()
        reEditExpireJob = null
        reEditText = null
        reEditExpireAt = 0L
        reEditSourceMessageId = null
    }

    /**
     * Results of one forward target load, passed to its handler.
     */
    internal data class ForwardTargetLoadSeed(
        val conversations: List<Conversation>,
        val teams: List<Team>,
        val lobsters: List<ClawProfile>,
    )

    /**
     * Team artifacts fetched for a context and when; reused within 60 s while the context is
     * equal.
     */
    private data class ArtifactFileLookupCache(
        val context: FileSizeHydrationConversation,
        val createdAt: Long,
        val artifacts: List<TeamArtifact>,
    )

    /**
     * Conversation identity captured for file lookups; data class equality decides cache reuse.
     */
    internal data class FileSizeHydrationConversation(
        val conversationId: String,
        val conversationType: ConversationType,
        val rawConversationId: String,
        val conversationTitle: String,
    )

    /**
     * Shape stored as JSON in the history cache; defaults let a partial payload still parse.
     */
    internal data class ChatHistoryCacheSnapshot(
        val conversationId: String = "",
        val conversationType: String = "",
        val messages: List<Message> = emptyList(),
        val cachedAt: Long = 0L,
    )

    /** Cached forward target lists and the time they were captured. */
    internal data class ForwardTargetsCacheSnapshot(
        val recentConversations: List<Conversation> = emptyList(),
        val createChatCandidates: List<Conversation> = emptyList(),
        val createGroupCandidates: List<Conversation> = emptyList(),
        val cachedAt: Long = 0L
    )

    /**
     * Avatar just uploaded and the one it replaced.
     */
    internal data class GroupAvatarMergeHint(
        val uploadedUrl: String,
        val previousUrl: String
    )

    /**
     * Resolves file metadata for a pending file size hydration by looking it up first in the
     * conversation's team artifacts and then in its unified artifact space.
     */
    internal inner class MissingFileArtifactResolver(
        private val context: FileSizeHydrationConversation
    ) {
        /**
         * Each list is loaded at most once per resolver; the flag is set before the request, so a
         * failure is not retried by the same resolver.
         */
        private var loaded = false
        private var artifacts: List<TeamArtifact> = emptyList()
        private var unifiedLoaded = false
        private var unifiedFiles: List<UnifiedArtifactFile> = emptyList()

        /**
         * Team artifact URL preference: its fileUrl, its linkUrl, then the target's own URL.
         */
        suspend fun resolve(target: PendingFileSizeHydration): FileMeta? {
            val items = loadArtifacts()
            val matched = items.findMatchingArtifact(target)
            if (matched != null) {
                return FileMeta(
                    fileName = matched.name.trim().ifBlank { target.fileName },
                    fileSize = matched.fileSizeBytes.coerceAtLeast(0L),
                    fileUrl = listOf(matched.fileUrl, matched.linkUrl, target.fileUrl)
                        .firstOrNull { !it.isNullOrBlank() }
                        ?.trim()
                        ?: "",
                    mimeType = matched.mimeType.trim().ifBlank { target.mimeType }
                )
            }
            val unifiedItems = loadUnifiedArtifactFiles()
            val unifiedMatched = unifiedItems.findMatchingUnifiedArtifactFile(target) ?: return null
            return FileMeta(
                fileName = unifiedMatched.name.trim().ifBlank { target.fileName },
                fileSize = unifiedMatched.fileSizeBytes.coerceAtLeast(0L),
                fileUrl = unifiedMatched.fileUrl.trim().ifBlank { target.fileUrl },
                mimeType = unifiedMatched.mimeType.trim().ifBlank { target.mimeType }
            )
        }

        /**
         * Reuses the shared cache when its context equals this one and it is at most 60 s old;
         * otherwise lists the first 200 artifacts and stores them, with failures as an empty list.
         */
        private suspend fun loadArtifacts(): List<TeamArtifact> {
            if (loaded) return artifacts
            loaded = true
            val now = System.currentTimeMillis()
            artifactFileLookupCache?.let { cache ->
                if (cache.context == context && now - cache.createdAt <= artifactFileLookupCacheTtlMs) {
                    artifacts = cache.artifacts
                    return artifacts
                }
            }
            // A blank id returns empty without writing the cache.
            if (context.conversationId.isBlank()) return emptyList()
            artifacts = runCatching {
                teamArtifactsApi.listArtifacts(
                    context.conversationId,
                    context.conversationType,
                    context.rawConversationId,
                    1,
                    200
                ).items
            }.getOrDefault(emptyList())
            artifactFileLookupCache = ArtifactFileLookupCache(
                context = context,
                createdAt = System.currentTimeMillis(),
                artifacts = artifacts
            )
            return artifacts
        }

        /**
         * Same caching for the unified artifact space, which also takes the conversation title.
         */
        private suspend fun loadUnifiedArtifactFiles(): List<UnifiedArtifactFile> {
            if (unifiedLoaded) return unifiedFiles
            unifiedLoaded = true
            val now = System.currentTimeMillis()
            unifiedArtifactFileLookupCache?.let { cache ->
                if (cache.context == context && now - cache.createdAt <= artifactFileLookupCacheTtlMs) {
                    unifiedFiles = cache.files
                    return unifiedFiles
                }
            }
            if (context.conversationId.isBlank()) return emptyList()
            unifiedFiles = runCatching {
                teamArtifactsApi.getUnifiedArtifactSpace(
                    context.conversationId,
                    context.conversationType,
                    context.rawConversationId,
                    context.conversationTitle
                ).files
            }.getOrDefault(emptyList())
            unifiedArtifactFileLookupCache = UnifiedArtifactFileLookupCache(
                context = context,
                createdAt = System.currentTimeMillis(),
                files = unifiedFiles
            )
            return unifiedFiles
        }
    }

    internal data class PendingFileSizeHydration(
        val messageId: String,
        val fileUrl: String,
        val fileName: String,
        val mimeType: String
    ) {
        /**
         * Key is the trimmed message id, so each message is looked up once.
         */
        val key: String = messageId.trim()
    }

    /**
     * Team and member the hint was built from, with the resolved member name.
     */
    private data class TeamPeerProgressTemplate(
        val team: Team,
        val member: TeamMember,
        val memberName: String
    )

    private data class TeamPeerMatch(
        val team: Team,
        val member: TeamMember
    )

    /**
     * Result of the team hint lookup; matched false carries empty values.
     */
    private data class TeamProgressHintPayload(
        val matched: Boolean,
        val teamName: String,
        val agentNames: List<String>,
        val entries: List<String>,
        val progressTemplate: TeamPeerProgressTemplate?
    )

    private data class UnifiedArtifactFileLookupCache(
        val context: FileSizeHydrationConversation,
        val createdAt: Long,
        val files: List<UnifiedArtifactFile>
    )

    /**
     * Profile updates are observed for the whole life of the view model, independent of binding.
     */
    init {
        observeFriendProfileUpdates()
    }
}
