package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupMemberSnapshotCache
import com.peldavo.claw.pages.friends.model.Friend

class ChatViewModel : BaseViewModel() {

    private val tag = "ChatViewModel"

    private val api: ChatApi = ChatApiProvider.chatApi
    private val loadingReplyThreadKeys = mutableSetOf<String>()
    private var rawConversationId: String = ""

    // Incremented on every group meta load so that results of superseded loads are ignored.
    private var groupMetaLoadToken = 0L

    private companion object {
    }

    /**
     * Failures are logged and swallowed, so a null result and an exception both yield "". Log
     * values are cut to 120 characters.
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

    private fun isRemoteHttpUrl(raw: String): Boolean {
        val value = raw.trim().lowercase()
        return value.startsWith("http://") || value.startsWith("https://")
    }

    fun ensureReplyThreadLoaded(targetMessageId: String, forceRefresh: Boolean = false) {
        if (!AuthState.hasSession()) return
        if (targetMessageId.isBlank()) return
        val loadKey = "${state.conversationId}:$targetMessageId"
        // The key includes the conversation id, so the same message id in another conversation is
        // not blocked. It is removed on both success and error, so a failed load can be retried.
        if (loadingReplyThreadKeys.contains(loadKey)) return
        // A non-empty cached thread skips the request unless forceRefresh is set.
        if (!forceRefresh && !replyThreadMap[targetMessageId].isNullOrEmpty()) return

        loadingReplyThreadKeys.add(loadKey)
        // On success, local messages quoting the target and the remote replies are combined.
        // Hidden messages are filtered out, duplicates are merged by identity, and the result is
        // sorted by createdAt. The previous entry is passed so its sender snapshots can be reused.
        launch(
            false,
            block = {
                api.getReplyThreadMessages(
                    currentUserId = AuthState.userId(),
                    conversationId = state.conversationId,
                    replyMessageId = targetMessageId
                )
            },
            onSuccess = { remoteReplies ->
                loadingReplyThreadKeys.remove(loadKey)
                val local = state.messages.filter { it.quotedMessageId == targetMessageId }
                val existing = replyThreadMap[targetMessageId].orEmpty()
                val merged = enrichMessagesWithSenderSnapshots(
                    messages = mergeByMessageIdentity(filterHiddenMessages(local + remoteReplies))
                        .sortedBy { it.createdAt },
                    existing = existing
                )
                replyThreadMap = replyThreadMap + (targetMessageId to merged)
            },
            onError = {
                loadingReplyThreadKeys.remove(loadKey)
            }
        )
    }

    private fun loadGroupMeta(groupId: String, rawGroupId: String = rawConversationId) {
        if (!AuthState.hasSession()) return
        // Each call takes a new token, and both launches below drop their results when the token
        // has moved on. A slower, older load can then never overwrite members from a newer
        // groupId.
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
            onSuccess = { (groupInfo, members, friends) ->
                if (token != groupMetaLoadToken) return@launch
                val friendMap = friends.associateBy { it.userId }
                val enrichedMembers = members.map { member ->
                    val friend = friendMap[member.userId]
                    val resolvedNickname = resolveGroupMemberNickname(member, friend)
                    member.copy(
                        nickname = resolvedNickname,
                        userCode = friend?.userCode.orEmpty(),
                        avatar = friend?.avatar.orEmpty().ifBlank {
                            member.avatar.orEmpty().ifBlank {
                                state.headerAvatar.orEmpty()
                            }
                        }
                    )
                }
                groupMembers = enrichedMembers
                mentionMembers = buildGroupMentionMembers(enrichedMembers)
            }
        )
        // This runs independently of the launch above and maps whatever groupMembers holds when it
        // completes. That may be the cached snapshot or the enriched list, depending on which
        // request returns first.
        launch(
            false,
            block = { api.getLobsters(AuthState.userId()) },
            onSuccess = { lobsters ->
                if (token != groupMetaLoadToken) return@launch
                val lobsterMap = lobsters.orEmpty().associateBy { it.userId }
                val mappedMembers = groupMembers.map { member ->
                    val lobster = lobsterMap[member.userId]
                    // Only a blank nickname is filled from the lobster. With friend = null, the
                    // resolver below falls back to this name for every member.
                    val baseNickname = member.nickname.ifBlank {
                        lobster?.displayLobsterName().orEmpty()
                    }
                    member.copy(
                        avatar = lobster?.displayAvatar().orEmpty().ifBlank {
                            member.avatar.orEmpty().ifBlank {
                                // The header avatar is used only for the group's AI lobster
                                // member. Other members without any avatar stay blank.
                                if (member.userId == stableNativeGroupAiLobsterUserId(groupId)) {
                                    state.headerAvatar.orEmpty()
                                } else {
                                    ""
                                }
                            }
                        },
                        lobsterId = lobster?.userId ?: member.lobsterId,
                        nickname = resolveGroupMemberNickname(
                            member = member.copy(nickname = baseNickname),
                            friend = null
                        )
                    )
                }
                groupMembers = mappedMembers
                mentionMembers = buildGroupMentionMembers(mappedMembers)
            },
            onError = { throwable ->
                if (token != groupMetaLoadToken) return@launch
                Logger.e(tag, "load lobsters failed: groupId=$groupId", throwable)
            }
        )
    }

    private fun resolveGroupMemberNickname(
        member: GroupMember,
        friend: Friend?
    ): String {
        val memberName = DisplayNameResolver.resolveDisplayName(
            nickname = member.nickname,
            userCode = member.userCode,
            userId = member.userId
        )
        // Trimming makes a whitespace-only remark count as blank, so it falls through to the next
        // name.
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

    private fun applyCachedGroupMemberSnapshot(groupId: String, rawGroupId: String) {
        val snapshot = GroupMemberSnapshotCache.getSnapshot(
            buildGroupMetaLoadCandidates(groupId, rawGroupId)
        )
        val cachedMembers = snapshot?.members.orEmpty()
        // An empty or missing snapshot leaves the current members untouched instead of clearing
        // them.
        if (cachedMembers.isEmpty()) return
        groupMembers = cachedMembers
        mentionMembers = buildGroupMentionMembers(cachedMembers)
    }

    private fun buildGroupMentionMembers(groupMembers: List<GroupMember>): List<GroupMentionMember> {
        // The current user is excluded so they cannot mention themselves. A blank userCode falls
        // back to userId.
        return groupMembers.filter { member ->
            !DisplayNameResolver.sameLogicalUserId(member.userId, AuthState.userId())
        }.map { member ->
            GroupMentionMember(
                userId = member.userId,
                nickname = DisplayNameResolver.resolveDisplayName(
                    nickname = member.nickname,
                    userCode = member.userCode,
                    userId = member.userId
                ),
                avatarUrl = member.avatar,
                userCode = member.userCode.ifBlank { member.userId },
                isLobster = isLobsterMember(member.userType, member.userId)
            )
        }
    }

}
