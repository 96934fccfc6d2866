/*
 * Holds the state of a message search inside one conversation: the keyword, the loaded messages,
 * the shown results, whether a search has run, and an optional filter. bind must run first,
 * because every later step reads the conversation id and type it stores; it clears the old state
 * and starts one load for sender profiles and one for messages. Typing filters the loaded messages
 * locally, and search() asks the remote API only when the local pass finds nothing or a filter is
 * set. Sender name, avatar and lobster checks all read the profile map that bind's load fills.
 */
package com.peldavo.claw.pages.chatsearch.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chatsearch.api.ChatSearchApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * The api defaults to a new ChatSearchApi, so callers only pass one to supply a different
 * instance.
 */
class ChatSearchViewModel(
    private val api: ChatSearchApi = ChatSearchApi()
) : BaseViewModel() {
    var keyword by mutableStateOf("")
        private set
    /**
     * Kept newest first once loaded, and every local keyword pass reads from it.
     */
    var allMessages by mutableStateOf<List<Message>>(emptyList())
        private set
    /**
     * Shows either the local filter's output or the remote answer, whichever wrote last.
     */
    var results by mutableStateOf<List<Message>>(emptyList())
        private set
    var hasSearched by mutableStateOf(false)
        private set
    /**
     * Only the remote query uses this value; the local filter ignores it.
     */
    var selectedFilter by mutableStateOf<String?>(null)
        private set

    /**
     * While this is blank, no profile, message or remote search request is made.
     */
    private var conversationId: String = ""
    private var conversationType: ConversationType = ConversationType.LOBSTER
    /**
     * Keys are user ids as the API returns them, while lookups trim the message's sender id first.
     */
    private var senderProfiles by mutableStateOf<Map<String, SenderProfile>>(emptyMap())

    /**
     * State is cleared before both loads start, so results from an earlier conversation never
     * show. The two loads finish independently of each other.
     */
    fun bind(conversationId: String, conversationType: String = "") {
        this.conversationId = conversationId
        this.conversationType = ConversationType.from(conversationType)
        keyword = ""
        allMessages = emptyList()
        results = emptyList()
        hasSearched = false
        selectedFilter = null
        refreshSenderProfiles()
        loadAllMessages()
    }

    fun updateKeyword(value: String) {
        // An unchanged value skips the filter pass, so repeated identical updates cost nothing.
        if (keyword == value) return
        keyword = value
        applyKeywordFilter()
    }

    fun selectFilter(filter: String?) {
        // With a blank keyword the filter is only stored, and it takes effect on the next search.
        selectedFilter = filter
        if (keyword.isNotBlank()) {
            search()
        }
    }

    fun search() {
        // The local pass runs first, so results match the current keyword even when a guard below
        // returns early.
        applyKeywordFilter()
        val q = keyword.trim()
        if (q.isBlank() || conversationId.isBlank() || !AuthState.hasSession()) {
            return
        }
        // selectedFilter is applied by the remote query, so local matches are only kept when no
        // filter is selected.
        if (results.isNotEmpty() && selectedFilter == null) {
            // 本地过滤已有结果时不再请求远端搜索。
            return
        }
        launch(
            false,
            block = { api.searchMessages(AuthState.userId(), conversationId, q, selectedFilter) },
            onSuccess = { remote ->
                if (remote.isNotEmpty() || selectedFilter != null) {
                    // Without a filter, an empty remote answer leaves results as the local filter
                    // left them, which is empty at this point. hasSearched is set either way.
                    results = remote.sortedByDescending { it.timestamp }
                }
                hasSearched = true
            }
        )
    }

    fun resolveSenderName(message: Message): String {
        val senderId = message.senderUserId.trim()
        val currentUserId = AuthState.userId().trim()
        // A blank id never counts as the current user, even when the session's user id is blank
        // too.
        if (senderId.isNotBlank() && senderId == currentUserId) {
            return L10n.text(R.string.pages_chat_sender_user)
        }
        // The message's own sender name is shown when no profile is known. The raw senderId is
        // used only when that name is blank, and message.sender.name only when the id is blank too.
        return senderProfiles[senderId]?.displayName
            ?: message.senderDisplayName.ifBlank { senderId.ifBlank { message.sender.name } }
    }

    fun resolveSenderAvatar(message: Message): String = senderProfiles[message.senderUserId.trim()]?.avatar.orEmpty()

    fun isSenderLobster(message: Message): Boolean {
        val senderId = message.senderUserId.trim()
        // The id prefix still marks a lobster when no profile has loaded for this sender.
        return senderProfiles[senderId]?.isLobster == true || senderId.startsWith("lobster_")
    }

    private fun refreshSenderProfiles() {
        if (conversationId.isBlank() || !AuthState.hasSession()) {
            senderProfiles = emptyMap()
            return
        }
        launch(
            false,
            block = {
                val userId = AuthState.userId()
                val friendsById = runCatching { api.getFriends(userId) }
                    .getOrDefault(emptyList())
                    .associateBy { it.userId }
                if (conversationType != ConversationType.GROUP) {
                    // Outside groups, the conversation id is looked up as the peer's user id, so
                    // the map holds at most that one entry.
                    val friend = friendsById[conversationId]
                    buildMap {
                        friend?.let { item ->
                            val displayName = item.remark?.takeIf { it.isNotBlank() }
                                ?: DisplayNameResolver.resolveDisplayName(
                                    nickname = item.nickname,
                                    userCode = item.userCode,
                                    userId = item.userId
                                )
                            put(
                                item.userId,
                                SenderProfile(
                                    displayName = displayName,
                                    avatar = item.avatar,
                                    isLobster = isLobsterMember(item.userType, item.userId)
                                )
                            )
                        }
                    }
                } else {
                    // A failed member request gives an empty map, and that map replaces any
                    // profiles already loaded.
                    val members = runCatching { api.getGroupMembers(userId, conversationId) }
                        .getOrDefault(emptyList())
                    members.associate { member ->
                        val friend = friendsById[member.userId]
                        // The name is chosen in this order: the friend's trimmed remark, then the
                        // friend's sanitized nickname, then a name built from the member's own
                        // fields. Each step is used only when it is not blank.
                        val displayName = friend?.remark?.trim()?.takeIf { it.isNotBlank() }
                            ?: DisplayNameResolver.sanitizeNickname(friend?.nickname.orEmpty()).takeIf { it.isNotBlank() }
                            ?: DisplayNameResolver.resolveDisplayName(
                                nickname = member.nickname,
                                userCode = member.userCode,
                                userId = member.userId
                            )
                        // A blank friend avatar falls back to the member's avatar.
                        val avatar = friend?.avatar?.ifBlank { null } ?: member.avatar
                        member.userId to SenderProfile(
                            displayName = displayName,
                            avatar = avatar,
                            isLobster = isLobsterMember(member.userType, member.userId)
                        )
                    }
                }
            },
            onSuccess = { mapped ->
                senderProfiles = mapped
            }
        )
    }

    private fun loadAllMessages() {
        if (conversationId.isBlank() || !AuthState.hasSession()) {
            // Results are cleared and hasSearched is set, so the screen shows an empty result
            // instead of waiting.
            allMessages = emptyList()
            results = emptyList()
            hasSearched = true
            return
        }
        launch(
            false,
            block = { api.getMessages(conversationId, conversationType) },
            onSuccess = { messages ->
                allMessages = messages.sortedByDescending { it.timestamp }
                applyKeywordFilter()
            }
        )
    }

    private fun applyKeywordFilter() {
        val query = keyword.trim().lowercase()
        results = if (query.isBlank()) {
            allMessages
        } else {
            allMessages.filter { message ->
                val text = buildString {
                    append(message.summaryText)
                    append('\n')
                    append(message.content)
                    append('\n')
                    append(message.fileMeta?.fileName.orEmpty())
                }.lowercase()
                text.contains(query)
            }
        }
        // This is set even for a blank keyword, which counts every full listing as searched.
        hasSearched = true
    }
}

/**
 * The user type matches on substrings. For example, "Robot" becomes "robot", which contains "bot",
 * so the member counts as a lobster.
 */
private fun isLobsterMember(userType: String, userId: String): Boolean {
    val normalizedType = userType.trim().lowercase()
    return normalizedType.contains("lobster") ||
        normalizedType.contains("claw") ||
        normalizedType.contains("bot") ||
        userId.startsWith("lobster_")
}
