/*
 * Runs a face-to-face group screen: the user types a four-digit room code, and once four digits
 * are present the view model opens that room on the server, fills in missing member names and
 * avatars, and maps the members into display participants using the friend list. After a
 * successful join, a loop polls the room every 2.5 seconds for as long as the active code stays
 * the same. Each join takes a serial number, and any edit of the code bumps it, so results from
 * superseded joins are dropped. Changing the code or leaving the screen closes the previous room
 * in the background, unless a group was already created from it. Member profiles are cached by
 * normalized id, and an id that has been looked up once is not fetched remotely again.
 */
package com.peldavo.claw.pages.facetofacegroup.viewmodel

import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.network.im.IMUserProfile
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.profile.model.UserProfile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.api.ConversationListApi
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.model.Friend
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Fills gaps in this member from another record. The nickname is taken in this order: this
 * member's useful name, the other record's useful name, then either raw name. For example, if this
 * nickname counts as the user id and the profile's name is "Ana", the result is "Ana". The avatar
 * keeps this member's non-blank value first. A null profile returns the receiver unchanged.
 */
private fun FaceToFaceRoomMember.mergeProfile(profile: FaceToFaceRoomMember?): FaceToFaceRoomMember {
    if (profile == null) return this
    return copy(
        nickname = firstNonBlank(
            nickname.takeIf { isUsefulFaceToFaceName(it, userId) }.orEmpty(),
            profile.nickname.takeIf { isUsefulFaceToFaceName(it, profile.userId) }.orEmpty(),
            nickname,
            profile.nickname
        ),
        avatar = firstNonBlank(avatar, profile.avatar)
    )
}

/**
 * True while the member lacks a usable name or a non-blank avatar; this condition is what triggers
 * remote lookups.
 */
private fun FaceToFaceRoomMember.needsRemoteProfile(): Boolean {
    return !isUsefulFaceToFaceName(nickname, userId) || avatar.trim().isBlank()
}

/**
 * Trims all fields. The id falls back to the requested id when blank, and the name falls back from
 * nickname to userCode to that id.
 */
private fun UserProfile.toFaceToFaceRoomMember(fallbackUserId: String): FaceToFaceRoomMember {
    val normalizedUserId = id.trim().ifBlank { fallbackUserId.trim() }
    val name = nickname.trim().ifBlank { userCode.trim() }.ifBlank { normalizedUserId }
    return FaceToFaceRoomMember(
        userId = normalizedUserId,
        nickname = name,
        avatar = avatar.trim()
    )
}

/**
 * A profile matches when either its id or its userCode resolves to the same logical user as the
 * target.
 */
private fun UserProfile.matchesFaceToFaceMember(targetUserId: String): Boolean {
    return DisplayNameResolver.sameLogicalUserId(id, targetUserId) ||
        DisplayNameResolver.sameLogicalUserId(userCode, targetUserId)
}

/**
 * Unlike the other conversions, this has no userCode step: a blank nickname falls straight back to
 * the id.
 */
private fun IMUserProfile.toFaceToFaceRoomMember(fallbackUserId: String): FaceToFaceRoomMember {
    val normalizedUserId = userId.trim().ifBlank { fallbackUserId.trim() }
    val name = nickname.trim().ifBlank { normalizedUserId }
    return FaceToFaceRoomMember(
        userId = normalizedUserId,
        nickname = name,
        avatar = avatar.trim()
    )
}

private fun IMUserProfile.matchesFaceToFaceMember(targetUserId: String): Boolean {
    return DisplayNameResolver.sameLogicalUserId(userId, targetUserId)
}

/**
 * Uses the same fallback chain as the UserProfile conversion, applied to a search result.
 */
private fun UserSearchResult.toFaceToFaceRoomMember(fallbackUserId: String): FaceToFaceRoomMember {
    val normalizedUserId = userId.trim().ifBlank { fallbackUserId.trim() }
    val name = nickname.trim().ifBlank { userCode.trim() }.ifBlank { normalizedUserId }
    return FaceToFaceRoomMember(
        userId = normalizedUserId,
        nickname = name,
        avatar = avatar.trim()
    )
}

private fun UserSearchResult.matchesFaceToFaceMember(targetUserId: String): Boolean {
    return DisplayNameResolver.sameLogicalUserId(userId, targetUserId) ||
        DisplayNameResolver.sameLogicalUserId(userCode, targetUserId)
}

// A name is only useful when it is non-blank and not just the user id itself.
private fun isUsefulFaceToFaceName(name: String, userId: String): Boolean {
    val trimmed = name.trim()
    if (trimmed.isBlank()) return false
    val normalizedUserId = userId.trim()
    // With no id to compare against, any non-blank name is accepted.
    if (normalizedUserId.isBlank()) return true
    return !DisplayNameResolver.sameLogicalUserId(trimmed, normalizedUserId)
}

/**
 * Uses the resolver's normalized id in lowercase, so ids that differ only by case or normalization
 * share one cache entry.
 */
private fun memberProfileCacheKey(userId: String): String {
    return DisplayNameResolver.normalizeUserId(userId).lowercase()
}

/**
 * Returns the first argument that is non-blank after trimming, in trimmed form, or an empty string
 * when all are blank.
 */
private fun firstNonBlank(vararg values: String): String {
    return values.firstNotNullOfOrNull { value ->
        value.trim().takeIf { it.isNotBlank() }
    }.orEmpty()
}

class FaceToFaceGroupViewModel(
    private val api: ConversationListApi = ConversationListApi()
) : BaseViewModel() {
    /**
     * Holds at most four digits. It can differ from activeRoomCode while a new code is being
     * typed.
     */
    var roomCode by mutableStateOf("")
        private set
    var friends by mutableStateOf<List<Friend>>(emptyList())
        private set
    var participants by mutableStateOf<List<FaceToFaceParticipant>>(emptyList())
        private set
    /**
     * Time of joining in epoch milliseconds. It is 0 while there are no participants, restamped on
     * each successful join and kept across polls.
     */
    var joinedAt by mutableStateOf(0L)
        private set
    /**
     * Holds the server-created group. It is cleared by consumeCreatedGroup and by every room-state
     * reset.
     */
    var createdGroup by mutableStateOf<GroupInfo?>(null)
        private set
    var isJoiningRoom by mutableStateOf(false)
        private set

    /**
     * The polling loop for the active room. startMemberSync cancels the previous job, so only one
     * loop is held at a time.
     */
    private var memberSyncJob: Job? = null
    /**
     * The avatar from the user's own profile; it is preferred over friend and room data for the
     * self participant.
     */
    private var selfProfileAvatar by mutableStateOf("")
    /**
     * The latest enriched member list, kept so participants can be rebuilt when friends finish
     * loading later.
     */
    private var lastRoomMembers: List<FaceToFaceRoomMember> = emptyList()
    /**
     * The code of the room actually joined; blank when no room is joined.
     */
    private var activeRoomCode: String = ""
    /**
     * The code of the join in flight, used to ignore repeated joins for the same code.
     */
    private var joiningCode: String = ""
    /**
     * Increases on every join and on every invalidation; a join's callbacks act only if the serial
     * still equals the value they captured.
     */
    private var joinRequestSerial: Long = 0L
    /**
     * Set to false once a group is created so the room is not closed on the way out.
     * clearJoinedRoomState sets it back to true.
     */
    private var shouldLeaveRoomOnDispose: Boolean = true
    private val memberProfileCache = mutableMapOf<String, FaceToFaceRoomMember>()
    /**
     * Records ids already looked up remotely, including lookups that found nothing, so polling
     * does not repeat them.
     */
    private val memberProfileLookupCompleted = mutableSetOf<String>()

    fun refreshFriends() {
        // Without a session, all friend, avatar and room state is reset, including the typed code.
        if (!AuthState.hasSession()) {
            friends = emptyList()
            selfProfileAvatar = ""
            leaveRoomSilently(activeRoomCode)
            clearJoinedRoomState(clearCode = true)
            return
        }
        val userId = AuthState.userId()
        launch(
            showLoading = false,
            block = {
                val loadedFriends = api.getFriends(userId)
                val selfAvatar = runCatching { api.getProfile(userId).avatar }.getOrDefault("")
                loadedFriends to selfAvatar
            },
            onSuccess = { (loadedFriends, selfAvatar) ->
                friends = loadedFriends
                selfProfileAvatar = selfAvatar.trim()
                if (lastRoomMembers.isNotEmpty()) {
                    // Rebuilds names and avatars with the new friend data without restamping
                    // joinedAt.
                    applyParticipants(lastRoomMembers, forceJoinedAtUpdate = false)
                }
            }
        )
    }

    fun updateRoomCode(value: String) {
        // Keeps only digits, capped at four: "12a3 45" becomes "1234", which joins at once.
        val digits = value.filter(Char::isDigit).take(4)
        updateRoomCodeInternal(digits)
        if (digits.length == 4) {
            joinRoom(digits)
        }
    }

    fun joinRoom() {
        joinRoom(roomCode)
    }

    fun appendDigit(digit: Int) {
        // Rejects values outside 0..9 and input past four digits. The fourth digit triggers the
        // join.
        if (digit !in 0..9 || roomCode.length >= 4) return
        val next = roomCode + digit
        updateRoomCodeInternal(next)
        if (next.length == 4) {
            joinRoom(next)
        }
    }

    fun removeLastDigit() {
        if (roomCode.isBlank()) return
        updateRoomCodeInternal(roomCode.dropLast(1))
    }

    /**
     * Shared by all join paths. Without a session it returns without reporting anything.
     */
    private fun joinRoom(inputCode: String) {
        if (!AuthState.hasSession()) return
        val code = inputCode.filter(Char::isDigit).take(4)
        if (code.length != 4) {
            emitError(L10n.text(R.string.pages_friendadd_face_code_invalid))
            return
        }
        // A join already in flight for the same code is not started again.
        if (isJoiningRoom && joiningCode == code) return
        // Already inside this room with members loaded, so there is nothing to do.
        if (activeRoomCode == code && participants.isNotEmpty()) {
            return
        }
        // Taking a new serial supersedes any earlier join still running, because that join's
        // callbacks will see a mismatched serial.
        val requestSerial = nextJoinRequestSerial()
        isJoiningRoom = true
        joiningCode = code
        launch(
            showLoading = false,
            block = {
                val members = loadRoomMembers(code)
                code to members
            },
            onSuccess = { (resolvedCode, members) ->
                if (!isJoinRequestActive(requestSerial) || !AuthState.hasSession()) {
                    return@launch
                }
                roomCode = resolvedCode
                activeRoomCode = resolvedCode
                createdGroup = null
                applyParticipants(members, forceJoinedAtUpdate = true)
                startMemberSync(resolvedCode)
                isJoiningRoom = false
                joiningCode = ""
            },
            onError = {
                if (!isJoinRequestActive(requestSerial)) {
                    return@launch
                }
                isJoiningRoom = false
                joiningCode = ""
                clearJoinedRoomState(clearCode = false)
                roomCode = code
            }
        )
    }

    /**
     * At least two participants must be present before a group can be created.
     */
    fun canEnterChat(): Boolean = participants.size >= 2

    fun createGroup() {
        if (!AuthState.hasSession()) return
        if (!canEnterChat()) {
            emitError(L10n.text(R.string.pages_friendadd_face_need_members))
            return
        }
        // Uses the joined room's code and falls back to the typed code when no room is active.
        val fallbackCode = if (activeRoomCode.isBlank()) roomCode else activeRoomCode
        val code = fallbackCode.filter(Char::isDigit).take(4)
        if (code.length != 4) {
            emitError(L10n.text(R.string.pages_friendadd_face_code_invalid))
            return
        }
        launch(
            showLoading = false,
            block = {
                api.createFaceToFaceGroup(
                    userId = AuthState.userId(),
                    code = code,
                    groupName = L10n.text(R.string.pages_friendadd_face_group_name, code)
                )
            },
            onSuccess = { group ->
                shouldLeaveRoomOnDispose = false
                createdGroup = group
            }
        )
    }

    fun consumeCreatedGroup() {
        createdGroup = null
    }

    /**
     * The room is closed before clearJoinedRoomState runs, because that call blanks
     * activeRoomCode. The reset also sets shouldLeaveRoomOnDispose back to true.
     */
    fun onScreenDisposed() {
        if (shouldLeaveRoomOnDispose) {
            leaveRoomSilently(activeRoomCode)
        }
        clearJoinedRoomState(clearCode = true)
    }

    /**
     * Applies the same close rule as screen disposal, then stops polling.
     */
    override fun onCleared() {
        if (shouldLeaveRoomOnDispose) {
            leaveRoomSilently(activeRoomCode)
        }
        stopMemberSync()
        super.onCleared()
    }

    /**
     * Stops polling and resets every joined-room field; clearCode also blanks the typed code. It
     * does not close the room on the server, so callers do that separately.
     */
    private fun clearJoinedRoomState(clearCode: Boolean) {
        stopMemberSync()
        participants = emptyList()
        joinedAt = 0L
        lastRoomMembers = emptyList()
        activeRoomCode = ""
        createdGroup = null
        isJoiningRoom = false
        joiningCode = ""
        shouldLeaveRoomOnDispose = true
        if (clearCode) {
            roomCode = ""
        }
    }

    private fun updateRoomCodeInternal(nextCode: String) {
        val normalizedCode = nextCode.filter(Char::isDigit).take(4)
        // Returns early when the normalized code is unchanged, so re-entering the same value keeps
        // the joined room and any pending join.
        if (normalizedCode == roomCode) return
        // Captured first because clearJoinedRoomState blanks activeRoomCode.
        val previousActiveCode = activeRoomCode
        roomCode = normalizedCode
        // Invalidates any in-flight join, so its late result cannot fill the screen for the wrong
        // code.
        invalidateJoinRequest()
        clearJoinedRoomState(clearCode = false)
        roomCode = normalizedCode
        // The old room is closed only when it differs from the new code. Going from joined "1234"
        // to "123" closes room 1234.
        if (previousActiveCode.isNotBlank() && previousActiveCode != normalizedCode) {
            leaveRoomSilently(previousActiveCode)
        }
    }

    private fun nextJoinRequestSerial(): Long {
        joinRequestSerial += 1L
        return joinRequestSerial
    }

    /**
     * Bumps the serial without handing it out, so no pending join matches any more.
     */
    private fun invalidateJoinRequest() {
        joinRequestSerial += 1L
    }

    private fun isJoinRequestActive(requestSerial: Long): Boolean {
        return requestSerial == joinRequestSerial
    }

    private fun startMemberSync(code: String) {
        stopMemberSync()
        memberSyncJob = viewModelScope.launch {
            // Checking activeRoomCode ends the loop once the room changes, even if the job has not
            // been cancelled yet.
            while (isActive && activeRoomCode == code) {
                runCatching {
                    refreshRoomMembers(code, forceJoinedAtUpdate = false)
                }.onFailure {
                    // runCatching also catches cancellation, so it is rethrown to let the loop
                    // stop instead of spinning on.
                    if (it is CancellationException) throw it
                    // Other failures are reported and polling carries on after the delay.
                    emitError(it.message.orEmpty().ifBlank { L10n.text(R.string.common_error_unknown) })
                }
                delay(2500)
            }
        }
    }

    private fun stopMemberSync() {
        memberSyncJob?.cancel()
        memberSyncJob = null
    }

    private suspend fun refreshRoomMembers(code: String, forceJoinedAtUpdate: Boolean) {
        val members = loadRoomMembers(code)
        applyParticipants(members, forceJoinedAtUpdate)
    }

    /**
     * Opening the room is used both to join and to poll; each call goes through enrichment.
     */
    private suspend fun loadRoomMembers(code: String): List<FaceToFaceRoomMember> {
        val roomMembers = api.openFaceToFaceRoom(
            userId = AuthState.userId(),
            code = code
        )
        return enrichRoomMemberProfiles(roomMembers)
    }

    private suspend fun enrichRoomMemberProfiles(
        roomMembers: List<FaceToFaceRoomMember>
    ): List<FaceToFaceRoomMember> {
        if (roomMembers.isEmpty()) return roomMembers
        val selfUserId = AuthState.userId().trim()
        return roomMembers.map { member ->
            val memberUserId = member.userId.trim()
            // The user's own entry and entries with a blank id are left as they are, since the
            // self name and avatar come from elsewhere.
            if (memberUserId.isBlank() || DisplayNameResolver.sameLogicalUserId(memberUserId, selfUserId)) {
                return@map member
            }
            val cacheKey = memberProfileCacheKey(memberUserId)
            val mergedMember = member.mergeProfile(memberProfileCache[cacheKey])
            // Skips the remote lookup when cached data already completes the member, or when this
            // id was looked up before.
            if (!mergedMember.needsRemoteProfile() || cacheKey in memberProfileLookupCompleted) {
                return@map mergedMember
            }
            val fetchedMember = fetchMemberProfile(
                currentUserId = selfUserId,
                memberUserId = memberUserId
            )
            // Marked as done even when nothing was found, so a member with no profile is not
            // fetched again on every 2.5 s poll.
            memberProfileLookupCompleted += cacheKey
            if (fetchedMember != null) {
                // Only successful lookups are cached, and cached data merges ahead of later room
                // data on the next pass.
                memberProfileCache[cacheKey] = fetchedMember
                mergedMember.mergeProfile(fetchedMember)
            } else {
                mergedMember
            }
        }
    }

    /**
     * Tries three sources in order: IM profiles, user search, then the profile API. It stops as
     * soon as the merged result has a useful name and an avatar. Earlier sources win field by
     * field because mergeProfile prefers the receiver. For example, IM gives "Ana" with no avatar
     * and search supplies an avatar, so the search step returns. Each failed source counts as
     * null, and the result is null only when all three give nothing.
     */
    private suspend fun fetchMemberProfile(
        currentUserId: String,
        memberUserId: String
    ): FaceToFaceRoomMember? {
        val cachedProfile = runCatching {
            IMClient.getUserProfiles(listOf(memberUserId)).firstOrNull { profile ->
                profile.matchesFaceToFaceMember(memberUserId)
            }
        }.getOrNull()?.let { profile ->
            profile.toFaceToFaceRoomMember(memberUserId)
        }
        if (cachedProfile != null && !cachedProfile.needsRemoteProfile()) {
            return cachedProfile
        }

        val searchedUser = runCatching {
            api.searchUser(currentUserId, memberUserId)
        }.getOrNull()?.takeIf { result ->
            result.matchesFaceToFaceMember(memberUserId)
        }?.let { result ->
            result.toFaceToFaceRoomMember(memberUserId)
        }
        val mergedSearchResult = cachedProfile?.let { cached ->
            cached.mergeProfile(searchedUser)
        } ?: searchedUser
        if (mergedSearchResult != null && !mergedSearchResult.needsRemoteProfile()) {
            return mergedSearchResult
        }

        val loadedProfile = runCatching {
            api.getProfile(memberUserId)
        }.getOrNull()?.takeIf { profile ->
            profile.matchesFaceToFaceMember(memberUserId)
        }?.let { profile ->
            profile.toFaceToFaceRoomMember(memberUserId)
        }
        return mergedSearchResult?.let { merged ->
            merged.mergeProfile(loadedProfile)
        } ?: loadedProfile
    }

    /**
     * Closes the room in the background. It ignores codes that are not four digits, a missing
     * session, and any failure.
     */
    private fun leaveRoomSilently(code: String) {
        val normalizedCode = code.filter(Char::isDigit).take(4)
        if (normalizedCode.length != 4) return
        if (!AuthState.hasSession()) return
        // NonCancellable detaches the close from viewModelScope's job, so cancelling the scope or
        // the screen does not stop the request.
        viewModelScope.launch(NonCancellable) {
            runCatching {
                api.closeFaceToFaceRoom(
                    userId = AuthState.userId(),
                    code = normalizedCode
                )
            }
        }
    }

    private fun applyParticipants(
        roomMembers: List<FaceToFaceRoomMember>,
        forceJoinedAtUpdate: Boolean
    ) {
        lastRoomMembers = roomMembers
        val currentUserId = AuthState.userId().trim()
        // Friends are matched first by exact trimmed id and then by normalized, lowercased id.
        val rawFriendMap = friends.associateBy { it.userId.trim() }
        val normalizedFriendMap = friends.associateBy { friend ->
            DisplayNameResolver.normalizeUserId(friend.userId).lowercase()
        }

        val resolved = roomMembers.mapNotNull { member ->
            val userId = member.userId.trim()
            if (userId.isBlank()) return@mapNotNull null
            val friend = resolveFriend(rawFriendMap, normalizedFriendMap, userId)
            val isSelf = DisplayNameResolver.sameLogicalUserId(userId, currentUserId)
            FaceToFaceParticipant(
                userId = userId,
                displayName = if (isSelf) {
                    L10n.text(R.string.pages_friendadd_face_self_name)
                } else {
                    firstNonBlank(
                        friend?.remark.orEmpty(),
                        friend?.nickname.orEmpty(),
                        member.nickname,
                        userId
                    )
                },
                avatar = if (isSelf) {
                    // For self, the own profile avatar comes first. For others, the room avatar
                    // wins over the friend's.
                    firstNonBlank(selfProfileAvatar, friend?.avatar.orEmpty(), member.avatar)
                } else {
                    firstNonBlank(member.avatar, friend?.avatar.orEmpty())
                },
                isSelf = isSelf
            )
        }.distinctBy { item ->
            DisplayNameResolver.normalizeUserId(item.userId).lowercase()
        }

        // An empty room list still shows the user alone, if a user id exists.
        participants = resolved.ifEmpty {
            listOfNotNull(buildSelfParticipant(currentUserId, rawFriendMap, normalizedFriendMap))
        }
        joinedAt = if (participants.isNotEmpty()) {
            // Keeps the first join time across polls unless forced. For example, joinedAt 0 with
            // members present becomes the current time.
            if (forceJoinedAtUpdate || joinedAt <= 0L) System.currentTimeMillis() else joinedAt
        } else {
            0L
        }
    }

    private fun resolveFriend(
        rawFriendMap: Map<String, Friend>,
        normalizedFriendMap: Map<String, Friend>,
        userId: String
    ): Friend? {
        // Returns null for a blank id. An exact match is tried before the normalized lookup.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return null
        rawFriendMap[normalizedUserId]?.let { return it }
        val normalizedKey = DisplayNameResolver.normalizeUserId(normalizedUserId).lowercase()
        if (normalizedKey.isBlank()) return null
        return normalizedFriendMap[normalizedKey]
    }

    private fun buildSelfParticipant(
        currentUserId: String,
        rawFriendMap: Map<String, Friend>,
        normalizedFriendMap: Map<String, Friend>
    ): FaceToFaceParticipant? {
        // Returns null without a user id. The avatar prefers the own profile over the friend
        // entry.
        if (currentUserId.isBlank()) return null
        val selfFriend = rawFriendMap[currentUserId]
            ?: normalizedFriendMap[DisplayNameResolver.normalizeUserId(currentUserId).lowercase()]
        return FaceToFaceParticipant(
            userId = currentUserId,
            displayName = L10n.text(R.string.pages_friendadd_face_self_name),
            avatar = firstNonBlank(selfProfileAvatar, selfFriend?.avatar.orEmpty()),
            isSelf = true
        )
    }
}
