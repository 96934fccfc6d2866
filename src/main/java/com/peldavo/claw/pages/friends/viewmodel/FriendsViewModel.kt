/*
 * Holds the contacts screen state (friends, groups, teams, per-team agent members and pending
 * friend requests) as Compose state and keeps it in step with the server, a per-user JSON cache
 * and conversation deletions. refresh is the main path. It wipes or restores the cache, loads
 * every list, merges lobster profiles into the friends, applies team visibility filters, publishes
 * the badge count and persists. Mutating actions call the APIs through BaseViewModel.launch, then
 * patch local state, persist or refresh again. A collector started in init drops entries whose
 * conversation was deleted elsewhere. Ids are compared through normalizing helpers, not raw
 * equality.
 */
package com.peldavo.claw.pages.friends.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.discover.model.PublicAgentAvatarSync
import com.peldavo.claw.pages.friends.api.FriendsApi
import com.peldavo.claw.pages.friends.model.ContactsTabBadgeSync
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.tasks.api.TasksApi
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamAgentMember
import com.peldavo.claw.pages.teams.model.TeamLobsterVisibility
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both APIs are constructor parameters with defaults, so they can be replaced when the view model
 * is built.
 */
class FriendsViewModel(
    private val api: FriendsApi = FriendsApi(),
    private val tasksApi: TasksApi = TasksApi(),
) : BaseViewModel() {
    /**
     * Shape of the per-user contacts cache that persistContactsCache writes with Gson and
     * restoreContactsCacheIfNeeded reads back. cachedAt is written here but never read in this
     * class.
     */
    private data class ContactsCacheSnapshot(
        val friends: List<Friend> = emptyList(),
        val groups: List<GroupInfo> = emptyList(),
        val teams: List<Team> = emptyList(),
        val teamAgentsByTeamId: Map<String, List<TeamAgentMember>> = emptyMap(),
        val pendingFriendRequests: List<TodoItem> = emptyList(),
        val cachedAt: Long = 0L
    )
    /**
     * Groups-only snapshot, saved to a separate cache next to the full contacts snapshot whenever
     * contacts are persisted.
     */
    private data class ContactGroupsCacheSnapshot(
        val groups: List<GroupInfo> = emptyList(),
        val cachedAt: Long = 0L
    )

    /**
     * The five contact lists below are Compose state with private setters. Only this view model
     * changes them, and each change recomposes readers.
     */
    var friends by mutableStateOf<List<Friend>>(emptyList())
        private set

    var groups by mutableStateOf<List<GroupInfo>>(emptyList())
        private set

    var teams by mutableStateOf<List<Team>>(emptyList())
        private set

    var teamAgentsByTeamId by mutableStateOf<Map<String, List<TeamAgentMember>>>(emptyMap())
        private set
    /**
     * Its size is mirrored into ContactsTabBadgeSync wherever this list is set.
     */
    var pendingFriendRequests by mutableStateOf<List<TodoItem>>(emptyList())
        private set

    /**
     * One Gson instance serves both cache serialization and cache parsing.
     */
    private val gson = Gson()

    /**
     * Starts the deletion collector at construction. It runs in viewModelScope for the view
     * model's whole lifetime.
     */
    init {
        observeConversationDelete()
    }

    /**
     * Without a session, all state is cleared and the badge is set to 0 with no network call.
     * Otherwise, outside mock mode the in-memory state and cache are wiped first. In mock mode the
     * cache only fills empty lists.
     */
    fun refresh(showLoading: Boolean = true) {
        val realDataMode = ensureRealDataMode()
        if (!AuthState.hasSession()) {
            friends = emptyList()
            groups = emptyList()
            teams = emptyList()
            teamAgentsByTeamId = emptyMap()
            pendingFriendRequests = emptyList()
            ContactsTabBadgeSync.setPendingFriendRequestCount(0)
            return
        }
        // In real data mode the lists were just emptied, so the loading indicator is shown
        // whenever the caller asks for it.
        if (realDataMode) {
            clearContactsStateForRealMode()
        } else {
            restoreContactsCacheIfNeeded()
        }
        launch(showLoading = showLoading && !hasRenderableContactsData(), block = {
            val userId = AuthState.userId()
            val rawFriends = api.getFriends(userId)
            // Lobster loading may fail without failing the whole refresh.
            val lobstersResult = runCatching { api.getLobsters(userId) }
            val rawGroups = api.getGroups(userId)
            val rawTeams = api.getTeams(userId)
            val visibleRawTeams = TeamLobsterVisibility.filterVisibleTeams(rawTeams, rawGroups)
            val lobsterProfiles = lobstersResult.getOrDefault(emptyList())
            val visibleLobsterProfiles = TeamLobsterVisibility.filterPersonalLobsters(lobsterProfiles, rawTeams)

            val pendingFriendRequestTodos =
                tasksApi.getTodos(userId, TodoStatus.PENDING, TodoType.FRIEND_REQUEST)
            ContactsRefreshSnapshot(
                friends = if (lobstersResult.isSuccess) {
                    // Lobster merging only happens when the lobster call succeeded. Filtering uses
                    // all raw teams, not just the visible ones.
                    mergeFriendAndLobsters(rawFriends, visibleLobsterProfiles)
                } else {
                    // When lobsters failed, lobsterProfiles is empty, so
                    // syncLocalMainAgentFromProfiles below also receives an empty list.
                    rawFriends
                },
                groups = rawGroups,
                visibleTeams = visibleRawTeams,
                teamVisibilitySource = rawTeams,
                lobsterProfiles = lobsterProfiles,
                pendingFriendRequests = pendingFriendRequestTodos,
            )
        }, onSuccess = { snapshot ->
            MainAgentSupport.syncLocalMainAgentFromProfiles(snapshot.lobsterProfiles)
            friends = TeamLobsterVisibility.filterPersonalFriends(
                suppressDuplicateFailedLobsterFriends(snapshot.friends),
                snapshot.teamVisibilitySource
            )
            groups = snapshot.groups
            teams = snapshot.visibleTeams
            teamAgentsByTeamId = teamAgentsByTeamId.filterKeys { key -> teams.any { it.id == key } }
            pendingFriendRequests = resolveContactsPendingRequests(snapshot.pendingFriendRequests)
            ContactsTabBadgeSync.setPendingFriendRequestCount(pendingFriendRequests.size)
            persistContactsCache()
        })
    }

    /**
     * True if any of the five lists or maps has entries. refresh uses it to skip the loading
     * indicator while earlier or cached data is visible.
     */
    private fun hasRenderableContactsData(): Boolean {
        return friends.isNotEmpty() ||
            groups.isNotEmpty() ||
            teams.isNotEmpty() ||
            teamAgentsByTeamId.isNotEmpty() ||
            pendingFriendRequests.isNotEmpty()
    }

    /**
     * Loads members for one team and replaces that team's entry in teamAgentsByTeamId. Other
     * teams' entries stay as they are. The trimmed id is both the request argument and the map
     * key.
     */
    fun refreshTeamAgents(teamId: String) {
        if (!AuthState.hasSession()) {
            return
        }
        // A blank id after trimming is ignored silently, with no error emitted.
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isBlank()) {
            return
        }
        // The id travels with the response as a pair, so onSuccess stores it under the id that was
        // requested.
        launch(showLoading = false, block = {
            val userId = AuthState.userId()
            normalizedTeamId to api.getTeamMembers(userId, normalizedTeamId)
        }, onSuccess = { resolved ->
            val (resolvedTeamId, response) = resolved
            teamAgentsByTeamId = teamAgentsByTeamId + (resolvedTeamId to response.toAgentMembers())
            persistContactsCache()
        })
    }

    /**
     * Creates a team with the trimmed name. On success it starts a quiet refresh and then hands
     * the created team to the optional callback.
     */
    fun createTeam(name: String, onSuccess: ((Team) -> Unit)? = null) {
        if (!AuthState.hasSession()) {
            return
        }
        val normalized = name.trim()
        // A blank name reports a localized error instead of calling the API. A missing session
        // returns silently.
        if (normalized.isBlank()) {
            emitError(L10n.text(R.string.pages_friends_team_name_required))
            return
        }
        launch(showLoading = false, block = {
            api.createTeam(AuthState.userId(), normalized)
        }, onSuccess = { createdTeam ->
            refresh(showLoading = false)
            onSuccess?.invoke(createdTeam)
        })
    }

    /**
     * Lets the UI push an arbitrary message through the same error channel the view model uses.
     */
    fun notify(message: String) {
        emitError(message)
    }

    /**
     * Sends a request with the trimmed target id and trimmed message, then refreshes so pending
     * state is reloaded.
     */
    fun sendFriendRequest(friendId: String, message: String) {
        val target = friendId.trim()
        // The id check runs before the session check, so a blank id reports an error even without
        // a session.
        if (target.isBlank()) {
            emitError(L10n.text(R.string.pages_conversationlist_friend_id_required))
            return
        }
        if (!AuthState.hasSession()) {
            return
        }
        launch(block = {
            api.sendFriendRequest(AuthState.userId(), target, message.trim())
        }, onSuccess = {
            refresh(showLoading = false)
        })
    }

    /**
     * Updates a remark through one of two endpoints. Lobster targets get their basic info updated,
     * and everyone else gets a friend remark. On success the local list is patched; when no local
     * entry matched, a refresh runs instead.
     */
    fun updateRemark(friendId: String, remark: String) {
        if (!AuthState.hasSession()) {
            return
        }
        val target = friendId.trim()
        if (target.isBlank()) {
            return
        }
        // The local friend is looked up inside the block. A fresh lobster list is fetched to
        // detect lobster targets that are missing from the local list.
        launch(showLoading = false, block = {
            val userId = AuthState.userId()
            val targetFriend = friends.firstOrNull { isSamePeerAccount(it.userId.orEmpty(), target) }
            val lobsterProfile = runCatching {
                // A failed lobster lookup yields null instead of failing the update, so the target
                // can still be handled by its local entry or as a regular friend.
                api.getLobsters(userId).firstOrNull { isSameLobsterTarget(it, target) }
            }.getOrNull()
            val shouldUpdateLobsterProfile =
                (targetFriend != null && isLobsterFriendEntry(targetFriend)) || lobsterProfile != null
            if (shouldUpdateLobsterProfile) {
                // The id sent is the matched profile id, else the local friend's userId, else the
                // raw target, each trimmed.
                val lobsterId = lobsterProfile?.id?.trim().orEmpty()
                    .ifBlank { targetFriend?.userId?.trim().orEmpty() }
                    .ifBlank { target }
                api.updateLobsterBasicInfo(lobsterId, remark.trim())
                // For lobsters, the local copy sets both nickname and remark to the new text. The
                // aliases let onSuccess find every local entry that refers to the same lobster.
                FriendRemarkUpdateResult(
                    target = targetFriend?.copy(nickname = remark.trim(), remark = remark.trim()),
                    aliases = buildLobsterRemarkAliases(target, lobsterProfile)
                )
            } else {
                api.updateFriendRemark(userId, target, remark.trim())
                // For regular friends the entry is returned unchanged and the aliases stay empty.
                // onSuccess applies the remark and falls back to matching the raw target.
                FriendRemarkUpdateResult(target = targetFriend)
            }
        }, onSuccess = { result ->
            val updated = result.target
            if (updated != null) {
                // Every friend whose userId matches any alias gets the new remark as both nickname
                // and remark.
                val aliases = result.aliases.ifEmpty { setOf(target) }
                friends = friends.map { friend ->
                    if (aliases.any { isSamePeerAccount(friend.userId.orEmpty(), it) }) {
                        friend.copy(nickname = remark.trim(), remark = remark.trim())
                    } else {
                        friend
                    }
                }.sortedWith(compareByDescending<Friend> { isLobsterFriendEntry(it) }.thenBy { it.nickname })
                persistContactsCache()
            } else {
                refresh(showLoading = false)
            }
        })
    }

    /**
     * Deletes a friend or lobster, removes matching local entries, persists the shortened list and
     * then refreshes.
     */
    fun deleteFriend(friendId: String) {
        if (!AuthState.hasSession()) {
            return
        }
        val target = friendId.trim()
        if (target.isBlank()) {
            return
        }
        // The entry is captured before launch, so the lobster-or-regular decision uses the list as
        // it was when the call was made.
        val targetFriend = friends.firstOrNull { isSamePeerAccount(it.userId.orEmpty(), target) }
        launch(showLoading = false, block = {
            if (targetFriend != null && isLobsterFriendEntry(targetFriend)) {
                // Lobster deletion keys on the entry's id field, not its userId, and a blank id
                // fails the block through error().
                val lobsterTargetId = targetFriend.id.trim()
                if (lobsterTargetId.isBlank()) {
                    error(L10n.text(R.string.common_error_unknown))
                }
                var deleteError: Throwable? = null
                var deleted = false
                // Candidates are tried in order until one delete succeeds. Only the first failure
                // is kept, so that error is the one rethrown when every candidate fails.
                for (candidate in buildLobsterDeleteCandidates(lobsterTargetId)) {
                    try {
                        api.deleteLobster(AuthState.userId(), candidate)
                        deleted = true
                        break
                    } catch (error: Throwable) {
                        if (deleteError == null) {
                            deleteError = error
                        }
                    }
                }
                if (!deleted) {
                    // An empty candidate list never sets deleted, so it ends up here with the
                    // generic localized error.
                    throw deleteError ?: IllegalStateException(L10n.text(R.string.common_error_unknown))
                }
            } else {
                // Regular friends are deleted by the trimmed target id, not by the stored entry.
                api.deleteFriend(AuthState.userId(), target)
            }
        }, onSuccess = {
            friends = friends.filterNot { isSamePeerAccount(it.userId.orEmpty(), target) }
            persistContactsCache()
            refresh(showLoading = false)
        })
    }

    /**
     * Each deletion update removes at most one kind of entry. Lobster friends are checked first,
     * then groups, then teams, and each match persists immediately.
     */
    private fun observeConversationDelete() {
        viewModelScope.launch {
            ConversationUiSync.observeDeleteUpdates().collect { update ->
                val conversationId = update.conversationId
                // Matching uses both the trimmed conversation id and its normalizeEntityId form,
                // with blanks and duplicates removed.
                val candidates = listOf(
                    conversationId?.trim().orEmpty(),
                    normalizeEntityId(conversationId.orEmpty().trim())
                )
                    .filter { it.isNotBlank() }
                    .distinct()
                if (candidates.isEmpty()) {
                    return@collect
                }

                // Only lobster entries are removed here; regular friends sharing the id are left
                // in place.
                val removedLobsterFriends = friends.filter { friend ->
                    isLobsterFriendEntry(friend) &&
                        candidates.any { isSamePeerAccount(friend.userId.orEmpty(), it) }
                }
                if (removedLobsterFriends.isNotEmpty()) {
                    friends = friends.filterNot { friend ->
                        isLobsterFriendEntry(friend) &&
                            candidates.any { isSamePeerAccount(friend.userId.orEmpty(), it) }
                    }
                    persistContactsCache()
                    // After lobster or team removals a refresh reconciles with the server. Group
                    // removals only persist and return.
                    refresh(showLoading = false)
                    return@collect
                }

                val removedGroups = groups.filter { group ->
                    candidates.any { candidateId -> isSameGroupConversation(group, candidateId) }
                }
                if (removedGroups.isNotEmpty()) {
                    groups = groups.filterNot { group ->
                        candidates.any { candidateId -> isSameGroupConversation(group, candidateId) }
                    }
                    persistContactsCache()
                    return@collect
                }

                // A team matches when its raw id or its group-normalized id equals a candidate,
                // ignoring case. The matched ids are collected so teams and their agent entries
                // are dropped together.
                val removedTeamIds = teams
                    .filter { team ->
                        candidates.any { candidateId ->
                            team.id.equals(candidateId, ignoreCase = true) ||
                                normalizeGroupConversationId(team.id).equals(candidateId, ignoreCase = true)
                        }
                    }
                    .mapTo(linkedSetOf()) { it.id }
                if (removedTeamIds.isEmpty()) {
                    return@collect
                }

                teams = teams.filterNot { it.id in removedTeamIds }
                teamAgentsByTeamId = teamAgentsByTeamId - removedTeamIds
                persistContactsCache()
                refresh(showLoading = false)
            }
        }
    }

    /**
     * Fills empty lists from the per-user cache. With force, it overwrites them even when they
     * already hold data. refresh calls it without force.
     */
    private fun restoreContactsCacheIfNeeded(force: Boolean = false) {
        if (!AuthState.hasSession()) {
            return
        }
        val hasInMemoryContacts = friends.isNotEmpty() ||
            groups.isNotEmpty() ||
            teams.isNotEmpty() ||
            teamAgentsByTeamId.isNotEmpty() ||
            pendingFriendRequests.isNotEmpty()
        // When anything is already in memory, the cache is not read and only the badge count is
        // re-published.
        if (!force && hasInMemoryContacts) {
            ContactsTabBadgeSync.setPendingFriendRequestCount(pendingFriendRequests.size)
            return
        }
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            return
        }
        val cacheText = ApiCacheManager.getContactsCache(userId)
        // A blank cache text counts as no cache. clearContactsStateForRealMode writes exactly such
        // blank text.
        if (cacheText.isBlank()) {
            return
        }
        // Unparseable or null JSON is dropped silently and leaves state untouched.
        val snapshot = runCatching { gson.fromJson(cacheText, ContactsCacheSnapshot::class.java) }.getOrNull() ?: return
        // Visible teams are recomputed from the cached teams and groups rather than trusted as
        // stored.
        val cachedTeams = TeamLobsterVisibility.filterVisibleTeams(snapshot.teams, snapshot.groups)
        if ((force || friends.isEmpty()) && snapshot.friends.isNotEmpty()) {
            // Cached friends go through the same duplicate suppression and personal filter as a
            // live refresh, using every cached team.
            friends = TeamLobsterVisibility.filterPersonalFriends(
                suppressDuplicateFailedLobsterFriends(snapshot.friends),
                snapshot.teams
            )
        }
        if ((force || groups.isEmpty()) && snapshot.groups.isNotEmpty()) {
            groups = snapshot.groups
        }
        if ((force || teams.isEmpty()) && cachedTeams.isNotEmpty()) {
            teams = cachedTeams
        }
        val cachedResolvedPendingRequests = resolveContactsPendingRequests(snapshot.pendingFriendRequests)
        if ((force || pendingFriendRequests.isEmpty()) && cachedResolvedPendingRequests.isNotEmpty()) {
            pendingFriendRequests = cachedResolvedPendingRequests
            ContactsTabBadgeSync.setPendingFriendRequestCount(pendingFriendRequests.size)
        }
        if ((force || teamAgentsByTeamId.isEmpty()) && snapshot.teamAgentsByTeamId.isNotEmpty()) {
            // Agent entries are limited to teams now in state, else to the cached visible teams.
            // If both are empty, every cached entry is kept.
            val allowedTeamIds = (if (teams.isNotEmpty()) teams else cachedTeams)
                .map { it.id }
                .toSet()
            teamAgentsByTeamId = snapshot.teamAgentsByTeamId.filterKeys { teamId ->
                allowedTeamIds.isEmpty() || teamId in allowedTeamIds
            }
        }
        // Runs even when nothing was restored, so the badge always matches the current pending
        // list.
        ContactsTabBadgeSync.setPendingFriendRequestCount(pendingFriendRequests.size)
    }

    /**
     * Serializes the current state on the calling thread, then writes both caches on
     * Dispatchers.IO. The JSON reflects the state at call time even if it changes before the write
     * runs.
     */
    private fun persistContactsCache() {
        if (!AuthState.hasSession()) {
            return
        }
        val userId = AuthState.userId().trim()
        if (userId.isBlank()) {
            return
        }
        // If the full snapshot cannot be serialized, nothing is written, including the groups
        // cache.
        val snapshot = runCatching {
            gson.toJson(
                ContactsCacheSnapshot(
                    friends = friends,
                    groups = groups,
                    teams = teams,
                    teamAgentsByTeamId = teamAgentsByTeamId,
                    pendingFriendRequests = pendingFriendRequests,
                    cachedAt = System.currentTimeMillis()
                )
            )
        }.getOrNull() ?: return
        val groupsSnapshot = runCatching {
            gson.toJson(
                ContactGroupsCacheSnapshot(
                    groups = groups,
                    cachedAt = System.currentTimeMillis()
                )
            )
        }.getOrNull()
        // The groups cache is written only when its own serialization produced non-blank text.
        viewModelScope.launch(Dispatchers.IO) {
            ApiCacheManager.saveContactsCache(userId, snapshot)
            if (!groupsSnapshot.isNullOrBlank()) {
                ApiCacheManager.saveContactGroupsCache(userId, groupsSnapshot)
            }
        }
    }

    fun handleFriendRequest(todoId: String, action: String) {
        if (!AuthState.hasSession()) {
            return
        }
        launch(showLoading = false, block = {
            tasksApi.handleTodo(AuthState.userId(), todoId, action)
        }, onSuccess = {
            refresh(showLoading = false)
        })
    }

    /**
     * Builds the friend list from lobster profiles plus the regular friends. Lobster entries from
     * the server friend list are used only for lookup, so one without a matching profile is
     * dropped.
     */
    private fun mergeFriendAndLobsters(
        friendList: List<Friend>,
        lobsterProfiles: List<ClawProfile>
    ): List<Friend> {
        val regularFriends = friendList.filterNot { isLobsterFriendEntry(it) }
        val lobsterFriends = friendList.filter { isLobsterFriendEntry(it) }

        val lobsterFriendMap = lobsterFriends.associateBy { normalizeEntityId(it.userId.orEmpty()) }
        // Seeded with regular friend ids, so a profile whose normalized id matches a regular
        // friend is skipped. Later duplicate profiles are skipped the same way, keeping the first.
        val existedFriendIds = regularFriends.mapTo(linkedSetOf()) {
            normalizeEntityId(it.userId.orEmpty())
        }

        val mergedLobsterFriends = lobsterProfiles.mapNotNull { profile ->
            val lobsterId = profile.id.orEmpty().trim()
            if (lobsterId.isBlank()) return@mapNotNull null
            val lobsterStatus = normalizeLobsterStatus(profile.status)
            // Profiles that normalize to inactive or deleted never become entries. Any
            // unrecognized status normalizes to inactive.
            if (lobsterStatus == "inactive" || lobsterStatus == "deleted") {
                return@mapNotNull null
            }

            val normalizedId = normalizeEntityId(lobsterId)
            if (!existedFriendIds.add(normalizedId)) {
                return@mapNotNull null
            }

            // The server's lobster friend entry with the same normalized id supplies fallbacks for
            // id, userId, userCode, nickname, avatar, type and remark.
            val matched = lobsterFriendMap[normalizedId]
            val userCode = matched?.userCode?.trim().orEmpty().ifBlank {
                lobsterId.removePrefix("lobster_").removePrefix("claw_").removePrefix("").ifBlank { lobsterId }
            }

            // The nickname comes from the profile name, else the matched nickname, else the
            // derived userCode.
            val displayNickname = profile.name.orEmpty().trim().ifBlank {
                matched?.nickname?.trim().orEmpty().ifBlank { userCode }
            }

            val lobsterType = profile.lobsterType.orEmpty().trim().lowercase()
            val derivedPublicAgentAvatar = PublicAgentAvatarSync.avatarFor(profile.publicAgentId)
            val normalizedType = when {
                lobsterType.isBlank() -> matched?.userType?.trim().orEmpty().ifBlank { "lobster" }
                lobsterType.startsWith("lobster") ||
                    lobsterType.startsWith("claw") ||
                    lobsterType.startsWith("") -> lobsterType
                else -> "lobster_$lobsterType"
            }
            // The avatar comes from the public agent's avatar first, then the profile avatar, then
            // the matched entry's avatar.
            Friend(
                id = matched?.id?.trim().orEmpty().ifBlank { "lobster_$normalizedId" },
                userId = matched?.userId?.trim().orEmpty().ifBlank { lobsterId },
                userCode = userCode,
                nickname = displayNickname,
                avatar = derivedPublicAgentAvatar
                    .ifBlank { profile.avatarUrl.orEmpty().trim() }
                    .ifBlank { matched?.avatar?.trim().orEmpty() },
                userType = normalizedType,
                lobsterType = profile.lobsterType.orEmpty().trim(),
                lobsterStatus = lobsterStatus,
                publicAgentId = profile.publicAgentId,
                isShareable = profile.isShareable,
                remark = matched?.remark.orEmpty()
            )
        }.sortedBy {
            // sortedBy is stable, so within each status bucket the profile order is kept. The
            // buckets are failed first, then creating, then the rest.
            when (it.lobsterStatus) {
                "failed" -> 0
                "creating" -> 1
                else -> 2
            }
        }

        // Lobster entries come before regular friends, whose server order is unchanged.
        return mergedLobsterFriends + regularFriends
    }

    // Hides failed lobster entries shadowed by a completed one with the same name, and deleted
    // entries shadowed by a completed or creating one with the same name or id.
    private fun suppressDuplicateFailedLobsterFriends(items: List<Friend>): List<Friend> {
        // Without lobster entries there is nothing to shadow, so the list is returned as is.
        if (items.isEmpty()) {
            return items
        }
        val lobsterFriends = items.filter { isLobsterFriendEntry(it) }
        if (lobsterFriends.isEmpty()) {
            return items
        }
        // Name keys are built with resolveLobsterFriendNameKey. For example, a completed lobster
        // named Alpha and a failed one remarked alpha share the key alpha, so the failed one is
        // hidden.
        val completedNameKeys = lobsterFriends
            .filter { normalizeLobsterStatus(it.lobsterStatus) == "completed" }
            .mapNotNull { friend -> resolveLobsterFriendNameKey(friend).takeIf(String::isNotBlank) }
            .toSet()
        val deleteSuppressedNameKeys = lobsterFriends
            .filter { normalizeLobsterStatus(it.lobsterStatus).let { status -> status == "completed" || status == "creating" } }
            .mapNotNull { friend -> resolveLobsterFriendNameKey(friend).takeIf(String::isNotBlank) }
            .toSet()
        // Deleted entries can also be shadowed by a live entry with the same lowercased normalized
        // userId, even if their names differ.
        val deleteSuppressedUserIds = lobsterFriends
            .filter { normalizeLobsterStatus(it.lobsterStatus).let { status -> status == "completed" || status == "creating" } }
            .mapNotNull { friend -> normalizeEntityId(friend.userId.orEmpty()).lowercase().takeIf(String::isNotBlank) }
            .toSet()
        if (
            completedNameKeys.isEmpty() &&
            deleteSuppressedNameKeys.isEmpty() &&
            deleteSuppressedUserIds.isEmpty()
        ) {
            return items
        }
        // Non-lobster entries are never removed, and lobster entries that are neither failed nor
        // deleted are always kept.
        return items.filterNot { friend ->
            if (!isLobsterFriendEntry(friend)) {
                return@filterNot false
            }
            when (normalizeLobsterStatus(friend.lobsterStatus)) {
                "failed" -> {
                    val nameKey = resolveLobsterFriendNameKey(friend)
                    nameKey.isNotBlank() && nameKey in completedNameKeys
                }
                "deleted" -> {
                    val nameKey = resolveLobsterFriendNameKey(friend)
                    val userId = normalizeEntityId(friend.userId.orEmpty()).lowercase()
                    (nameKey.isNotBlank() && nameKey in deleteSuppressedNameKeys) ||
                        (userId.isNotBlank() && userId in deleteSuppressedUserIds)
                }
                else -> false
            }
        }
    }

    /**
     * The key is the first non-blank of remark, nickname, userCode and userId, lowercased, or
     * empty when all are blank.
     */
    private fun resolveLobsterFriendNameKey(friend: Friend): String {
        return friend.remark.orEmpty().trim()
            .ifBlank { friend.nickname.orEmpty().trim() }
            .ifBlank { friend.userCode.orEmpty().trim() }
            .ifBlank { friend.userId.orEmpty().trim() }
            .lowercase()
    }

    /**
     * Classifies an entry by substrings of its lowercased userType or by a lobster_ userId prefix.
     */
    private fun isLobsterFriendEntry(friend: Friend): Boolean {
        val type = friend.userType.orEmpty().trim().lowercase()
        return type.contains("lobster") ||
            type.contains("claw") ||
            type.contains("") ||
            friend.userId.orEmpty().startsWith("lobster_")
    }

    // Strips one known id prefix; the first two prefixes are stripped recursively.
    private fun normalizeEntityId(rawId: String): String {
        // Blank input returns an empty string, which isSamePeerAccount and isSameLobsterTarget
        // treat as never matching.
        val value = rawId.trim()
        if (value.isBlank()) return ""
        return when {
            value.startsWith("", ignoreCase = true) -> normalizeEntityId(value.substring(4))
            value.startsWith("", ignoreCase = true) -> normalizeEntityId(value.substring(3))
            value.startsWith("lobster_", ignoreCase = true) -> value.substring(8)
            value.startsWith("claw_", ignoreCase = true) -> value.substring(5)
            value.startsWith("", ignoreCase = true) -> value.substring(4)
            value.startsWith("user_", ignoreCase = true) -> value.substring(5)
            else -> value
        }
    }

    /**
     * A profile matches when either its id or its botId normalizes to the target's normalized
     * form, ignoring case.
     */
    private fun isSameLobsterTarget(profile: ClawProfile, targetId: String): Boolean {
        val normalizedTarget = normalizeEntityId(targetId)
        if (normalizedTarget.isBlank()) {
            return false
        }
        return listOf(profile.id, profile.botId).any { rawId ->
            normalizeEntityId(rawId.orEmpty()).equals(normalizedTarget, ignoreCase = true)
        }
    }

    /**
     * Collects the forms the remark target may take, drawn from the requested id and the profile's
     * id and botId, so onSuccess can patch every matching entry.
     */
    private fun buildLobsterRemarkAliases(targetId: String, lobsterProfile: ClawProfile?): Set<String> {
        return linkedSetOf<String>().apply {
            addLobsterRemarkAliases(targetId)
            addLobsterRemarkAliases(lobsterProfile?.id.orEmpty())
            addLobsterRemarkAliases(lobsterProfile?.botId.orEmpty())
        }
    }

    /**
     * Adds the raw id, its normalized form and prefixed variants. The set absorbs repeats, and a
     * blank raw or normalized id stops early.
     */
    private fun MutableSet<String>.addLobsterRemarkAliases(rawId: String) {
        val value = rawId.trim()
        if (value.isBlank()) {
            return
        }
        add(value)
        val normalized = normalizeEntityId(value)
        if (normalized.isBlank()) {
            return
        }
        add(normalized)
        add("lobster_$normalized")
        add("$normalized")
        add("claw_$normalized")
        add("$normalized")
        add("$normalized")
    }

    /**
     * A null target tells updateRemark's onSuccess to refresh instead of patching the list
     * locally.
     */
    private data class FriendRemarkUpdateResult(
        val target: Friend?,
        val aliases: Set<String> = emptySet()
    )

    /**
     * Returns the raw id, its normalized form and a lobster_-prefixed form in that order, without
     * duplicates. deleteFriend tries them one by one.
     */
    private fun buildLobsterDeleteCandidates(rawId: String): List<String> {
        val value = rawId.trim()
        if (value.isBlank()) return emptyList()
        val normalized = normalizeEntityId(value)
        return linkedSetOf<String>().apply {
            add(value)
            if (normalized.isNotBlank()) {
                add(normalized)
                add("lobster_$normalized")
            }
        }.toList()
    }

    /**
     * Compares normalized ids ignoring case. Two blank forms never count as the same account.
     */
    private fun isSamePeerAccount(first: String, second: String): Boolean {
        val left = normalizeEntityId(first)
        val right = normalizeEntityId(second)
        return left.isNotBlank() && right.isNotBlank() && left.equals(right, ignoreCase = true)
    }

    /**
     * For example, a group with id 42 and imGroupId GROUP_42 yields aliases 42 and group_42. A
     * conversation id group_42 normalizes to 42, which matches.
     */
    private fun isSameGroupConversation(group: GroupInfo, conversationId: String): Boolean {
        val normalizedTarget = normalizeGroupConversationId(conversationId)
        if (normalizedTarget.isBlank()) {
            return false
        }
        return buildGroupConversationAliases(group.id, group.imGroupId).any { candidate ->
            candidate == normalizedTarget
        }
    }

    /**
     * Each raw id contributes its lowercased text and its group-normalized form, and blanks are
     * dropped.
     */
    private fun buildGroupConversationAliases(vararg rawIds: String): Set<String> {
        return rawIds.flatMap { rawId ->
            val value = rawId.trim()
            listOf(
                value.lowercase(),
                normalizeGroupConversationId(value)
            )
        }.filter { it.isNotBlank() }.toSet()
    }

    /**
     * Strips group prefixes in up to four passes. For example, GROUP_GROUP_abc becomes GROUP_abc,
     * then abc, then stays abc. The result is lowercased.
     */
    private fun normalizeGroupConversationId(value: String): String {
        var current = value.trim()
        if (current.isBlank()) {
            return ""
        }
        repeat(4) {
            current = when {
                current.startsWith("GROUP_", ignoreCase = true) ->
                    current.substring(6).trim()
                current.startsWith("GROUP", ignoreCase = true) ->
                    current.substring(5).trimStart(*charArrayOf()).trim()
                current.startsWith("group_", ignoreCase = true) ->
                    current.substring(6).trim()
                current.startsWith("group", ignoreCase = true) ->
                    current.substring(5).trimStart(*charArrayOf()).trim()
                else -> current
            }
        }
        return current.lowercase()
    }

    /**
     * Folds failed and error into failed, and anything unrecognized becomes inactive.
     * mergeFriendAndLobsters drops inactive entries.
     */
    private fun normalizeLobsterStatus(rawStatus: String?): String {
        return when (LobsterStatus.normalize(rawStatus.orEmpty())) {
            "failed", "error" -> "failed"
            "completed", "" -> "completed"
            "creating" -> "creating"
            "deleted" -> "deleted"
            else -> "inactive"
        }
    }

    /**
     * Besides clearing the lists and badge, it overwrites both caches with empty text,
     * synchronously on the calling thread, when a user id exists.
     */
    private fun clearContactsStateForRealMode() {
        friends = emptyList()
        groups = emptyList()
        teams = emptyList()
        teamAgentsByTeamId = emptyMap()
        pendingFriendRequests = emptyList()
        ContactsTabBadgeSync.setPendingFriendRequestCount(0)
        val userId = AuthState.userId().trim()
        if (userId.isNotBlank()) {
            ApiCacheManager.saveContactsCache(userId, "")
            ApiCacheManager.saveContactGroupsCache(userId, "")
        }
    }

    /**
     * True when AppConfig is not in mock mode. refresh uses it to choose between wiping and
     * restoring the cache.
     */
    private fun ensureRealDataMode(): Boolean {
        return !AppConfig.isMockMode
    }

    /**
     * Returns the list unchanged. Both refresh and cache restore pass pending requests through it
     * before storing them.
     */
    private fun resolveContactsPendingRequests(source: List<TodoItem>): List<TodoItem> {
        return source
    }

}
