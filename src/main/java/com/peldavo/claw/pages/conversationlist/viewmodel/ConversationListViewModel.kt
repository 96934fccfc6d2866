/*
 * Backs the home chat tab. It keeps a merged, sorted conversation list with a JSON cache per user,
 * publishes the unmuted unread total to the tab badge, and drives the onboarding guide overlay and
 * the smart group offer. Server results from loadConversations pass through ConversationUiSync, so
 * local read, pin, delete and placeholder overrides take precedence over the fetched list, and a
 * group access event can replace a group's last message. Guide progress is held both in
 * guideOnboardingState and in AuthState; updateGuideState writes both, and one polling job moves
 * it forward while the main agent deploys or starter groups are created. The top-level helpers
 * decide when two conversation ids or peer accounts name the same conversation.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.ui.DefaultAvatarCatalog
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.GroupAccessState
import com.peldavo.claw.pages.chat.model.GroupAccessSync
import com.peldavo.claw.pages.chat.model.GroupAccessSyncEvent
import com.peldavo.claw.pages.conversationlist.api.ConversationListApi
import com.peldavo.claw.pages.conversationlist.model.ChatTabBadgeSync
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationSummarySync
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.model.GuideOverlayStage
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.discover.model.PublicAgentAvatarSync
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.friends.model.FriendRemarkSync
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Returns "" for a null profile or one without a positive public agent id. Otherwise the avatar
 * held in PublicAgentAvatarSync is preferred, and the profile's trimmed avatarUrl is used only
 * when that avatar is blank.
 */
internal fun resolvePublicAgentAvatar(profile: ClawProfile?): String {
    val publicAgentId = resolvePublicAgentId(profile ?: return "")
    if (publicAgentId <= 0) return ""
    val localAvatar = PublicAgentAvatarSync.avatarFor(publicAgentId)
    return localAvatar.ifBlank { profile.avatarUrl.trim() }
}

/**
 * A positive publicAgentId wins. Otherwise ownerPublicAgentId is parsed, so "12" gives 12, while
 * "0", "-3" or "abc" all give 0, which callers treat as no id.
 */
internal fun resolvePublicAgentId(profile: ClawProfile): Int {
    profile.publicAgentId?.takeIf { it > 0 }?.let { return it }
    return profile.ownerPublicAgentId.trim().toIntOrNull()?.takeIf { it > 0 } ?: 0
}

/**
 * Types must agree before any id is compared. With the default blank rawConversationId, only the
 * caller's single id is tried against both ids of the conversation.
 */
internal fun isConversationMatched(
    conversation: Conversation,
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String = ""
): Boolean {
    if (conversation.conversationType != conversationType) return false
    return isConversationIdentityMatched(
        conversationType = conversationType,
        firstId = conversation.id,
        secondId = conversationId,
        firstRawConversationId = conversation.rawConversationId,
        secondRawConversationId = rawConversationId
    )
}

private fun isConversationIdentityMatched(
    conversationType: ConversationType,
    firstId: String,
    secondId: String,
    firstRawConversationId: String = "",
    secondRawConversationId: String = ""
): Boolean {
    // Each side offers its id and raw id with blanks dropped, and any cross pair may match. For
    // example, a conversation with id "GROUP_42" matches a request whose raw id is "42".
    val firstCandidates = listOf(firstId, firstRawConversationId).filter { it.isNotBlank() }
    val secondCandidates = listOf(secondId, secondRawConversationId).filter { it.isNotBlank() }
    if (firstCandidates.isEmpty() || secondCandidates.isEmpty()) return false
    return when (conversationType) {
        // Group ids are compared after prefix stripping and without regard to case. A candidate
        // that normalizes to blank never matches.
        ConversationType.GROUP -> firstCandidates.any { first ->
            val firstGroupId = normalizeGroupConversationId(first)
            firstGroupId.isNotBlank() &&
                secondCandidates.any { second -> firstGroupId.equals(normalizeGroupConversationId(second), ignoreCase = true) }
        }
        ConversationType.LOBSTER -> firstCandidates.any { first ->
            secondCandidates.any { second -> isSamePeerAccount(first, second) }
        }
    }
}

internal fun isSamePeerAccount(first: String, second: String): Boolean {
    val left = first.trim()
    val right = second.trim()
    // A trimmed, case-insensitive exact match is accepted before normalization is tried.
    if (left.equals(right, ignoreCase = true)) return true
    val leftNormalized = normalizeConversationPeerId(left)
    val rightNormalized = normalizeConversationPeerId(right)
    // Two ids that both normalize to blank are not treated as the same account.
    if (leftNormalized.isBlank() || rightNormalized.isBlank()) return false
    return leftNormalized.equals(rightNormalized, ignoreCase = true)
}

internal fun normalizeConversationPeerId(value: String): String {
    var peerId = value.trim()
    peerId = when {
        peerId.startsWith("", ignoreCase = true) -> normalizeConversationPeerId(peerId.substring(4))
        peerId.startsWith("", ignoreCase = true) -> normalizeConversationPeerId(peerId.substring(3))
        peerId.startsWith("user_", ignoreCase = true) -> peerId.substring(5)
        peerId.startsWith("lobster_", ignoreCase = true) -> peerId.substring(8)
        peerId.startsWith("", ignoreCase = true) -> peerId.substring(4)
        peerId.startsWith("claw_", ignoreCase = true) -> peerId.substring(5)
        else -> peerId
    }
    return peerId
}

// Strips nested group prefixes, at most four rounds
internal fun normalizeGroupConversationId(value: String): String {
    var groupId = value.trim()
    // Worked example: "GROUP_group_42" becomes "group_42" and then "42". The third round changes
    // nothing, so "42" is returned early.
    repeat(4) {
        val next = when {
            groupId.startsWith("GROUP_", ignoreCase = true) -> groupId.substring(6).trim()
            groupId.startsWith("GROUP", ignoreCase = true) -> groupId.substring(5)
                .trimStart(*charArrayOf())
                .trim()
            groupId.startsWith("group_", ignoreCase = true) -> groupId.substring(6).trim()
            groupId.startsWith("group", ignoreCase = true) -> groupId.substring(5)
                .trimStart(*charArrayOf())
                .trim()
            else -> groupId
        }
        if (next == groupId) return groupId
        groupId = next
    }
    return groupId
}

/**
 * 会话列表（首页聊天 Tab）：合并后的会话、未读角标、新手引导浮层与部署轮询、智能群引导、系统通知入口。
 */
class ConversationListViewModel(
    private val api: ConversationListApi = ConversationListApi()
) : BaseViewModel() {
    /**
     * Compose state behind conversations. Writes go through that property so the badge total stays
     * in step.
     */
    private var conversationState by mutableStateOf<List<Conversation>>(emptyList())

    /**
     * Every assignment also publishes the unread total (muted conversations left out) to the chat
     * tab badge.
     */
    var conversations: List<Conversation>
        get() = conversationState
        internal set(value) {
            conversationState = value
            // Example: unread counts 3 (unmuted), 5 (muted) and -1 (unmuted) publish 3, because
            // muted rows are dropped and negatives count as 0.
            ChatTabBadgeSync.setTotalUnreadCount(value.filterNot { it.isMuted }.sumOf { it.unreadCount.coerceAtLeast(0) })
        }
    /**
     * The friend list is filled as a side result of loadConversations.
     */
    var friends by mutableStateOf<List<Friend>>(emptyList())
        internal set
    var teams by mutableStateOf<List<Team>>(emptyList())
        private set
    /**
     * Null means no overlay is shown: there is no session, the guide was completed, or the state
     * was cleared.
     */
    var guideOnboardingState by mutableStateOf<GuideOnboardingState?>(null)
        private set
    var guideMainLobsterAvatar by mutableStateOf("")
        private set
    var systemNotifications by mutableStateOf<List<SystemNotificationItem>>(emptyList())
        private set
    var smartGroupGuideVisible by mutableStateOf(false)
        private set
    var smartGroupGuideTemplates by mutableStateOf<List<PublicGroupTemplate>>(emptyList())
        private set
    var smartGroupGuideLoading by mutableStateOf(false)
        private set
    /**
     * Id of the template being claimed. Blank means no claim is in flight, and a non-blank value
     * blocks a second claim.
     */
    var joiningSmartGroupTemplateId by mutableStateOf("")
        private set
    /**
     * One-shot navigation request. The UI reads it and then calls
     * consumePendingSmartGroupGuideChatTarget.
     */
    var pendingSmartGroupGuideChatTarget by mutableStateOf<PendingSmartGroupGuideChatTarget?>(null)
        private set
    /**
     * Scroll position is kept as plain fields rather than Compose state, so saving it triggers no
     * recomposition.
     */
    var savedScrollIndex = 0
        private set
    var savedScrollOffset = 0
        private set

    /**
     * Last known main agent profile. A load that finds no main agent keeps it, and each deploy
     * poll replaces it.
     */
    private var mainLobster: ClawProfile? = null
    /**
     * Only one poll loop runs at a time, because startPipelinePolling cancels the previous job
     * first.
     */
    private var pipelinePollingJob: Job? = null
    private val gson = Gson()

    init {
        // The cached list is restored before any network call, so the tab has content at once; the
        // guide is restored and polling resumes if it was mid-deploy or mid-creation.
        restoreConversationCache()
        guideOnboardingState = restoreGuideOnboardingState()
        if (guideOnboardingState?.stage == GuideOverlayStage.DEPLOYING || guideOnboardingState?.stage == GuideOverlayStage.CREATING) {
            startPipelinePolling()
        }
        viewModelScope.launch { ConversationSummarySync.observe().collect(ConversationSummaryCollector(this@ConversationListViewModel)) }
        viewModelScope.launch { ConversationUiSync.observeReadUpdates().collect(ConversationReadCollector(this@ConversationListViewModel)) }
        viewModelScope.launch { ConversationUiSync.observePinUpdates().collect(ConversationPinCollector(this@ConversationListViewModel)) }
        viewModelScope.launch { ConversationUiSync.observeGroupNameUpdates().collect(GroupNameCollector(this@ConversationListViewModel)) }
        viewModelScope.launch { GroupAccessSync.observe().collect(GroupAccessCollector(this@ConversationListViewModel)) }
        viewModelScope.launch { FriendRemarkSync.observe().collect(FriendRemarkCollector(this@ConversationListViewModel)) }
        viewModelScope.launch {
            // Deletes echoed back from this screen are harmless, because removeConversationLocally
            // returns early when nothing matches any more.
            ConversationUiSync.observeDeleteUpdates().collect { update ->
                removeConversationLocally(update.conversationId, update.conversationType)
            }
        }
        viewModelScope.launch {
            ConversationUiSync.observePendingConversationUpdates().collect {
                // Re-merges the current list with the pending conversations from
                // ConversationUiSync and re-sorts it.
                conversations = sortConversations(ConversationUiSync.effectiveConversations(conversations))
            }
        }
    }

    /**
     * Pinned conversations first, then the newest last message.
     */
    fun sortConversations(items: List<Conversation>): List<Conversation> =
        items.sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.lastMessageTime })

    fun loadConversations(showLoading: Boolean = true) {
        // Without a session the list is emptied, and through the setter the badge drops to 0.
        if (!AuthState.hasSession()) {
            conversations = emptyList()
            return
        }
        val userId = AuthState.userId()
        launch(showLoading = showLoading, block = {
            val loaded = api.getConversations(userId)
            // Teams, lobsters and friends only refine the list; their failures leave it as loaded.
            val loadedTeams = runCatching { api.getTeams(userId) }.getOrDefault(emptyList())
            val lobsters = runCatching { api.getLobsters(userId) }.getOrDefault(emptyList())
            val loadedFriends = runCatching { api.getFriends(userId) }.getOrDefault(emptyList())
            mainLobster = MainAgentSupport.selectMainAgent(lobsters) ?: mainLobster
            teams = loadedTeams
            friends = loadedFriends
            TeamLobsterVisibility.filterPersonalConversations(loaded, loadedTeams, lobsters)
        }, onSuccess = { loaded ->
            // Placeholders and the local read and pin overrides apply in every mode, so local
            // changes stick even when the server list does not carry them.
            ConversationUiSync.updateCachedConversations(loaded)
            conversations = sortConversations(ConversationUiSync.effectiveConversations(loaded).map { applyGroupAccessOverride(it) })
            refreshGuideOnboardingState(conversations)
            refreshGuideMainLobsterAvatar()
            persistConversationCache()
            refreshSmartGroupGuide()
        })
    }

    fun loadSystemNotifications(force: Boolean = false) {
        // Runs only once per screen unless forced, and never without a session.
        if (!AuthState.hasSession() || (!force && systemNotifications.isNotEmpty())) return
        val userId = AuthState.userId()
        launch(showLoading = false, block = { api.getSystemNotifications(userId) }, onSuccess = {
            systemNotifications = it.sortedByDescending { item -> item.createdAt }
        })
    }

    fun togglePinned(conversation: Conversation) {
        val pinned = !conversation.isPinned
        // The local override keeps the pin across reloads; the collector re-sorts the list.
        ConversationUiSync.publishConversationPinned(conversation.id, conversation.conversationType, conversation.rawConversationId, pinned)
        launch(showLoading = false, block = {
            api.pinConversation(conversation.id, conversation.conversationType, conversation.rawConversationId, pinned)
        })
    }

    fun toggleMuted(conversation: Conversation) {
        val muted = !conversation.isMuted
        // Updated in place rather than reloaded; the setter recomputes the badge, since muted rows
        // are excluded from it.
        conversations = conversations.map {
            if (isConversationMatched(it, conversation.id, conversation.conversationType, conversation.rawConversationId)) it.copy(isMuted = muted) else it
        }
        persistConversationCache()
        val userId = AuthState.userId()
        launch(showLoading = false, block = { api.muteConversation(userId, conversation.id, muted) })
    }

    fun deleteConversation(conversation: Conversation) {
        // Removed and broadcast before the request. If the request fails, a quiet reload brings
        // the list back to the server's view.
        removeConversationLocally(conversation.id, conversation.conversationType)
        ConversationUiSync.publishConversationDeleted(conversation.id, conversation.conversationType)
        launch(showLoading = false, block = {
            api.deleteConversation(conversation.id, conversation.conversationType, conversation.rawConversationId)
        }, onError = { loadConversations(false) })
    }

    fun canEnterChat(conversation: Conversation): Boolean =
        conversation.conversationType == ConversationType.GROUP || LobsterStatus.isEnterable(conversation.lobsterStatus)

    fun notifyDeployingNotReady(conversation: Conversation) {
        // Any status other than failed, inactive or deleted is reported as still being created.
        val textRes = when (LobsterStatus.normalize(conversation.lobsterStatus)) {
            LobsterStatus.FAILED -> R.string.pages_conversationlist_lobster_failed
            LobsterStatus.INACTIVE -> R.string.pages_conversationlist_lobster_inactive
            LobsterStatus.DELETED -> R.string.pages_conversationlist_lobster_deleted
            else -> R.string.pages_conversationlist_lobster_creating
        }
        emitError(L10n.text(textRes))
    }

    fun saveConversationListScroll(index: Int, offset: Int) {
        savedScrollIndex = index
        savedScrollOffset = offset
    }

    internal fun persistConversationCache() {
        // The cache is keyed by the trimmed user id and is skipped when there is no user.
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        ApiCacheManager.saveConversationListCache(userId, gson.toJson(conversations))
    }

    private fun restoreConversationCache() {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return
        // A missing or blank cache leaves the list empty.
        val payload = ApiCacheManager.getConversationListCache(userId).ifBlank { return }
        val type = object : TypeToken<List<Conversation>>() {}.type
        // Unparseable JSON is ignored rather than thrown. Local overrides are applied before
        // sorting, and the setter publishes the badge.
        runCatching { gson.fromJson<List<Conversation>>(payload, type) }.getOrNull()?.let {
            conversations = sortConversations(ConversationUiSync.applyLocalOverrides(it))
        }
    }

    private fun removeConversationLocally(conversationId: String, conversationType: ConversationType) {
        // Matches on id and type only, so every conversation with that identity is removed.
        val remaining = conversations.filterNot { isConversationMatched(it, conversationId, conversationType) }
        // Nothing matched, so neither the shared cache nor the stored cache is rewritten.
        if (remaining.size == conversations.size) return
        conversations = remaining
        ConversationUiSync.updateCachedConversations(remaining)
        persistConversationCache()
    }

    /**
     * Latest time up to which the conversation was cleared; summaries at or before it are stale.
     */
    internal fun resolveConversationClearCutoff(conversationId: String, conversationType: ConversationType): Long {
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return 0L
        // Example: a GROUP id " GROUP_42 " looks up both "GROUP_42" and "42", and with stored
        // cutoffs of 0 and 1700 it returns 1700. With no user or nothing stored, it returns 0.
        val normalized = if (conversationType == ConversationType.GROUP) normalizeGroupConversationId(conversationId) else conversationId.trim()
        return listOf(conversationId.trim(), normalized).distinct().filter { it.isNotBlank() }
            .maxOfOrNull { PreferenceManager.getConversationClearCutoff(userId, it) } ?: 0L
    }

    internal fun matchesGroupAccessConversation(conversation: Conversation, groupId: String): Boolean {
        val target = normalizeGroupConversationId(groupId)
        if (target.isBlank()) return false
        // The id, the raw id and the IM group id are each tried. For example, a target "group_7"
        // matches an imGroupId of "GROUP_7", since both normalize to "7".
        return listOf(conversation.id, conversation.rawConversationId, conversation.imGroupId)
            .any { it.isNotBlank() && normalizeGroupConversationId(it).equals(target, ignoreCase = true) }
    }

    /**
     * A group the user left or was removed from shows the access notice as its last message, unless
     * a newer message arrived after it.
     */
    internal fun applyGroupAccessOverride(
        conversation: Conversation,
        event: GroupAccessSyncEvent? = GroupAccessSync.currentEvent(conversation.id)
    ): Conversation {
        if (conversation.conversationType != ConversationType.GROUP || event == null) return conversation
        // Example: an event at 200 replaces a last message at 150, and also one at exactly 200; a
        // last message at 250 is kept.
        if (event.accessState == GroupAccessState.NORMAL || event.timestamp < conversation.lastMessageTime) return conversation
        return conversation.copy(
            lastMessage = event.noticeText,
            lastMessageTime = event.timestamp,
            lastMessageType = "system",
            lastMessageSenderName = ""
        )
    }

    // ---- Guide overlay: main agent deployment, then the starter groups ----

    private fun restoreGuideOnboardingState(): GuideOnboardingState? {
        // The stored JSON wins. With nothing stored, the stage is DEPLOYED if the main agent is
        // already complete and DEPLOYING otherwise.
        if (!AuthState.hasSession() || AuthState.isGuideCompleted()) return null
        val saved = GuideOnboardingState.fromJson(AuthState.guideOnboardingState())
        return saved ?: GuideOnboardingState(
            stage = if (MainAgentSupport.currentMainAgentStatus() == MainAgentSupport.READY_STATE_COMPLETED) {
                GuideOverlayStage.DEPLOYED
            } else {
                GuideOverlayStage.DEPLOYING
            }
        )
    }

    /**
     * The single place that changes guide state, keeping memory and the persisted copy in step;
     * null removes the persisted copy.
     */
    private fun updateGuideState(state: GuideOnboardingState?) {
        guideOnboardingState = state
        if (state == null) AuthState.clearGuideOnboardingState() else AuthState.saveGuideOnboardingState(state.toJson())
    }

    /**
     * Moves the guide on from what the list shows: the main agent's conversation turning
     * enterable ends the deploy stage, and a group named after each selected query marks it created.
     */
    internal fun refreshGuideOnboardingState(conversations: List<Conversation>) {
        val state = guideOnboardingState ?: return
        val next = when (state.stage) {
            GuideOverlayStage.DEPLOYING -> {
                val main = conversations.firstOrNull { MainAgentSupport.isMainAgentConversation(it.id, it.conversationType.value) }
                // A main conversation with a blank status does not end the deploy stage.
                if (main != null && main.lobsterStatus.isNotBlank() && LobsterStatus.isEnterable(main.lobsterStatus)) {
                    state.copy(stage = GuideOverlayStage.DEPLOYED)
                } else {
                    state
                }
            }
            GuideOverlayStage.CREATING -> {
                // Groups are matched by their trimmed display name against the trimmed query
                // titles.
                val groupNames = conversations.filter { it.conversationType == ConversationType.GROUP }.map { it.clawName.trim() }.toSet()
                val created = state.createdQueryIds + state.selectedQueries.filter { it.title.trim() in groupNames }.map { it.id }
                val pending = state.selectedQueries.map { it.id }.filterNot { it in created }
                // Example: queries "Travel" and "Books" with only a "Travel" group, submitted 200
                // s ago, give created {Travel}, pending [Books], and a timeout past 180 s, so the
                // stage becomes FAILED with Books marked failed. When submittedAt is 0, the stage
                // never times out.
                val timedOut = state.submittedAt > 0L && System.currentTimeMillis() - state.submittedAt > GUIDE_QUERY_TIMEOUT_MS
                when {
                    pending.isEmpty() -> state.copy(stage = GuideOverlayStage.DONE, createdQueryIds = created, failedQueryIds = emptySet())
                    timedOut -> state.copy(stage = GuideOverlayStage.FAILED, createdQueryIds = created, failedQueryIds = pending.toSet())
                    else -> state.copy(createdQueryIds = created)
                }
            }
            else -> state
        }
        // Persists only on change, so unchanged polls do not rewrite the stored state.
        if (next != state) updateGuideState(next)
    }

    internal fun refreshGuideMainLobsterAvatar() {
        val main = conversations.firstOrNull { MainAgentSupport.isMainAgentConversation(it.id, it.conversationType.value) }
        // The public agent avatar of the main agent comes first, then the main conversation's
        // avatar, then "".
        guideMainLobsterAvatar = resolvePublicAgentAvatar(mainLobster).ifBlank { main?.clawAvatar.orEmpty() }
    }

    fun expandGuideOverlay() {
        guideOnboardingState?.let { updateGuideState(it.copy(expanded = true)) }
    }

    fun collapseGuideOverlay() {
        guideOnboardingState?.let { updateGuideState(it.copy(expanded = false)) }
    }

    /**
     * Clearing the guide state lets the smart group offer be reconsidered right away.
     */
    fun completeGuideAndDismiss() {
        stopPipelinePolling()
        AuthState.saveGuideCompleted(true)
        updateGuideState(null)
        refreshSmartGroupGuide()
    }

    fun retryGuideDeploy() {
        val state = guideOnboardingState ?: return
        // Restarts the deploy clock and makes the first poll create a fresh main agent instead of
        // reusing the failed one.
        updateGuideState(state.copy(stage = GuideOverlayStage.DEPLOYING, deployStartedAt = System.currentTimeMillis()))
        startPipelinePolling(recreateMainLobster = true)
    }

    fun retryFailedGuideQueries() {
        val state = guideOnboardingState ?: return
        // Does nothing when no query has failed.
        val failedIds = state.failedQueryIds.toList().ifEmpty { return }
        val userId = AuthState.userId()
        // Only the failed ids are resubmitted. Success returns to CREATING with a new submittedAt,
        // so the 180 s window restarts; failure leaves the FAILED state in place.
        launch(showLoading = false, block = { api.submitGuideQueryTasks(userId, failedIds) }, onSuccess = {
            updateGuideState(
                state.copy(stage = GuideOverlayStage.CREATING, failedQueryIds = emptySet(), submittedAt = System.currentTimeMillis())
            )
            startPipelinePolling()
        })
    }

    /**
     * Polls while the guide waits: the main agent's deploy pipeline in DEPLOYING, the list in
     * CREATING. A failed deploy ends in FAILED; retryGuideDeploy starts a new main agent.
     */
    private fun startPipelinePolling(recreateMainLobster: Boolean = false) {
        pipelinePollingJob?.cancel()
        val userId = AuthState.userId()
        // With no user id, no loop is started, and any earlier loop has already been cancelled.
        if (userId.isBlank()) return
        pipelinePollingJob = viewModelScope.launch {
            var recreate = recreateMainLobster
            while (isActive) {
                // The stage is re-read on each tick. Any stage other than CREATING or DEPLOYING
                // ends the loop, so reaching DEPLOYED, DONE or FAILED stops polling on the next
                // tick.
                val stage = guideOnboardingState?.stage
                if (stage == GuideOverlayStage.CREATING) {
                    // In CREATING, a quiet reload is what moves the guide forward, through
                    // refreshGuideOnboardingState; the reload is not awaited before the delay.
                    loadConversations(false)
                } else if (stage == GuideOverlayStage.DEPLOYING) {
                    val status = runCatching { pollMainLobsterStatus(userId, recreate) }.getOrNull()
                    // Recreation is tried only on the first poll, even if that poll fails; a null
                    // status just waits for the next tick.
                    recreate = false
                    if (status != null) {
                        MainAgentSupport.updateMainAgentStatus(status)
                        val state = guideOnboardingState
                        if (state != null && status == LobsterStatus.COMPLETED) {
                            updateGuideState(state.copy(stage = GuideOverlayStage.DEPLOYED))
                            // The list is reloaded so the newly deployed main agent's conversation
                            // appears.
                            loadConversations(false)
                        } else if (state != null && status == LobsterStatus.FAILED) {
                            updateGuideState(state.copy(stage = GuideOverlayStage.FAILED))
                        }
                    }
                } else {
                    return@launch
                }
                delay(PIPELINE_POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun pollMainLobsterStatus(userId: String, recreate: Boolean): String {
        // Recreate forces creation. Otherwise the cached profile is used, then the main agent
        // picked from a fresh fetch, and a new one is created only when none exists.
        val main = if (recreate) {
            null
        } else {
            mainLobster ?: MainAgentSupport.selectMainAgent(api.getLobsters(userId))
        } ?: createMainLobster(userId)
        mainLobster = main
        // Without a pipeline, the profile's own status is reported; either way the status is
        // normalized.
        if (main.pipelineId.isBlank()) return LobsterStatus.normalize(main.status)
        return LobsterStatus.normalize(api.getPipelineStatus(main.pipelineId).status)
    }

    private suspend fun createMainLobster(userId: String): ClawProfile {
        // A failed profile fetch still lets creation go ahead with a null profile for the title; a
        // failed creation throws to the poll loop's runCatching.
        val profile = runCatching { api.getProfile(userId) }.getOrNull()
        val created = api.createMainLobster(
            userId,
            AdoptClawRequest(
                name = MainAgentSupport.displayAgentTitle(profile),
                avatarUrl = DefaultAvatarCatalog.defaultLobsterToken(userId)
            )
        )
        return MainAgentSupport.syncLocalMainAgentProfile(created)
    }

    /**
     * Safe to call repeatedly, because it only cancels and clears the job.
     */
    fun stopPipelinePolling() {
        pipelinePollingJob?.cancel()
        pipelinePollingJob = null
    }

    // ---- Smart group guide: offered once the guide is done and no group chat exists yet ----

    private fun refreshSmartGroupGuide() {
        // Shown only with a session, no active guide, no earlier dismissal and no group
        // conversation yet.
        val shouldShow = AuthState.hasSession() && guideOnboardingState == null &&
            !AuthState.isSmartGroupGuideDismissed() && conversations.none { it.conversationType == ConversationType.GROUP }
        smartGroupGuideVisible = shouldShow
        // Templates are fetched once; existing results or an in-flight fetch skip the request.
        if (!shouldShow || smartGroupGuideTemplates.isNotEmpty() || smartGroupGuideLoading) return
        smartGroupGuideLoading = true
        // Only enabled templates are kept, and the loading flag is reset on both success and
        // error.
        launch(showLoading = false, block = { api.getPublicGroups(SMART_GROUP_GUIDE_SIZE) }, onSuccess = {
            smartGroupGuideTemplates = it.filter { template -> template.enabled }
            smartGroupGuideLoading = false
        }, onError = { smartGroupGuideLoading = false })
    }

    fun enterSmartGroupGuideItem(template: PublicGroupTemplate) {
        // Ignores taps while another claim is running.
        if (joiningSmartGroupTemplateId.isNotBlank()) return
        joiningSmartGroupTemplateId = template.id
        launch(showLoading = false, block = { api.claimPublicGroup(template.id, template.name) }, onSuccess = { result ->
            joiningSmartGroupTemplateId = ""
            ConversationUiSync.registerPendingConversation(
                conversationId = result.groupId,
                conversationType = ConversationType.GROUP,
                title = result.groupName.ifBlank { template.name },
                avatar = template.avatarUrl,
                rawConversationId = result.imGroupId
            )
            dismissSmartGroupGuide()
            pendingSmartGroupGuideChatTarget = PendingSmartGroupGuideChatTarget(result.groupId, result.groupName.ifBlank { template.name })
        }, onError = { joiningSmartGroupTemplateId = "" })
    }

    fun dismissSmartGroupGuide() {
        // The dismissal is stored, so refreshSmartGroupGuide keeps the offer hidden from then on.
        AuthState.saveSmartGroupGuideDismissed(true)
        smartGroupGuideVisible = false
    }

    fun consumePendingSmartGroupGuideChatTarget() {
        pendingSmartGroupGuideChatTarget = null
    }

    override fun onCleared() {
        // The poll loop is stopped before the rest of the clean-up.
        stopPipelinePolling()
        super.onCleared()
    }

    private companion object {
        /**
         * Delay between poll ticks (3 s), the time allowed for starter groups to appear (180 s),
         * and the number of templates requested (3).
         */
        const val PIPELINE_POLL_INTERVAL_MS = 3_000L
        const val GUIDE_QUERY_TIMEOUT_MS = 180_000L
        const val SMART_GROUP_GUIDE_SIZE = 3
    }
}
