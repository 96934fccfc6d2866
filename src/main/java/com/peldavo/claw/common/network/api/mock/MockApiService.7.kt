package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.tasks.model.TodoAction
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * 内存版接口实现，用于本地开发 mock。
 */
object MockApiService : ApiService {
    private val users = mutableMapOf<String, User>()
    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    private val todosByUser = mutableMapOf<String, MutableList<TodoItem>>()

    override suspend fun getFriends(userId: String): List<Friend> {
        delay(120)
        ensureSeedData(userId)
        return friendsByUser[userId] ?: emptyList()
    }

    override suspend fun searchUser(userId: String, query: String): UserSearchResult? {
        delay(120)
        ensureSeedData(userId)
        val normalized = query.trim()
        if (normalized.isBlank()) return null
        // A self match ignores case but always returns the caller's userId. If getProfile fails,
        // the code and nickname fall back to that id.
        if (normalized.equals(userId, ignoreCase = true)) {
            val self: UserProfile? = runCatching { getProfile(userId) }.getOrNull()
            return UserSearchResult(
                userId = userId,
                userCode = self?.userCode?.takeIf { it.isNotBlank() } ?: userId,
                nickname = self?.nickname.orEmpty().ifBlank { self?.userCode?.takeIf { it.isNotBlank() } ?: userId },
                avatar = self?.avatar.orEmpty(),
                relation = "self"
            )
        }
        val existingFriend = friendsByUser[userId].orEmpty().firstOrNull {
            it.userId.equals(normalized, ignoreCase = true)
        }
        if (existingFriend != null) {
            return UserSearchResult(
                userId = existingFriend.userId,
                userCode = existingFriend.userCode.ifBlank { existingFriend.userId },
                nickname = existingFriend.nickname.ifBlank { existingFriend.userCode.ifBlank { existingFriend.userId } },
                avatar = existingFriend.avatar,
                relation = "friend"
            )
        }
        // Unlike the friend lookup above, this is an exact, case-sensitive key lookup.
        val strangerUser = users[normalized]
        if (strangerUser != null) {
            return UserSearchResult(
                userId = strangerUser.id,
                userCode = strangerUser.id,
                nickname = strangerUser.nickname.ifBlank { strangerUser.id },
                avatar = strangerUser.avatar,
                relation = "stranger"
            )
        }
        return null
    }

    override suspend fun getRegisteredContacts(userId: String, phoneList: List<String>): List<UserSearchResult> {
        delay(140)
        ensureSeedData(userId)
        val currentUserId = userId.trim()
        // Digits are kept as they stand, so "+86 138-0000-0000" becomes "8613800000000" and will
        // not match "user_13800000000". Entries with no digits are dropped, and duplicates
        // collapse in the set.
        val uploadedPhones = phoneList
            .asSequence()
            .map { it.filter(Char::isDigit) }
            .filter { it.isNotEmpty() }
            .toSet()
        if (uploadedPhones.isEmpty()) return emptyList()
        // Ids are lowercased with Locale.ROOT on both sides, so the friend check at the relation
        // field ignores case.
        val existingFriendIds = friendsByUser[currentUserId]
            .orEmpty()
            .map { it.userId.lowercase(Locale.ROOT) }
            .toSet()
        // Matching works only for ids of the form "user_<digits>". Any other id is compared whole
        // against the phone set and so never matches. Results follow the map's insertion order.
        return users.values.asSequence()
            .filter { !it.id.equals(currentUserId, ignoreCase = true) }
            .mapNotNull { user ->
                // Mock users registered by phone use the id "user_<phone>"
                val phone = user.id.removePrefix("user_")
                if (phone !in uploadedPhones) return@mapNotNull null
                UserSearchResult(
                    userId = user.id,
                    userCode = user.id,
                    nickname = user.nickname.ifBlank { user.id },
                    avatar = user.avatar,
                    relation = if (user.id.lowercase(Locale.ROOT) in existingFriendIds) "friend" else "stranger"
                )
            }
            .toList()
    }

    override suspend fun sendFriendRequest(userId: String, friendId: String, message: String, source: String) {
        delay(180)
        ensureSeedData(userId)
        val friends = friendsByUser.getOrPut(userId) { mutableListOf() }
        if (friends.any { it.userId == friendId }) return
        // Inserted at index 0 so the newest entry comes first. For "user_13800000000" the nickname
        // is "000000" and the avatar is "0".
        friends.add(
            0,
            Friend(
                id = "friend_${UUID.randomUUID().toString().take(8)}",
                userId = friendId,
                userCode = friendId,
                nickname = friendId.takeLast(6),
                avatar = friendId.takeLast(1),
                source = "real"
            )
        )
        val todos = todosByUser.getOrPut(userId) { mutableListOf() }
        todos.add(
            0,
            TodoItem(
                id = "todo_${UUID.randomUUID().toString().take(8)}",
                title = "好友请求已发送",
                content = "已向 $friendId 发送好友申请",
                type = TodoType.SYSTEM_NOTICE,
                status = TodoStatus.PENDING,
                userId = userId,
                targetUserId = friendId,
                createdAt = nowIso(),
                actions = listOf(TodoAction(id = "ignore", label = "知道了", style = "default"))
            )
        )
    }

    override suspend fun sendFriendRequestByPhone(userId: String, phone: String, message: String, source: String) {
        val normalizedPhone = phone.trim()
        require(normalizedPhone.matches(Regex("^\\d{11}$"))) { L10n.text(R.string.error_invalid_phone) }
        sendFriendRequest(userId, "user_$normalizedPhone", message, source)
    }

    override suspend fun updateFriendRemark(userId: String, friendId: String, remark: String) {
        delay(100)
        val friends = friendsByUser.getOrPut(userId) { mutableListOf() }
        // If the friend is missing, nothing changes. A blank remark is stored empty but keeps the
        // old nickname.
        val index = friends.indexOfFirst { it.userId == friendId }
        if (index >= 0) {
            friends[index] = friends[index].copy(
                remark = remark.trim(),
                nickname = remark.trim().ifBlank { friends[index].nickname }
            )
        }
    }

}
