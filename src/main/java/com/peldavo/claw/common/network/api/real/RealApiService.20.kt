package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

class RealApiService : ApiService {

    private companion object

    private val localGroupMessages = mutableMapOf<String, MutableList<Message>>()
    private val localConversationMessages = mutableMapOf<String, MutableList<Message>>()
    private val localRetractedMessages = mutableSetOf<String>()
    private val groupRoleOverrides = mutableMapOf<String, MutableMap<String, String>>()

    override suspend fun searchMessages(
        userId: String,
        conversationId: String,
        keyword: String,
        type: String?,
    ): List<Message> {
        // Trimmed and lowercased so local matching ignores case; a blank keyword returns no
        // results without any backend or IM call.
        val normalizedKeyword = keyword.trim().lowercase()
        if (normalizedKeyword.isBlank()) return emptyList()
        val normalizedType = type?.trim()?.lowercase()

        // A failing backend call counts as no results, so the search falls through to the IM and
        // local caches.
        val backendSearched = runCatching {
            requireData(
                getBackend().searchMessages(
                    SearchMessagesRequest(
                        userId = userId,
                        conversationId = conversationId,
                        keyword = keyword.trim(),
                        type = normalizedType?.takeIf { it.isNotBlank() },
                    ),
                ),
            ).toSearchedMessages(conversationId)
        }.getOrDefault(emptyList())
            .filter { payload ->
                normalizedType == null || payload.type.name.lowercase() == normalizedType
            }
        // Backend results are used only when some survive the type filter; otherwise the fallback
        // runs.
        if (backendSearched.isNotEmpty()) {
            // Ids are compared as strings, so "9" sorts above "10".
            return backendSearched.sortedByDescending { it.id }
        }

        // Fall back to IM history and locally kept messages when the backend finds nothing
        ensureImSessionReady()
        val imCache = runCatching {
            IMClient.getHistoryMessages(
                conversationId = conversationId,
                conversationType = ConversationType.LOBSTER,
                limit = 120,
            )
        }.getOrDefault(emptyList())
        // The same id is looked up as both a LOBSTER and a GROUP conversation, each capped at 120
        // messages.
        val groupImCache = runCatching {
            IMClient.getHistoryMessages(
                conversationId = conversationId,
                conversationType = ConversationType.GROUP,
                limit = 120,
            )
        }.getOrDefault(emptyList())
        val localCache = buildList {
            addAll(localConversationMessages[conversationId].orEmpty())
            addAll(localGroupMessages[conversationId].orEmpty())
        }
        val merged = mergeMessages(
            mergeMessages(imCache, groupImCache),
            localCache,
        )
            .map { payload ->
                if (localRetractedMessages.contains(payload.id)) {
                    // With a non-blank keyword, blanked content never matches, so a retracted
                    // message can match only by its file name.
                    payload.copy(
                        content = "",
                        isRetracted = true,
                    )
                } else {
                    payload
                }
            }
        return merged.filter { payload ->
            val typeMatched = normalizedType == null || payload.type.name.lowercase() == normalizedType
            // File messages also match on their file name.
            val contentMatched = payload.content.lowercase().contains(normalizedKeyword) ||
                (payload.fileMeta?.fileName?.lowercase()?.contains(normalizedKeyword) == true)
            typeMatched && contentMatched
        }.sortedByDescending { it.id }
    }

    override suspend fun setGroupAdmin(
        userId: String,
        groupId: String,
        targetUserId: String,
        isAdmin: Boolean,
    ) {
        val response = if (isAdmin) {
            getBackend().setGroupAdmin(
                GroupAdminRequest(
                    operatorUserId = userId,
                    groupId = groupId,
                    targetUserId = targetUserId,
                ),
            )
        } else {
            getBackend().unsetGroupAdmin(
                GroupAdminRequest(
                    operatorUserId = userId,
                    groupId = groupId,
                    targetUserId = targetUserId,
                ),
            )
        }
        // The role override is recorded only after ensureSuccess returns.
        ensureSuccess(response)
        // Only "admin" or "member" is stored per target user, and a later call replaces it.
        groupRoleOverrides.getOrPut(groupId) { mutableMapOf() }[targetUserId] = if (isAdmin) "admin" else "member"
    }

    override suspend fun updateGroupAvatar(
        userId: String,
        groupId: String,
        avatarUrl: String,
    ) {
        val normalizedAvatarUrl = avatarUrl.trim()
        ensureSuccess(
            getBackend().updateGroupAvatar(
                UpdateGroupAvatarRequest(
                    operatorUserId = userId,
                    groupId = groupId,
                    avatarUrl = normalizedAvatarUrl,
                ),
            ),
        )
    }

}
