/*
 * Drives a contact detail screen. It works out who a target user is and how the signed-in user
 * relates to them: self, own or other lobster, friend, request sent or can add. Inside a group it
 * also works out whether the target's admin role can be toggled, and it exposes all of this as
 * Compose state. load shows a provisional answer at once, taken from a two-level cache or from
 * prefill arguments. It then merges friends, lobsters, group members, a user search and
 * conversations in one background call and writes the merged result back to the cache. The actions
 * use the group and target that the last load stored in activeGroupId and activeTargetUserId. The
 * top-level helpers strip id prefixes and build alias sets, so a lobster reached through different
 * id forms is matched as one target.
 */
package com.peldavo.claw.pages.frienddetail.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.api.FriendsApi
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.friends.model.FriendRemarkSync
import com.google.gson.Gson
import java.util.Locale
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.FriendRemarkUpdate

/**
 * Holds state for one screen only. The detail cache lives in the companion, so it is shared by
 * every instance for the life of the process, and an entry written from one screen is read by the
 * next. api is internal and can be injected; by default it is a fresh FriendsApi.
 */
class FriendDetailViewModel(
    internal val api: FriendsApi = FriendsApi()
) : BaseViewModel() {

    companion object {
        /**
         * Five minutes, or 300,000 ms. An entry whose age equals this exactly is still served: the
         * memory check uses <= and the disk check expires only on >.
         */
        private const val DETAIL_CACHE_TTL_MS = 5 * 60_000L
        /**
         * Caps only the in-memory map. Payloads stored on disk under the namespace are not counted
         * or evicted by this limit.
         */
        private const val DETAIL_CACHE_MAX_ENTRIES = 80
        /**
         * Namespace under which ApiCacheManager keeps the JSON payloads for each user.
         * clearCachedDetailStateForTarget wipes it as a whole.
         */
        private const val DETAIL_CACHE_NAMESPACE = "friend_detail"
        private val cacheGson = Gson()
        /**
         * Guards every read and write of detailCache. Disk reads and writes through
         * ApiCacheManager are done outside this lock.
         */
        private val detailCacheLock = Any()

        // Access-ordered map that drops the least recently used entry once the limit is exceeded.
        private val detailCache = object : LinkedHashMap<String, CachedFriendDetailState>(
            DETAIL_CACHE_MAX_ENTRIES,
            0.75f,
            true
        ) {
            // Returning true after an insertion makes LinkedHashMap drop its head entry. Access
            // order is on, so a get in readCachedDetailState also moves that entry to the tail,
            // and a hit keeps it from being evicted.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, CachedFriendDetailState>?
            ): Boolean {
                return size > DETAIL_CACHE_MAX_ENTRIES
            }
        }

        /**
         * Tries the group-specific key first and the group-less key second, checking memory for
         * both before touching disk. Expired memory entries are removed as they are met. A disk
         * hit is copied back into memory before it is returned, so the next read skips disk.
         * Returns null when both keys miss or are expired, or when the user or target id is blank.
         */
        private fun readCachedDetailState(
            userId: String,
            groupId: String,
            targetUserId: String
        ): CachedFriendDetailState? {
            val keys = detailCacheKeys(userId, groupId, targetUserId)
            // The list is empty only when the user or target id normalizes to blank. In that case
            // detailCacheKey returns "" for both keys, and the blank filter drops them.
            if (keys.isEmpty()) return null
            val now = System.currentTimeMillis()
            // A bare return inside these inline lambdas (synchronized and forEach) leaves
            // readCachedDetailState itself. return@forEach only moves on to the next key.
            synchronized(detailCacheLock) {
                keys.forEach { key ->
                    val cached = detailCache[key] ?: return@forEach
                    if (now - cached.cachedAt <= DETAIL_CACHE_TTL_MS) {
                        return cached
                    }
                    // Once an expired entry is dropped here, the disk lookup below is the only
                    // remaining source for that key.
                    detailCache.remove(key)
                }
            }
            // Disk is read only after every memory lookup has failed. The first key whose payload
            // parses and is still fresh wins.
            keys.forEach { key ->
                val cached = readCachedDetailStateFromDisk(userId, key, now) ?: return@forEach
                synchronized(detailCacheLock) {
                    detailCache[key] = cached
                }
                return cached
            }
            return null
        }

        /**
         * Returns the stored state for one key. Returns null when nothing is stored, when the JSON
         * does not parse into CachedFriendDetailState, or when the entry is older than the TTL.
         */
        private fun readCachedDetailStateFromDisk(
            userId: String,
            key: String,
            now: Long
        ): CachedFriendDetailState? {
            val raw = ApiCacheManager.getUserPayload(
                DETAIL_CACHE_NAMESPACE,
                userId,
                key
            )
            if (raw.isBlank()) return null
            // A malformed payload counts as a miss instead of throwing. It stays on disk until the
            // next write for that key replaces it.
            val cached = runCatching {
                cacheGson.fromJson(raw, CachedFriendDetailState::class.java)
            }.getOrNull() ?: return null
            if (now - cached.cachedAt > DETAIL_CACHE_TTL_MS) {
                // Overwrites the expired payload with an empty string, so the isBlank check above
                // reports later reads as a miss without parsing.
                ApiCacheManager.saveUserPayload(
                    DETAIL_CACHE_NAMESPACE,
                    userId,
                    key,
                    ""
                )
                return null
            }
            return cached
        }

        /**
         * Stamps the state with the current time and stores the same object under both keys, so a
         * later lookup with or without a group id finds it. Memory is updated under the lock
         * first, then each key is saved to disk as JSON. With a blank group the two keys collapse
         * into one, so there is a single write.
         */
        fun writeCachedDetailState(
            userId: String,
            groupId: String,
            targetUserId: String,
            friend: Friend?,
            relation: FriendDetailRelation,
            canToggleAdmin: Boolean,
            targetIsAdmin: Boolean
        ) {
            val state = CachedFriendDetailState(
                friend = friend,
                relation = relation,
                canToggleAdmin = canToggleAdmin,
                targetIsAdmin = targetIsAdmin,
                cachedAt = System.currentTimeMillis()
            )
            val keys = detailCacheKeys(userId, groupId, targetUserId)
            // A blank user or target writes nothing, neither to memory nor to disk.
            if (keys.isEmpty()) return
            synchronized(detailCacheLock) {
                keys.forEach { key ->
                    detailCache[key] = state
                }
            }
            keys.forEach { key ->
                ApiCacheManager.saveUserPayload(
                    DETAIL_CACHE_NAMESPACE,
                    userId,
                    key,
                    cacheGson.toJson(state)
                )
            }
        }

        /**
         * In memory, removes every entry for this user and target whatever its group, by matching
         * the key's user prefix and target suffix. On disk, it clears the user's whole
         * friend_detail namespace, which also drops the stored entries for other targets.
         */
        fun clearCachedDetailStateForTarget(userId: String, targetUserId: String) {
            val normalizedUserId = normalizeCacheUserId(userId)
            val normalizedTarget = normalizeCacheTargetId(targetUserId)
            if (normalizedUserId.isBlank() || normalizedTarget.isBlank()) return
            synchronized(detailCacheLock) {
                // Example: with normalized user "u1" and target "abc", the keys "u1|42|abc" and
                // "u1||abc" are removed, while "u1||abcd" is kept because it does not end with
                // "|abc".
                val prefix = "$normalizedUserId|"
                val suffix = "|$normalizedTarget"
                // filter first copies the matching keys into a list, so the removals below do not
                // change the key set while it is being iterated.
                detailCache.keys
                    .filter { it.startsWith(prefix) && it.endsWith(suffix) }
                    .forEach { detailCache.remove(it) }
            }
            ApiCacheManager.clearUserNamespace(
                DETAIL_CACHE_NAMESPACE,
                userId
            )
        }

        /**
         * The group-specific key comes first and the group-less fallback second. Blank keys are
         * dropped, and when groupId is blank the two identical keys collapse to one through
         * distinct.
         */
        private fun detailCacheKeys(
            userId: String,
            groupId: String,
            targetUserId: String
        ): List<String> {
            return listOf(
                detailCacheKey(userId, groupId, targetUserId),
                detailCacheKey(userId, "", targetUserId)
            )
                .filter { it.isNotBlank() }
                .distinct()
        }

        // Key format: user|group|target; empty when user or target is missing.
        private fun detailCacheKey(
            userId: String,
            groupId: String,
            targetUserId: String
        ): String {
            val normalizedUserId = normalizeCacheUserId(userId)
            val normalizedTarget = normalizeCacheTargetId(targetUserId)
            if (normalizedUserId.isBlank() || normalizedTarget.isBlank()) return ""
            return "$normalizedUserId|${normalizeCacheGroupId(groupId)}|$normalizedTarget"
        }

        private fun normalizeCacheUserId(value: String): String {
            return value.normalizeLookupId().lowercase(Locale.ROOT)
        }

        private fun normalizeCacheTargetId(value: String): String {
            return value.normalizeLookupId().lowercase(Locale.ROOT)
        }

        /**
         * Trims the id, strips a leading GROUP_ or GROUP (then any underscores) and lowercases the
         * rest. The prefix match is case-sensitive. Example: " GROUP_42 " and "GROUP42" both give
         * "42", while "group_42" stays "group_42".
         */
        private fun normalizeCacheGroupId(value: String): String {
            val raw = value.trim()
            if (raw.isBlank()) return ""
            val stripped = when {
                raw.startsWith("GROUP_") -> raw.removePrefix("GROUP_")
                raw.startsWith("GROUP") -> raw.removePrefix("GROUP").trimStart('_')
                else -> raw
            }
            return stripped.trim().lowercase(Locale.ROOT)
        }
    }

    /**
     * The target being shown. It is null before anything is loaded, when the target id is blank
     * and after a delete, and it may be a local placeholder until the background load replaces it.
     */
    var friend by mutableStateOf<Friend?>(null)
        private set

    /**
     * Text bound to the remark input. resolveRemarkInput refills it from load and cache results,
     * and saveRemark stores its trimmed value.
     */
    var remarkInput by mutableStateOf("")
        private set

    /**
     * Defaults to CAN_ADD, which is the only relation from which sendFriendRequest sends. The
     * default is not an answer on its own; read it together with relationResolved.
     */
    var relation by mutableStateOf(FriendDetailRelation.CAN_ADD)
        private set

    /**
     * True once relation holds a value the screen may use. That value may be guessed from group or
     * prefill data, taken from the cache or confirmed by the server.
     */
    var relationResolved by mutableStateOf(false)
        private set

    /**
     * Set by a server result, a cache hit, a completed request or delete, or a blank target. The
     * provisional relations chosen in load leave it false.
     */
    var relationConfirmedByServer by mutableStateOf(false)
        private set

    /**
     * Only the group branch of a load can set this to true, either directly or through a cache
     * entry. Loads outside a group always produce false.
     */
    var canToggleAdmin by mutableStateOf(false)
        private set

    var targetIsAdmin by mutableStateOf(false)
        private set

    /**
     * Together with resolvedTargetUserId, names the trimmed group and target that the shown state
     * belongs to. Both are reset to blank after a delete.
     */
    var resolvedGroupId by mutableStateOf("")
        private set

    var resolvedTargetUserId by mutableStateOf("")
        private set

    /**
     * Once set, every later refresh of the same target treats the request as pending, whatever the
     * search says. It is reset only when load switches to a different group and target pair, and
     * it is rebuilt from a cached REQUEST_SENT relation.
     */
    private var requestSent = false
    /**
     * Group and target of the last load, which the actions read. They are set before any
     * background work starts, so an action sees the new target at once.
     */
    internal var activeGroupId = ""
        private set
    private var activeTargetUserId = ""

    /**
     * Resolves the target in two phases. A synchronous pass shows cached or provisional state
     * straight away, then a background merge replaces it and refreshes the cache. If the same
     * group and target already show a loaded friend with a resolved relation, the cache is skipped
     * and the current state stays until the refresh lands.
     */
    fun load(
        friendId: String,
        groupId: String = "",
        prefillName: String = "",
        prefillAvatar: String = "",
        prefillUserCode: String = "",
        prefillUserType: String = "",
        prefillRemark: String = "",
        prefillIsFriend: Boolean = false
    ) {
        // Without a session nothing is fetched and the screen stays unresolved. The relation and
        // admin flags keep whatever values they had.
        if (!AuthState.hasSession()) {
            friend = null
            relationResolved = false
            relationConfirmedByServer = false
            return
        }
        val targetId = friendId.trim()
        // A blank id is reported as resolved and confirmed with no friend, so the screen stops
        // waiting for an answer that will never come.
        if (targetId.isBlank()) {
            friend = null
            relationResolved = true
            relationConfirmedByServer = true
            canToggleAdmin = false
            targetIsAdmin = false
            return
        }
        val normalizedGroupId = groupId.trim()
        // Compares the new pair with the previous load, ignoring case. Example: a previous
        // "G1#bob" and a new "g1#BOB" count as the same target; without a group the pair is
        // "#bob".
        val sameTarget = "$normalizedGroupId#$targetId".equals(
            "$activeGroupId#$activeTargetUserId",
            ignoreCase = true
        )
        // Also requires the friend currently shown to be this target, compared by normalized id,
        // because a matching pair alone does not prove data for it is on screen.
        val loadedSameTarget = friend != null &&
            friend?.userId.orEmpty().normalizeLookupId()
                .equals(targetId.normalizeLookupId(), ignoreCase = true)
        // Switching targets forgets a request sent from this screen, so it cannot leak into the
        // next target's relation.
        if (!sameTarget) {
            requestSent = false
        }
        activeGroupId = normalizedGroupId
        activeTargetUserId = targetId
        resolvedGroupId = normalizedGroupId
        resolvedTargetUserId = targetId
        // The cache is consulted unless the same target is already shown with a resolved relation.
        // In that case the on-screen state is kept as it is.
        val cachedState = if (!sameTarget || !loadedSameTarget || !relationResolved) {
            readCachedDetailState(
                userId = AuthState.userId(),
                groupId = normalizedGroupId,
                targetUserId = targetId
            )
        } else {
            null
        }
        if (cachedState != null) {
            applyCachedDetailState(cachedState, normalizedGroupId, targetId)
        } else if (!sameTarget || !loadedSameTarget || !relationResolved) {
            relationConfirmedByServer = false
            canToggleAdmin = false
            targetIsAdmin = false
            if (normalizedGroupId.isNotBlank()) {
                relationResolved = true
                relation = if (targetId.equals(AuthState.userId().trim(), ignoreCase = true)) {
                    FriendDetailRelation.SELF
                } else {
                    FriendDetailRelation.CAN_ADD
                }
            } else if (prefillIsFriend && !looksLikeLobsterFromPrefill(prefillUserType, targetId)) {
                relationResolved = true
                relation = FriendDetailRelation.FRIEND
            } else {
                relationResolved = false
            }
        }
        // When the caller passed no remark, the displayName of the newest remark published on
        // FriendRemarkSync for any id form of this target is used instead.
        val cachedRemarkUpdate = latestRemarkUpdateForTarget(targetId)
        val preferredRemark = prefillRemark.trim().ifBlank { cachedRemarkUpdate?.displayName?.trim().orEmpty() }
        // A placeholder friend with isFriend = true is built only when no cache entry was applied,
        // the shown friend is not this target and a remark is known. It also forces FRIEND if
        // relation was still unresolved.
        if (cachedState == null && !loadedSameTarget && preferredRemark.isNotBlank()) {
            val localCode = DisplayNameResolver.resolveDisplayCode(
                prefillUserCode,
                targetId,
                targetId
            )
            // Name and avatar prefer the prefill values, then fall back to the remark and to the
            // avatar of the synced update, so the placeholder always has a name.
            val localName = prefillName.trim().ifBlank { preferredRemark }
            val localAvatar = prefillAvatar.trim().ifBlank { cachedRemarkUpdate?.avatar.orEmpty() }
            val localUserType = prefillUserType.trim()
            friend = Friend(
                targetId,
                targetId,
                userCode = localCode,
                nickname = localName,
                avatar = localAvatar,
                userType = localUserType,
                remark = preferredRemark,
                isFriend = true
            )
            remarkInput = preferredRemark
            if (!relationResolved) {
                relation = FriendDetailRelation.FRIEND
                relationResolved = true
            }
        }
        // The block runs the network merge and returns a FriendDetailLoadResult, which onSuccess
        // copies into state, the remark input and the cache. The getFriends call is not wrapped in
        // runCatching, so its exception leaves the block. Failures of the lobster, group member,
        // search and conversation calls only degrade to empty or null values.
        launch(
            false,
            block = {
                val userId = AuthState.userId()
                val friends = api.getFriends(userId)
                val lobsters = runCatching {
                    // Lobsters are fetched for two uses: syncing the main agent into AuthState,
                    // and deciding whether the target is one of the user's own lobsters. If the
                    // call fails, no lobster matches.
                    api.getLobsters(userId)
                }.getOrDefault(emptyList())
                syncMainAgentCache(lobsters)
                val matchedFriend = friends.firstOrNull {
                    // Friends are matched by normalized id ignoring case, so an entry listed under
                    // a differently formatted id is still found.
                    it.userId.normalizeLookupId()
                        .equals(targetId.normalizeLookupId(), ignoreCase = true)
                }
                val members = if (normalizedGroupId.isBlank()) {
                    emptyList()
                } else {
                    // Members are fetched only when a group is open. The target's entry supplies
                    // code, name, avatar, type and role, and the caller's own entry is used for
                    // the owner check.
                    runCatching {
                        api.getGroupMembers(userId, normalizedGroupId)
                    }.getOrDefault(emptyList())
                }
                val member = findGroupMemberByUserId(members, targetId)
                val needSearch = matchedFriend == null ||
                    matchedFriend.userCode.isNullOrBlank() ||
                    matchedFriend.userCode == matchedFriend.userId ||
                    matchedFriend.nickname.isNullOrBlank() ||
                    matchedFriend.avatar.isNullOrBlank()
                val searched = if (needSearch) {
                    // The search runs only when the friend entry is missing or incomplete: it has
                    // no code, a code equal to the user id, or no name or avatar. Its relation
                    // field also feeds isSearchedFriend and requestFromServer.
                    runCatching {
                        api.searchUser(userId, targetId)
                    }.getOrNull()
                } else {
                    // In the merges that follow, the code comes from the friend entry (unless it
                    // only repeats the user id), then the member, prefill and search, then a code
                    // derived from the id. Name and avatar come from the friend entry, then
                    // prefill, member and search. The name finally falls back to the code or id,
                    // and the avatar to empty.
                    null
                }
                val mergedCode = matchedFriend?.userCode
                    ?.trim()
                    ?.takeIf { it.isNotBlank() && !it.equals(matchedFriend?.userId.orEmpty(), ignoreCase = true) }
                    ?: member?.userCode
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                    ?: prefillUserCode.trim().takeIf { it.isNotBlank() }
                    ?: searched?.userCode?.trim()?.takeIf { it.isNotBlank() }
                    ?: DisplayNameResolver.resolveDisplayCode("", targetId, targetId)
                val mergedName = matchedFriend?.nickname
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: prefillName.trim().takeIf { it.isNotBlank() }
                    ?: member?.nickname
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                    ?: searched?.nickname?.trim()?.takeIf { it.isNotBlank() }
                    ?: mergedCode.ifBlank { targetId }
                val mergedAvatar = matchedFriend?.avatar
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: prefillAvatar.trim().takeIf { it.isNotBlank() }
                    ?: member?.avatar
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                    ?: searched?.avatar?.trim()?.takeIf { it.isNotBlank() }
                    ?: ""
                val isSearchedFriend = matchedFriend == null &&
                    searched?.relation
                        ?.equals("friend", ignoreCase = true) == true
                val mergedRemark = matchedFriend?.remark
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: prefillRemark.trim()
                        .ifBlank {
                            // A remark from prefill or from the latest synced update is kept only
                            // when the target is a friend, either in the list or according to the
                            // search; anyone else gets "". Example: no list entry, search relation
                            // "friend" and an empty prefill give the latest update's displayName
                            // as the remark.
                            latestRemarkUpdateForTarget(targetId)
                                ?.displayName
                                ?.trim()
                                .orEmpty()
                        }
                        .takeIf { isSearchedFriend || matchedFriend != null }
                    ?: ""

                val matchedLobster = lobsters.firstOrNull { isSameLobsterTarget(it, targetId) }
                val mergedUserType = prefillUserType.trim()
                val mergedLobsterType = matchedLobster?.lobsterType
                    ?.trim()
                    .orEmpty()
                    .ifBlank {
                        // The lobster type is taken from the matched lobster, then from the friend
                        // entry. As a last resort it becomes "main" when the prefill user type
                        // mentions main.
                        matchedFriend?.lobsterType
                            ?.trim()
                            .orEmpty()
                            .ifBlank {
                                if (mergedUserType.contains("main", ignoreCase = true)) {
                                    "main"
                                } else {
                                    ""
                                }
                            }
                    }
                val resolvedUserType = when {
                    // A lobster type mentioning main gives "lobster_main", and any matched lobster
                    // gives "lobster". A prefill type mentioning main is kept as it is. Otherwise
                    // the type of the friend entry, then of the member, then of the prefill is
                    // used.
                    mergedLobsterType.contains("main", ignoreCase = true) -> "lobster_main"
                    matchedLobster != null -> "lobster"
                    mergedUserType.contains("main", ignoreCase = true) -> mergedUserType
                    else -> {
                        matchedFriend?.userType
                            ?.trim()
                            .orEmpty()
                            .ifBlank {
                                member?.userType
                                    ?.trim()
                                    .orEmpty()
                                    .ifBlank { mergedUserType }
                            }
                    }
                }
                val requestFromServer = if (requestSent) {
                    true
                } else {
                    // Without a local request, the search relation counts as pending when it is
                    // "requested", "pending" or "request_sent", ignoring case.
                    searched?.relation
                        ?.let {
                            it.equals("requested", ignoreCase = true) ||
                                it.equals("pending", ignoreCase = true) ||
                                it.equals("request_sent", ignoreCase = true)
                        }
                        ?: false
                }

                val mergedFriend = matchedFriend?.copy(
                    userCode = mergedCode,
                    nickname = mergedName,
                    avatar = mergedAvatar,
                    userType = resolvedUserType,
                    lobsterType = mergedLobsterType,
                    remark = mergedRemark,
                    isFriend = true
                ) ?: Friend(
                    targetId,
                    targetId,
                    userCode = mergedCode,
                    nickname = mergedName,
                    avatar = mergedAvatar,
                    userType = resolvedUserType,
                    lobsterType = mergedLobsterType,
                    remark = mergedRemark,
                    isFriend = isSearchedFriend
                )

                val lobsterIds = lobsters.flatMap {
                    // Each lobster contributes its bare id and bare bot id, so the ownership check
                    // matches whichever id form the target uses. A friend matched in the list is
                    // copied with isFriend forced to true; otherwise the new Friend takes isFriend
                    // from the search alone.
                    listOf(
                        normalizeLobsterId(it.id),
                        normalizeLobsterId(it.botId)
                    )
                }.filter { it.isNotBlank() }.toSet()
                val isLobster = isLikelyLobster(
                    userType = member?.userType.orEmpty().ifBlank { resolvedUserType },
                    userId = targetId,
                    ownLobsterIds = lobsterIds
                )
                if (normalizedGroupId.isBlank()) {
                    // Outside a group the result is final here. The checks run in priority order:
                    // self beats lobster, an own lobster beats another lobster, any lobster beats
                    // friendship, and friendship beats a pending request. Example: a friend whose
                    // type contains "bot" but whose id is not among the user's lobsters becomes
                    // OTHER_LOBSTER, not FRIEND.
                    val detailRelation = when {
                        targetId.equals(userId, ignoreCase = true) -> FriendDetailRelation.SELF
                        isLobster && lobsterIds.any { it.equals(normalizeLobsterId(targetId), ignoreCase = true) } ->
                            FriendDetailRelation.OWN_LOBSTER
                        isLobster -> {
                            FriendDetailRelation.OTHER_LOBSTER
                        }
                        mergedFriend.isFriend -> FriendDetailRelation.FRIEND
                        requestFromServer -> FriendDetailRelation.REQUEST_SENT
                        else -> FriendDetailRelation.CAN_ADD
                    }
                    // return@launch leaves only the block lambda and hands this value to
                    // onSuccess. The admin flags stay false because there is no group.
                    return@launch FriendDetailLoadResult(
                        friend = mergedFriend,
                        relation = detailRelation,
                        canToggleAdmin = false,
                        targetIsAdmin = false
                    )
                }
                val conversationIds = runCatching {
                    // In a group, the ids of LOBSTER conversations are added to the user's own
                    // lobster ids before the lobster and ownership checks run again. A lobster the
                    // user has a conversation with therefore also counts as OWN_LOBSTER.
                    api.getConversations(userId)
                }.getOrDefault(emptyList())
                    .filter { it.conversationType == ConversationType.LOBSTER }
                    .map { normalizeLobsterId(it.id) }
                    .filter { it.isNotBlank() }
                    .toSet()
                val allLobsterIds = (conversationIds + lobsterIds)
                val finalIsLobster = isLikelyLobster(
                    userType = member?.userType.orEmpty().ifBlank { resolvedUserType },
                    userId = targetId,
                    ownLobsterIds = allLobsterIds
                )
                val detailRelation = when {
                    // Uses the same priority order as the branch outside a group, with the widened
                    // id set. Toggling admin then needs all of these: the caller's role is owner,
                    // the target is someone else, the target's role is not owner, and the target
                    // is not a lobster. A missing caller member gives false, while a missing
                    // target member passes the owner test. targetIsAdmin is true only for the role
                    // admin.
                    targetId.equals(userId, ignoreCase = true) -> FriendDetailRelation.SELF
                    finalIsLobster && allLobsterIds.any { it.equals(normalizeLobsterId(targetId), ignoreCase = true) } ->
                        FriendDetailRelation.OWN_LOBSTER
                    finalIsLobster -> FriendDetailRelation.OTHER_LOBSTER
                    mergedFriend.isFriend -> FriendDetailRelation.FRIEND
                    requestFromServer -> FriendDetailRelation.REQUEST_SENT
                    else -> FriendDetailRelation.CAN_ADD
                }
                val me = findGroupMemberByUserId(members, userId)
                val canToggle = me?.role.equals("owner", ignoreCase = true) &&
                    !targetId.equals(userId, ignoreCase = true) &&
                    !member?.role.equals("owner", ignoreCase = true) &&
                    !finalIsLobster
                FriendDetailLoadResult(
                    friend = mergedFriend,
                    relation = detailRelation,
                    canToggleAdmin = canToggle,
                    targetIsAdmin = member?.role.equals("admin", ignoreCase = true)
                )
            },
            onSuccess = { result ->
                relation = result.relation
                canToggleAdmin = result.canToggleAdmin
                targetIsAdmin = result.targetIsAdmin
                relationResolved = true
                relationConfirmedByServer = true
                friend = result.friend
                remarkInput = resolveRemarkInput(
                    relation = result.relation,
                    friend = result.friend
                )
                resolvedGroupId = normalizedGroupId
                resolvedTargetUserId = targetId
                writeCachedDetailState(
                    userId = AuthState.userId(),
                    groupId = normalizedGroupId,
                    targetUserId = targetId,
                    friend = result.friend,
                    relation = result.relation,
                    canToggleAdmin = result.canToggleAdmin,
                    targetIsAdmin = result.targetIsAdmin
                )
            }
        )
    }

    /**
     * Applies a cache hit as if it were a server answer, so the relation is marked resolved and
     * confirmed. requestSent is rebuilt from the cached relation, so the background refresh keeps
     * reporting a pending request.
     */
    private fun applyCachedDetailState(
        cachedState: CachedFriendDetailState,
        normalizedGroupId: String,
        targetId: String
    ) {
        friend = cachedState.friend
        relation = cachedState.relation
        relationResolved = true
        relationConfirmedByServer = true
        canToggleAdmin = cachedState.canToggleAdmin
        targetIsAdmin = cachedState.targetIsAdmin
        remarkInput = resolveRemarkInput(
            relation = cachedState.relation,
            friend = cachedState.friend
        )
        resolvedGroupId = normalizedGroupId
        resolvedTargetUserId = targetId
        requestSent = cachedState.relation == FriendDetailRelation.REQUEST_SENT
    }

    fun updateRemarkInput(value: String) {
        remarkInput = value
    }

    /**
     * Sends a request only from CAN_ADD. The target is the last loaded one, or the shown friend's
     * id when none is active. The source is "group" when the screen was opened from a group and
     * "search" otherwise, and the message is empty. On success the relation becomes REQUEST_SENT,
     * it is cached for this group and target, and the localized success text goes out through
     * emitError.
     */
    fun sendFriendRequest() {
        if (!AuthState.hasSession()) return
        if (relation != FriendDetailRelation.CAN_ADD) return
        val target = activeTargetUserId.trim().ifBlank { friend?.userId.orEmpty() }
        if (target.isBlank()) return

        launch(
            false,
            block = {
                val userId = AuthState.userId()
                val source = if (activeGroupId.isNotBlank()) "group" else "search"
                api.sendFriendRequest(
                    userId = userId,
                    friendId = target,
                    message = "",
                    source = source
                )
            },
            onSuccess = {
                requestSent = true
                relation = FriendDetailRelation.REQUEST_SENT
                relationResolved = true
                relationConfirmedByServer = true
                writeCachedDetailState(
                    userId = AuthState.userId(),
                    groupId = activeGroupId,
                    targetUserId = target,
                    friend = friend,
                    relation = FriendDetailRelation.REQUEST_SENT,
                    canToggleAdmin = canToggleAdmin,
                    targetIsAdmin = targetIsAdmin
                )
                emitError(L10n.text(R.string.pages_friendadd_send_success))
            }
        )
    }

    /**
     * Flips the target's admin role in the active group. desired is computed before the call, and
     * targetIsAdmin changes only in onSuccess.
     */
    fun toggleAdmin() {
        if (!AuthState.hasSession()) return
        if (!canToggleAdmin) return
        val groupId = activeGroupId.trim()
        val target = activeTargetUserId.trim().ifBlank { friend?.userId.orEmpty() }
        if (groupId.isBlank() || target.isBlank()) return
        val desired = !targetIsAdmin
        launch(
            false,
            block = {
                val userId = AuthState.userId()
                api.setGroupAdmin(
                    userId = userId,
                    groupId = groupId,
                    targetUserId = target,
                    isAdmin = desired
                )
            },
            onSuccess = {
                targetIsAdmin = desired
            }
        )
    }

    /**
     * Saves remarkInput for a friend or a lobster. For a lobster, the remark is written as the
     * lobster's nickname and the updated Friend is built locally along with its alias ids. For a
     * person, the remark is saved and the friend list is read again to get the server's copy.
     * onSuccess updates state and cache, publishes the change on FriendRemarkSync for other
     * readers such as latestRemarkUpdateForTarget, and then calls onDone.
     */
    fun saveRemark(onDone: () -> Unit = FriendDetailSaveRemarkCallback) {
        val target = friend ?: return
        val initialTargetIsLobster = target.isLobsterEntry() ||
            relation == FriendDetailRelation.OWN_LOBSTER ||
            relation == FriendDetailRelation.OTHER_LOBSTER
        // Only friends and lobsters can carry a remark; any other target returns without a call.
        if (!target.isFriend && !initialTargetIsLobster) return
        if (!AuthState.hasSession()) return
        // Trimmed once before launch, so the request and the state set in onSuccess use the same
        // value even if the input changes meanwhile.
        val remark = remarkInput.trim()
        launch(
            block = {
                val userId = AuthState.userId()
                val lobster = runCatching {
                    // A failed lookup is ignored. The target then counts as a lobster only if it
                    // already looked like one.
                    api.getLobsters(userId).firstOrNull {
                        isSameLobsterTarget(it, target.userId)
                    }
                }.getOrNull()
                val targetIsLobster = initialTargetIsLobster || lobster != null
                if (targetIsLobster) {
                    // Uses the matched profile's id, or else the target's own user id. A blank id
                    // stops the block with the localized unknown error.
                    val lobsterId = lobster?.id
                        ?.trim()
                        .orEmpty()
                        .ifBlank { target.userId.trim() }
                    if (lobsterId.isBlank()) {
                        throw IllegalStateException(L10n.text(R.string.common_error_unknown))
                    }
                    api.updateLobsterBasicInfo(
                        lobsterId = lobsterId,
                        nickname = remark
                    )
                    // The local copy takes its avatar and lobster type from the profile when one
                    // is present. A blank user type defaults to "lobster", so later checks still
                    // treat the entry as a lobster.
                    val avatar = lobster?.avatarUrl
                        ?.trim()
                        .orEmpty()
                        .ifBlank { target.avatar }
                    val savedFriend = target.copy(
                        nickname = remark,
                        avatar = avatar,
                        userType = target.userType.orEmpty().ifBlank { "lobster" },
                        lobsterType = lobster?.lobsterType
                            ?.trim()
                            .orEmpty()
                            .ifBlank { target.lobsterType },
                        remark = remark
                    )
                    FriendRemarkSaveResult(
                        friend = savedFriend,
                        aliases = buildLobsterRemarkAliases(target.userId, lobster)
                    )
                } else {
                    api.updateFriendRemark(
                        userId = userId,
                        friendId = target.userId,
                        remark = remark
                    )
                    // This can be null when the friend no longer appears in the list; onSuccess
                    // then builds the result from the friend as it was before the save.
                    val remoteFriend = api.getFriends(userId).firstOrNull {
                        it.userId.normalizeLookupId()
                            .equals(target.userId.normalizeLookupId(), ignoreCase = true)
                    }
                    FriendRemarkSaveResult(friend = remoteFriend)
                }
            },
            onSuccess = { result ->
                val normalizedRemark = remark
                val targetNickname = target.nickname.orEmpty().trim()
                val targetRemark = target.remark.orEmpty().trim()
                val nicknameAfterSave = when {
                    // Used only when the block returned no friend. Clearing a remark that had been
                    // mirrored into the nickname falls back to the code or the id. Example: with
                    // nickname "Bob" and remark "Bob", saving "" sets the nickname to userCode, or
                    // to userId when the code is blank. A blank nickname takes the same fallback;
                    // otherwise the old nickname stays.
                    normalizedRemark.isEmpty() &&
                        targetRemark.isNotEmpty() &&
                        targetNickname == targetRemark ->
                        target.userCode.orEmpty().trim().ifBlank { target.userId.orEmpty() }
                    targetNickname.isEmpty() ->
                        target.userCode.orEmpty().trim().ifBlank { target.userId.orEmpty() }
                    else -> targetNickname
                }
                val updatedFriend = result.friend ?: target.copy(
                    nickname = nicknameAfterSave,
                    remark = normalizedRemark
                )
                friend = updatedFriend
                remarkInput = normalizedRemark
                writeCachedDetailState(
                    userId = AuthState.userId(),
                    groupId = activeGroupId,
                    targetUserId = updatedFriend.userId.orEmpty(),
                    friend = updatedFriend,
                    relation = relation,
                    canToggleAdmin = canToggleAdmin,
                    targetIsAdmin = targetIsAdmin
                )
                FriendRemarkSync.publish(
                    userId = updatedFriend.userId,
                    remark = updatedFriend.remark,
                    nickname = updatedFriend.nickname,
                    avatar = updatedFriend.avatar,
                    aliases = result.aliases
                )
                onDone()
            }
        )
    }

    /**
     * Deletes a friend or a lobster together with its conversation. A main lobster is never
     * deleted, and a non-friend that is not a lobster returns without a call. The friend and its
     * lobster flag are captured before launch, so onSuccess and the callback act on that target
     * even if the screen state changes meanwhile.
     */
    fun deleteFriend(onDone: () -> Unit) {
        val currentFriend = friend ?: return
        val isLobster = currentFriend.isLobsterEntry() ||
            relation == FriendDetailRelation.OWN_LOBSTER ||
            relation == FriendDetailRelation.OTHER_LOBSTER
        val canDelete = currentFriend.isFriend || isLobster
        if (!canDelete || currentFriend.isMainLobsterEntry()) return
        if (!AuthState.hasSession()) return

        launch(
            block = { deleteFriendAndConversation(currentFriend, isLobster) },
            onSuccess = { result ->
                if (isLobster) {
                    // Only lobsters have their remark aliases cleared. After this the screen
                    // resets to CAN_ADD with no friend; the callback then drops (lobster) or
                    // rewrites as CAN_ADD (friend) the cache entry and publishes the chat deletion.
                    FriendRemarkSync.clear(
                        userId = currentFriend.userId,
                        aliases = buildLobsterRemarkAliases(currentFriend.userId, null)
                    )
                }
                friend = null
                relation = FriendDetailRelation.CAN_ADD
                relationResolved = true
                relationConfirmedByServer = true
                canToggleAdmin = false
                targetIsAdmin = false
                remarkInput = ""
                resolvedGroupId = ""
                resolvedTargetUserId = ""
                FriendDetailViewModelDeleteFriendCallback(this, onDone, currentFriend, isLobster)(result)
            }
        )
    }
}

/**
 * The stored remark wins. For lobsters, saveRemark writes the remark as the nickname, so the
 * nickname is the fallback and the input shows the current name. Anyone else gets an empty input.
 */
internal fun resolveRemarkInput(
    friend: Friend?,
    relation: FriendDetailRelation
): String {
    if (friend == null) return ""
    val remark = friend.remark.trim()
    if (remark.isNotEmpty()) return remark
    return if (
        friend.isLobsterEntry() ||
        relation == FriendDetailRelation.OWN_LOBSTER ||
        relation == FriendDetailRelation.OTHER_LOBSTER
    ) {
        friend.nickname.trim()
    } else {
        ""
    }
}

/**
 * Collects every id form under which a lobster's remark may be published. Each of the target id,
 * profile id and bot id is added raw, bare, and with the lobster_, bot_, claw_, C2C and C2C_
 * prefixes. Example: "lobster_abc" with no profile gives lobster_abc, abc, bot_abc, claw_abc,
 * C2Cabc and C2C_abc, and the set drops the repeated lobster_abc.
 */
internal fun buildLobsterRemarkAliases(
    targetId: String,
    profile: ClawProfile?
): Set<String> {
    val aliases = linkedSetOf<String>()
    fun add(value: String) {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return
        aliases += trimmed
        val normalized = normalizeLobsterId(trimmed)
        if (normalized.isBlank()) return
        aliases += normalized
        aliases += "lobster_$normalized"
        aliases += "bot_$normalized"
        aliases += "claw_$normalized"
        aliases += "C2C$normalized"
        aliases += "C2C_$normalized"
    }
    add(targetId)
    add(profile?.id.orEmpty())
    add(profile?.botId.orEmpty())
    return aliases
}

/**
 * Works like the alias builder but also adds the lookup-normalized form and a user_ variant. A
 * target id and an update id then match when any of their forms coincide.
 */
private fun buildRemarkIdentityCandidates(vararg values: String): Set<String> {
    val candidates = linkedSetOf<String>()
    fun add(value: String) {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return
        candidates += trimmed
        val lookup = trimmed.normalizeLookupId()
        if (lookup.isNotBlank()) {
            candidates += lookup
        }
        val normalizedLobster = normalizeLobsterId(trimmed)
        if (normalizedLobster.isNotBlank()) {
            candidates += normalizedLobster
            candidates += "user_$normalizedLobster"
            candidates += "lobster_$normalizedLobster"
            candidates += "bot_$normalizedLobster"
            candidates += "claw_$normalizedLobster"
            candidates += "C2C$normalizedLobster"
            candidates += "C2C_$normalizedLobster"
        }
    }

    values.forEach(::add)
    return candidates
}

/**
 * Walks FriendRemarkSync.recent() backward from its last element. It returns the first update
 * whose user id or aliases share an id form with the target, compared ignoring case, or null when
 * none does. Example: target "abc" matches an update for "lobster_abc", because both yield "abc".
 */
internal fun latestRemarkUpdateForTarget(targetId: String): FriendRemarkUpdate? {
    val targetCandidates = buildRemarkIdentityCandidates(targetId)
    return FriendRemarkSync.recent()
        .asReversed()
        .firstOrNull { update ->
            val updateCandidates = buildRemarkIdentityCandidates(
                update.userId,
                *update.aliases.toTypedArray()
            )
            targetCandidates.any { candidate ->
                updateCandidates.any { aliasCandidate ->
                    aliasCandidate.equals(candidate, ignoreCase = true)
                }
            }
        }
}

/**
 * Guesses lobster status before any server data is in. It is true when the prefill type contains
 * lobster, claw or bot, or when the id starts with lobster_, claw_ or bot_ in any case.
 */
internal fun looksLikeLobsterFromPrefill(
    prefillUserType: String,
    targetId: String
): Boolean {
    val normalizedType = prefillUserType.trim().lowercase()
    if (
        normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot")
    ) {
        return true
    }
    val normalizedTarget = targetId.trim().lowercase()
    return normalizedTarget.startsWith("lobster_") ||
        normalizedTarget.startsWith("claw_") ||
        normalizedTarget.startsWith("bot_")
}

/**
 * Trims the id before passing it to DisplayNameResolver.normalizeUserId. Friend and member lookups
 * in this file compare ids through it.
 */
internal fun String.normalizeLookupId(): String = DisplayNameResolver.normalizeUserId(trim())

/**
 * Matches members by normalized id, ignoring case. A blank id returns null instead of matching a
 * member with a blank id.
 */
internal fun findGroupMemberByUserId(
    members: List<GroupMember>,
    userId: String
): GroupMember? {
    val target = userId.normalizeLookupId()
    if (target.isBlank()) return null
    return members.firstOrNull { it.userId.normalizeLookupId().equals(target, ignoreCase = true) }
}

/**
 * True when the type mentions lobster, claw or bot, or when the raw id starts with lobster_, claw_
 * or bot_ (case-sensitive here, unlike Friend.isLobsterEntry). It is also true when the id's bare
 * form exactly equals the bare form of one of ownLobsterIds. Example: "C2C_abc" with ownLobsterIds
 * containing "lobster_abc" is true, since both reduce to "abc".
 */
internal fun isLikelyLobster(
    userType: String,
    userId: String,
    ownLobsterIds: Set<String>
): Boolean {
    val normalizedType = userType.trim().lowercase()
    if (
        normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot") ||
        userId.startsWith("lobster_") ||
        userId.startsWith("claw_") ||
        userId.startsWith("bot_")
    ) {
        return true
    }
    val normalizedUserId = normalizeLobsterId(userId)
    return ownLobsterIds.any { normalizeLobsterId(it) == normalizedUserId }
}

// Strips a known id prefix (C2C, lobster_, claw_, bot_, user_) to get the bare lobster id.
internal fun normalizeLobsterId(
    raw: String
): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return ""
    return when {
        // A C2C prefix in any case is removed together with the underscores that follow it, and
        // the rest is normalized again, so a second prefix after it is also stripped. The other
        // prefixes are stripped only once. Example: "C2C_lobster_abc" gives "abc", while
        // "lobster_bot_x" gives "bot_x".
        trimmed.startsWith("C2C", ignoreCase = true) -> normalizeLobsterId(trimmed.substring(3).trimStart('_'))
        trimmed.startsWith("c2c_", ignoreCase = true) -> normalizeLobsterId(trimmed.substring(4))
        trimmed.startsWith("lobster_", ignoreCase = true) -> trimmed.substring(8)
        trimmed.startsWith("claw_", ignoreCase = true) -> trimmed.substring(5)
        trimmed.startsWith("bot_", ignoreCase = true) -> trimmed.substring(4)
        trimmed.startsWith("user_", ignoreCase = true) -> trimmed.substring(5)
        else -> trimmed
    }.trim()
}

/**
 * True when the target's bare id equals the profile's bare id or bare bot id, ignoring case. A
 * blank target, or blank profile ids, never match.
 */
internal fun isSameLobsterTarget(
    profile: ClawProfile,
    targetId: String
): Boolean {
    val normalizedTarget = normalizeLobsterId(targetId)
    if (normalizedTarget.isBlank()) return false
    val profileId = normalizeLobsterId(profile.id)
    if (profileId.isNotBlank() && profileId.equals(normalizedTarget, ignoreCase = true)) {
        return true
    }
    val botId = normalizeLobsterId(profile.botId)
    return botId.isNotBlank() && botId.equals(normalizedTarget, ignoreCase = true)
}

/**
 * Builds the id forms a lobster deletion may need: the profile id, the bot id and the given value,
 * each raw, bare, and with lobster_ added, in that order. Example: value "C2C_abc" with no profile
 * gives C2C_abc, abc and lobster_abc.
 */
internal fun buildLobsterDeleteCandidates(
    value: String,
    matchedProfile: ClawProfile?
): Set<String> {
    val candidates = linkedSetOf<String>()
    listOf(matchedProfile?.id.orEmpty(), matchedProfile?.botId.orEmpty(), value).forEach { raw ->
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return@forEach
        candidates += trimmed
        val normalized = normalizeLobsterId(trimmed)
        if (normalized.isNotBlank()) {
            candidates += normalized
            candidates += "lobster_$normalized"
        }
    }
    return candidates
}

/**
 * Lets MainAgentSupport pick an agent from the list and stores its id, name and status in
 * AuthState, but only when the chosen profile's lobster type mentions main. If nothing is picked,
 * or the pick is not a main type, AuthState is left untouched.
 */
internal fun syncMainAgentCache(
    lobsters: List<ClawProfile>
) {
    val selectedLobster = MainAgentSupport.selectMainAgent(lobsters) ?: return
    if (selectedLobster.lobsterType.trim().contains("main", ignoreCase = true)) {
        AuthState.saveClawProfile(selectedLobster.id, selectedLobster.name)
        AuthState.saveMainAgentStatus(selectedLobster.status)
    }
}

/**
 * Judges from the entry alone: it is a lobster when its type mentions lobster, claw or bot, or
 * when its user id carries one of those prefixes in any case.
 */
internal fun Friend.isLobsterEntry(): Boolean {
    val normalizedType = userType.trim().lowercase()
    return normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot") ||
        userId.startsWith("lobster_", ignoreCase = true) ||
        userId.startsWith("claw_", ignoreCase = true) ||
        userId.startsWith("bot_", ignoreCase = true)
}

/**
 * A main lobster is one whose user type or lobster type mentions main, in any case. deleteFriend
 * refuses such entries.
 */
internal fun Friend.isMainLobsterEntry(): Boolean {
    return userType.trim().contains("main", ignoreCase = true) ||
        lobsterType.trim().contains("main", ignoreCase = true)
}
