package com.peldavo.claw.pages.friendadd.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.friends.api.FriendsApi
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.tasks.api.TasksApi
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType

/**
 * 添加好友 ViewModel。
 */
class AddFriendViewModel(
    private val api: FriendsApi = FriendsApi(),
    private val tasksApi: TasksApi = TasksApi()
) : BaseViewModel() {
    private companion object {
        private const val TAG = "AddFriendViewModel"
    }

    /**
     * Holds the profile userCode, else the profile id, else the session userId. It is empty when
     * there is no session, and isSelfIdKeyword compares against it.
     */
    var myDisplayUserCode by mutableStateOf("")
        private set

    var keywordInput by mutableStateOf("")
        private set

    /**
     * Stays null until a search completes. updateKeyword clears it once the trimmed keyword no
     * longer equals the result's keyword.
     */
    var searchResult by mutableStateOf<AddFriendResult?>(null)
        private set

    /**
     * Set after a successful send, and reset by typing or by clearSuccessFlag.
     */
    var sendSucceeded by mutableStateOf(false)
        private set

    // 最近一次拉取到的好友列表。
    private var latestFriends by mutableStateOf<List<Friend>>(emptyList())

    /**
     * Holds the 11-digit form from normalizePhone, or empty when unknown or when loading failed.
     * While it is empty, the phone-based self check never matches.
     */
    private var myPhoneNormalized by mutableStateOf("")
    /**
     * Holds keys of the form "MODE:lowercased target" for requests sent while this ViewModel
     * lives. It is a plain set, not observable state, and is read only by hasPendingRequest.
     */
    private val pendingRequestKeys = mutableSetOf<String>()

    /**
     * Tested against the trimmed keyword as typed, so input such as "+86 138…" or input with
     * spaces does not match here, even though normalizePhone would accept it.
     */
    private val phoneRegex = Regex("^1\\d{10}$")

    /**
     * Passed as source to both send endpoints.
     */
    private var requestSource by mutableStateOf("search")

    fun updateRequestSource(source: String) {
        val normalized = source.trim().lowercase()
        // After trim and lowercase, only qrcode and search are kept, and anything else becomes
        // search. For example, " QRCode " becomes "qrcode", and "link" becomes "search".
        requestSource = when (normalized) {
            "qrcode", "search" -> normalized
            else -> "search"
        }
    }

    /**
     * 加载当前登录用户的展示用 ID 与手机号。
     */
    fun refreshMyProfile() {
        // Without a session only the display code is cleared, and the stored phone is left as it
        // was.
        if (!AuthState.hasSession()) {
            myDisplayUserCode = ""
            return
        }
        val currentUserId = AuthState.userId()
        launch(
            showLoading = false,
            block = { api.getProfile(currentUserId) },
            onSuccess = { profile ->
                val me = profile.userCode.ifBlank { profile.id.ifBlank { currentUserId } }
                myDisplayUserCode = me
                myPhoneNormalized = normalizePhone(profile.phone)
            },
            onError = { _ ->
                // 资料加载失败时降级展示当前登录用户的 userId。
                myDisplayUserCode = currentUserId
                myPhoneNormalized = ""
            }
        )
    }

    /**
     * 外部入口可带入预填关键词。
     */
    fun applyPrefillKeyword(keyword: String) {
        // Capped at 128 characters after trimming, the same cap updateKeyword uses. Blank input
        // leaves the current keyword unchanged instead of clearing it.
        val normalized = keyword
            .trim()
            .take(128)
        if (normalized.isBlank()) return
        keywordInput = normalized
    }

    fun updateKeyword(value: String) {
        // Not trimmed here, so trailing spaces stay in the field. Trimming happens only for the
        // comparison below and in search().
        keywordInput = value.take(128)
        if (sendSucceeded) sendSucceeded = false
        // A result survives edits that leave the trimmed text the same. For example, typing "abc "
        // after "abc" keeps the result, while "abcd" drops it.
        if (searchResult?.keyword != keywordInput.trim()) {
            searchResult = null
        }
    }

    fun clearSuccessFlag() {
        sendSucceeded = false
    }

    fun refreshFriends() {
        if (!AuthState.hasSession()) {
            latestFriends = emptyList()
            return
        }

        // No onError handler is given, so on failure latestFriends keeps its previous list.
        launch(
            showLoading = false,
            block = {
                api.getFriends(userId = AuthState.userId())
            },
            onSuccess = { list ->
                latestFriends = list
            }
        )
    }

    fun search() {
        val keyword = keywordInput.trim()
        // A blank keyword shows the search hint as an error and makes no network call.
        if (keyword.isBlank()) {
            emitError(L10n.text(R.string.pages_friendadd_search_hint))
            return
        }
        // Returns silently without a session, and searchResult is not touched.
        if (!AuthState.hasSession()) return

        val currentUserId = AuthState.userId()
        launch(
            showLoading = false,
            block = {
                ensureSelfProfileLoaded(currentUserId)
                val friends = api.getFriends(userId = currentUserId)
                latestFriends = friends
                val pendingTodos = runCatching {
                    // A failure here degrades to an empty list. A failure in getFriends above is
                    // not caught, so it propagates out of the block.
                    tasksApi.getTodos(
                        userId = currentUserId,
                        status = TodoStatus.PENDING,
                        type = TodoType.FRIEND_REQUEST
                    )
                }.getOrDefault(emptyList())
                resolveResult(keyword = keyword, friends = friends, pendingTodos = pendingTodos)
            },
            onSuccess = { result ->
                searchResult = result
            }
        )
    }

    fun sendFriendRequest() {
        // Needs a search result; the PHONE or USER_ID endpoint is then chosen by its mode.
        val current = searchResult ?: return
        if (!AuthState.hasSession()) return
        // Checked independently of relationState, so a result whose userId or phone turns out to
        // be the caller's own is still refused with the self message.
        if (isSelfRequest(current)) {
            emitError(L10n.text(R.string.pages_friendadd_self_subtitle))
            return
        }
        // FRIEND, REQUEST_SENT, SELF and NOT_FOUND results return silently here.
        if (current.relationState != AddFriendRelationState.CAN_ADD) return

        launch(
            showLoading = false,
            block = {
                when (current.mode) {
                    // Only resolveResult's phone branch produces this mode, so the keyword is the
                    // trimmed 11-digit string that phoneRegex accepted.
                    AddFriendSearchMode.PHONE -> {
                        api.sendFriendRequestByPhone(
                            userId = AuthState.userId(),
                            phone = current.keyword,
                            message = "",
                            source = requestSource
                        )
                    }
                    AddFriendSearchMode.USER_ID -> {
                        api.sendFriendRequest(
                            userId = AuthState.userId(),
                            friendId = current.userId,
                            message = "",
                            source = requestSource
                        )
                    }
                }
            },
            onSuccess = {
                pendingRequestKeys.add(
                    pendingKey(
                        current.mode,
                        if (current.mode == AddFriendSearchMode.PHONE) current.keyword else current.userId
                    )
                )
                searchResult = current.copy(relationState = AddFriendRelationState.REQUEST_SENT)
                sendSucceeded = true
                refreshFriends()
            }
        )
    }

    /**
     * The order of the checks decides priority. For example, a keyword that equals both a friend's
     * code and the caller's own code resolves to SELF, because the self check runs first.
     */
    private suspend fun resolveResult(
        keyword: String,
        friends: List<Friend>,
        pendingTodos: List<TodoItem>
    ): AddFriendResult {
        val normalizedKeyword = keyword.trim()
        val normalizedKeywordLower = normalizedKeyword.lowercase()
        val currentUserId = AuthState.userId()
        // The keyword is lowercased before the id check, while the phone check normalizes the raw
        // trimmed keyword itself.
        if (isSelfIdKeyword(normalizedKeywordLower, currentUserId) || isSelfPhoneKeyword(normalizedKeyword)) {
            return buildSelfResult(normalizedKeyword, currentUserId)
        }

        // 输入 userId 或平台号时，如果对方已经是好友，直接提示“已添加为好友”。
        friends.firstOrNull {
            // Matches on either userId or userCode, case-insensitively. The display name prefers
            // the remark, then the nickname, then the code.
            it.userId.trim().lowercase() == normalizedKeywordLower ||
                it.userCode.trim().lowercase() == normalizedKeywordLower
        }?.let { friend ->
            val displayUserCode = friend.userCode.ifBlank { friend.userId }
            return AddFriendResult(
                mode = AddFriendSearchMode.USER_ID,
                keyword = normalizedKeyword,
                userId = friend.userId,
                displayName = friend.remark.ifBlank { friend.nickname.ifBlank { displayUserCode } },
                avatar = friend.avatar,
                subtitle = L10n.text(R.string.pages_friends_id_format, displayUserCode),
                relationState = AddFriendRelationState.FRIEND
            )
        }

        // 按 keyword 在后端搜索用户；失败则兜底从待处理请求里找。
        val searched = runCatching { api.searchUser(currentUserId, normalizedKeyword) }.getOrNull()
        if (searched != null) {
            // The pending check here uses the found userId, which is the same value
            // sendFriendRequest stores for USER_ID mode.
            return toSearchResult(
                result = searched,
                keyword = normalizedKeyword,
                pending = hasPendingRequest(AddFriendSearchMode.USER_ID, searched.userId, pendingTodos),
                currentUserId = currentUserId
            )
        }

        // 手机号未搜到用户时，按手机号发起好友申请（sendFriendRequest 的 PHONE 分支）。
        if (phoneRegex.matches(normalizedKeyword)) {
            // An unregistered phone stays addable, and a later send goes through the phone
            // endpoint.
            return AddFriendResult(
                mode = AddFriendSearchMode.PHONE,
                keyword = normalizedKeyword,
                userId = "",
                displayName = normalizedKeyword,
                avatar = "",
                subtitle = "",
                relationState = if (hasPendingRequest(AddFriendSearchMode.PHONE, normalizedKeyword, pendingTodos)) {
                    AddFriendRelationState.REQUEST_SENT
                } else {
                    AddFriendRelationState.CAN_ADD
                }
            )
        }

        // Matches on relatedUserId, or on relatedId when relatedUserId is blank, ignoring case.
        val fallbackTodo = pendingTodos.firstOrNull {
            it.relatedUserId.ifBlank { it.relatedId }.trim().equals(normalizedKeyword, ignoreCase = true)
        }
        if (fallbackTodo != null) {
            // When the match came through relatedId, the keyword itself becomes the userId.
            val userId = fallbackTodo.relatedUserId.ifBlank { normalizedKeyword }
            return AddFriendResult(
                mode = AddFriendSearchMode.USER_ID,
                keyword = normalizedKeyword,
                userId = userId,
                displayName = fallbackTodo.relatedUserNickname.ifBlank { userId },
                avatar = fallbackTodo.relatedUserAvatar,
                subtitle = L10n.text(R.string.pages_friends_id_format, userId),
                relationState = AddFriendRelationState.REQUEST_SENT
            )
        }

        // The keyword is stored as the userId, and the relation state NOT_FOUND blocks sending.
        return AddFriendResult(
            mode = AddFriendSearchMode.USER_ID,
            keyword = normalizedKeyword,
            userId = normalizedKeyword,
            displayName = L10n.text(R.string.pages_friendadd_user_not_found_title),
            avatar = "",
            subtitle = L10n.text(R.string.pages_friendadd_user_not_found_subtitle),
            relationState = AddFriendRelationState.NOT_FOUND
        )
    }

    private fun toSearchResult(
        profile: UserProfile,
        keyword: String,
        pending: Boolean,
        currentUserId: String
    ): AddFriendResult {
        val displayUserCode = profile.userCode.ifBlank { profile.id }
        val isSelf = profile.id.trim().equals(currentUserId.trim(), ignoreCase = true)
        return AddFriendResult(
            mode = AddFriendSearchMode.USER_ID,
            keyword = keyword,
            userId = profile.id,
            displayName = profile.nickname.ifBlank { displayUserCode },
            avatar = profile.avatar,
            subtitle = L10n.text(R.string.pages_friends_id_format, displayUserCode),
            relationState = when {
                isSelf -> AddFriendRelationState.SELF
                pending -> AddFriendRelationState.REQUEST_SENT
                else -> AddFriendRelationState.CAN_ADD
            }
        )
    }

    private fun toSearchResult(
        result: UserSearchResult,
        keyword: String,
        pending: Boolean,
        currentUserId: String
    ): AddFriendResult {
        // A relation string from the server takes precedence, and pending_received also maps to
        // REQUEST_SENT. Only an unknown or blank relation falls back to the local checks. For
        // example, an empty relation whose userId equals the session user gives SELF, and
        // otherwise a recorded pending key gives REQUEST_SENT.
        val relation = result.relation.trim().lowercase()
        val isSelf = result.userId.trim().equals(currentUserId.trim(), ignoreCase = true)
        val state = when (relation) {
            "friend" -> AddFriendRelationState.FRIEND
            "pending_sent" -> AddFriendRelationState.REQUEST_SENT
            "pending_received" -> AddFriendRelationState.REQUEST_SENT
            "pending" -> AddFriendRelationState.REQUEST_SENT
            "self" -> AddFriendRelationState.SELF
            else -> {
                if (isSelf) {
                    AddFriendRelationState.SELF
                } else if (pending) {
                    AddFriendRelationState.REQUEST_SENT
                } else {
                    AddFriendRelationState.CAN_ADD
                }
            }
        }
        // The displayed code falls back to userId when userCode is blank, and the name then falls
        // back to that code.
        val displayUserCode = result.userCode.ifBlank { result.userId }
        return AddFriendResult(
            mode = AddFriendSearchMode.USER_ID,
            keyword = keyword,
            userId = result.userId,
            displayName = result.nickname.ifBlank { displayUserCode },
            avatar = result.avatar,
            subtitle = L10n.text(R.string.pages_friends_id_format, displayUserCode),
            relationState = state
        )
    }

    private fun hasPendingRequest(
        mode: AddFriendSearchMode,
        keyword: String,
        pendingTodos: List<TodoItem>
    ): Boolean {
        val normalized = keyword.trim().lowercase()
        if (pendingRequestKeys.contains(pendingKey(mode, normalized))) return true
        if (mode != AddFriendSearchMode.USER_ID) return false
        return pendingTodos.any {
            it.relatedUserId.ifBlank { it.relatedId }.trim().lowercase() == normalized
        }
    }

    private fun pendingKey(mode: AddFriendSearchMode, keyword: String): String {
        // For example, (USER_ID, " AbC ") gives "USER_ID:abc", so stored keys and lookups agree
        // regardless of case or padding.
        return "${mode.name}:${keyword.trim().lowercase()}"
    }

    private suspend fun ensureSelfProfileLoaded(currentUserId: String) {
        // The fetch is skipped only when both values are known, so a profile without a usable
        // phone is fetched again on every search.
        if (myDisplayUserCode.isNotBlank() && myPhoneNormalized.isNotBlank()) return
        // A failed fetch leaves both fields as they were, and the search continues.
        val profile = runCatching { api.getProfile(currentUserId) }.getOrNull() ?: return
        val me = profile.userCode.ifBlank { profile.id.ifBlank { currentUserId } }
        myDisplayUserCode = me
        myPhoneNormalized = normalizePhone(profile.phone)
    }

    private fun buildSelfResult(keyword: String, currentUserId: String): AddFriendResult {
        val selfSubtitle = L10n.text(R.string.pages_friendadd_self_subtitle)
        // The result has no avatar and always carries relation state SELF, which sendFriendRequest
        // refuses.
        return AddFriendResult(
            mode = AddFriendSearchMode.USER_ID,
            keyword = keyword,
            userId = currentUserId,
            displayName = L10n.text(R.string.pages_friendadd_me_display_name),
            avatar = "",
            subtitle = selfSubtitle,
            relationState = AddFriendRelationState.SELF
        )
    }

    /**
     * The caller passes a keyword that is already trimmed and lowercased. A match against either
     * the session userId or the display code counts, and a blank display code never matches.
     */
    private fun isSelfIdKeyword(keywordLower: String, currentUserId: String): Boolean {
        if (keywordLower.isBlank()) return false
        val byUserId = currentUserId.trim().lowercase()
        if (keywordLower == byUserId) return true
        val byDisplayCode = myDisplayUserCode.trim().lowercase()
        return byDisplayCode.isNotBlank() && keywordLower == byDisplayCode
    }

    private fun isSelfPhoneKeyword(keyword: String): Boolean {
        // Normalizing both sides lets formatted input match. For example, "+86 138-0013-8000"
        // becomes "13800138000".
        val normalizedKeyword = normalizePhone(keyword)
        if (normalizedKeyword.isBlank()) return false
        return myPhoneNormalized.isNotBlank() && normalizedKeyword == myPhoneNormalized
    }

    private fun isSelfRequest(result: AddFriendResult): Boolean {
        // Also catches results whose stored state is not SELF but which point at the caller, by
        // userId or, for PHONE mode, by phone.
        if (result.relationState == AddFriendRelationState.SELF) return true
        val currentUserId = AuthState.userId().trim()
        if (result.userId.trim().equals(currentUserId, ignoreCase = true)) return true
        return when (result.mode) {
            AddFriendSearchMode.PHONE -> isSelfPhoneKeyword(result.keyword)
            AddFriendSearchMode.USER_ID -> false
        }
    }

    private fun normalizePhone(raw: String): String {
        // Keeps only digits. Eleven digits are returned unchanged, thirteen digits starting with
        // 86 lose that prefix, and any other length gives an empty string. For example, "12345"
        // gives "", which disables the self-phone comparison.
        val digits = raw.filter { it.isDigit() }
        return when {
            digits.length == 11 -> digits
            digits.length == 13 && digits.startsWith("86") -> digits.substring(2)
            else -> ""
        }
    }
}
