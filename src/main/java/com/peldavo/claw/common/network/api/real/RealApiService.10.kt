package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.friends.model.Friend

class RealApiService : ApiService {
    private companion object

    private val localConversationMessages = linkedMapOf<String, MutableList<Message>>()
    private val localGroupMessages = linkedMapOf<String, MutableList<Message>>()

    // Uploads the draft media, sends it to the group and keeps a local copy of the sent message.
    override suspend fun sendGroupMediaMessage(groupId: String, userId: String, draft: LocalMediaDraft): Message {
        val trimmedGroupId = groupId.trim()
        val trimmedUserId = userId.trim()
        // The upload runs before any send, so if it throws, nothing reaches the group.
        val upload = resolveMessageMediaUpload(trimmedUserId, draft.localUri)
        val response = when (draft.type) {
            MessageType.IMAGE -> {
                val payload = buildImagePayload(
                    mediaUrl = upload.url,
                    mimeType = draft.mimeType,
                    sizeBytes = upload.size.takeIf { it > 0L } ?: draft.sizeBytes ?: 0L,
                    width = draft.width ?: 0,
                    height = draft.height ?: 0
                )
                getBackend().sendGroupMessage(
                    SendGroupMessageRequest(
                        userId = trimmedUserId,
                        groupId = trimmedGroupId,
                        contentType = "image",
                        imageMessage = payload
                    )
                )
            }
            MessageType.VIDEO -> {
                val payload = buildVideoPayload(
                    mediaUrl = upload.url,
                    draft = draft,
                    uploadedSize = upload.size
                )
                getBackend().sendGroupMessage(
                    SendGroupMessageRequest(
                        userId = trimmedUserId,
                        groupId = trimmedGroupId,
                        contentType = "video",
                        videoMessage = payload
                    )
                )
            }
            else -> throw IllegalArgumentException("unsupported media draft type: ${draft.type}")
        }
        // The local copies are saved only after the backend accepts the send, so a failed send
        // leaves no local message behind.
        ensureSuccess(response)
        val message = buildLocalMediaMessage(trimmedGroupId, draft, upload.url)
        localConversationMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        localGroupMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        return message
    }

    // Fetches the user's friends, skipping blank ids and the user themself.
    override suspend fun getFriends(userId: String): List<Friend> {
        return toFriendList(requireData(getBackend().listFriends(UserIdRequest(userId = userId))))
            .filter { it.userId.isNotBlank() && it.userId != userId }
    }

    // Searches a user by query; the caller's own id resolves to their own profile.
    override suspend fun searchUser(userId: String, query: String): UserSearchResult? {
        val normalizedQuery = query.trim()
        // A blank or whitespace-only query returns null before any lookup.
        if (normalizedQuery.isBlank()) return null
        val normalizedUserId = userId.trim()

        // 查询的是本人 userId 时，直接读取本人资料，不走后端搜索。
        if (normalizedQuery.equals(normalizedUserId, ignoreCase = true)) {
            // A failed profile load is not an error. The user id then serves as both the code and
            // the display name.
            val profile = runCatching { getProfile(normalizedUserId) }.getOrNull()
            val userCodeOrSelf = profile?.userCode?.takeIf { it.isNotBlank() } ?: normalizedUserId
            val displayNameOrSelf = profile?.nickname?.takeIf { it.isNotBlank() } ?: userCodeOrSelf
            return UserSearchResult(
                userId = normalizedUserId,
                userCode = userCodeOrSelf,
                displayName = displayNameOrSelf,
                avatarUrl = profile?.avatar.orEmpty(),
                relation = "self"
            )
        }

        // 先走后端搜索；请求失败时视为未命中。
        val backendSearchResult = runCatching {
            toUserSearchResult(requireData(getBackend().searchUser(SearchUserRequest(userId = normalizedUserId, account = normalizedQuery))), normalizedUserId)
        }.getOrNull()
        if (backendSearchResult != null) {
            return backendSearchResult
        }

        // 后端没有命中时，再在好友列表里按 userId 做一次忽略大小写的精确匹配兜底。
        val exactFriendMatch = runCatching { getFriends(normalizedUserId) }
            .getOrDefault(emptyList())
            .firstOrNull { it.userId.equals(normalizedQuery, ignoreCase = true) }
        if (exactFriendMatch != null) {
            return UserSearchResult(
                userId = exactFriendMatch.userId,
                userCode = exactFriendMatch.userCode.ifBlank { exactFriendMatch.userId },
                displayName = exactFriendMatch.nickname.ifBlank { exactFriendMatch.userCode.ifBlank { exactFriendMatch.userId } },
                avatarUrl = exactFriendMatch.avatar,
                relation = "friend"
            )
        }
        return null
    }

    // Looks up which of the given phone numbers belong to registered users.
    override suspend fun getRegisteredContacts(
        userId: String,
        phoneList: List<String>
    ): List<UserSearchResult> {
        val normalizedUserId = userId.trim()
        // A blank user id returns an empty list without calling the backend.
        if (normalizedUserId.isBlank()) return emptyList()
        // Duplicates are removed after normalizing, so two inputs that normalize to the same
        // number are sent only once.
        val normalizedPhones = phoneList
            .asSequence()
            .map(::normalizePhone)
            .filter(::isUsablePhone)
            .distinct()
            .toList()
        // If no usable number is left, the backend is not called at all.
        if (normalizedPhones.isEmpty()) return emptyList()
        val response = getBackend().listContactUsers(ContactUserListRequest(phoneList = normalizedPhones))
        return toUserSearchResults(requireData(response), normalizedUserId)
    }

}
