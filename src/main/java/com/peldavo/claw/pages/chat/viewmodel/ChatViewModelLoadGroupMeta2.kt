/*
 * Handles a successful group metadata load of group info, members and friends for the chat screen.
 * It first drops the result if a newer load has started or the screen has moved to another
 * conversation. It then resolves member nicknames and avatars from the friend list, reconciles the
 * group avatar against a pending upload hint, and re-enriches the visible messages and reply
 * threads with the resolved members. The results are written back into the view model's state, the
 * shared member snapshot cache, the invitable friends, the mention list and the group access
 * check.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupMemberSnapshotCache
import com.peldavo.claw.pages.friends.model.Friend
import kotlin.jvm.internal.Lambda

internal class ChatViewModelLoadGroupMeta2(
    private val requestToken: Long,
    private val viewModel: ChatViewModel,
    private val groupId: String,
    private val rawGroupId: String
) : Lambda<Unit>(1), Function1<Triple<GroupInfo, List<GroupMember>, List<Friend>>, Unit> {

    override fun invoke(triple: Triple<GroupInfo, List<GroupMember>, List<Friend>>) {
        val gInfo = triple.first
        var members = triple.second
        val friends = triple.third
        // Both guards compare against values held on the view model. A differing token means a
        // later load has replaced this one, and a different conversation id means the user has
        // left this group, so nothing is written.
        if (requestToken != viewModel.groupMetaLoadToken) return
        if (groupId != viewModel.state.conversationId) return
        viewModel.friendDirectory = friends
        // The title falls back in order: trimmed group name, then the current title, then the
        // group id. For example, a name of "  " with an empty title gives the group id.
        val normalizedTitle = gInfo.name.trim().ifBlank { viewModel.state.title.ifBlank { groupId } }
        val currentUserId = AuthState.userId().trim()
        // The group is treated as inaccessible only when a signed-in user id exists and a
        // non-empty member list lacks that user; an empty member list never counts. In that case
        // the members are cleared here, and the invitable friends are cleared further down.
        val inaccessibleGroup = currentUserId.isNotBlank() &&
            members.isNotEmpty() &&
            members.none { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }
        if (inaccessibleGroup) {
            members = emptyList()
        }
        val friendDirectory = friends.associateBy { it.userId }
        val resolvedMembers = members.map { member ->
            val friend = friendDirectory[member.userId]
            val nickname = viewModel.resolveGroupMemberNickname(member, friend)
            // The member's own avatar wins, and the friend's avatar is used only when the member's
            // is blank.
            val avatar = member.avatar.trim().ifBlank { friend?.avatar?.trim().orEmpty() }
            member.copy(nickname = nickname, avatar = avatar)
        }
        // A merge hint records an avatar that was just uploaded. Example with uploaded u2 and
        // previous u1: if the server returns u2, the hint is cleared; if it returns u1 or blank,
        // u2 is shown and the hint is kept for the next load; if it returns u3, the hint is
        // cleared and u3 is kept.
        val resolvedGroupInfo = gInfo.let { loadedGroupInfo ->
            val mergeHint = viewModel.groupAvatarMergeHint
            if (mergeHint == null) {
                loadedGroupInfo
            } else {
            val returnedAvatar = loadedGroupInfo.avatarUrl.trim().ifBlank { loadedGroupInfo.avatar.trim() }
            when {
                returnedAvatar == mergeHint.uploadedUrl.trim() -> {
                    viewModel.groupAvatarMergeHint = null
                    loadedGroupInfo
                }
                else -> {
                    val expectedPrevious = mergeHint.previousUrl.trim()
                    // The server still reports the avatar that was replaced by the upload
                    val serverStillStale = expectedPrevious.isNotBlank() && returnedAvatar == expectedPrevious
                    if (serverStillStale || returnedAvatar.isBlank()) {
                        loadedGroupInfo.copy(
                            avatarUrl = mergeHint.uploadedUrl,
                            avatar = mergeHint.uploadedUrl
                        )
                    } else {
                        viewModel.groupAvatarMergeHint = null
                        loadedGroupInfo
                    }
                }
            }
            }
        }
        val currentMessages = viewModel.state.messages
        // The current messages are passed as their own previous list, so the new information comes
        // from the resolved members. Each reply thread gets the same treatment.
        val remappedMessages = viewModel.enrichMessagesWithSenderSnapshots(
            messages = currentMessages,
            previousMessages = currentMessages,
            knownMembers = resolvedMembers
        )
        val remappedReplyThreadMap = viewModel.replyThreadMap.mapValues { (_, threadMessages) ->
            viewModel.enrichMessagesWithSenderSnapshots(
                messages = threadMessages,
                previousMessages = threadMessages,
                knownMembers = resolvedMembers
            )
        }
        viewModel.groupInfo = resolvedGroupInfo
        viewModel.state = viewModel.state.copy(
            title = normalizedTitle,
            messages = remappedMessages
        )
        // The history cache is rewritten only when enrichment changed the list by equality.
        if (remappedMessages != currentMessages) {
            viewModel.persistHistoryCache(remappedMessages)
        }
        viewModel.groupMembers = resolvedMembers
        // The snapshot is stored under every candidate id built from the group id and raw group
        // id. hydratedWithFriends is false when the friend list was empty.
        GroupMemberSnapshotCache.put(
            groupIds = viewModel.buildGroupMetaLoadCandidates(groupId, rawGroupId),
            members = resolvedMembers,
            hydratedWithFriends = friends.isNotEmpty()
        )
        viewModel.invitableFriends = if (inaccessibleGroup) {
            emptyList()
        } else {
            friends
        }
        viewModel.replyThreadMap = remappedReplyThreadMap
        viewModel.mentionMembers = viewModel.buildGroupMentionMembers(resolvedMembers)
        viewModel.reconcileGroupAccessAfterMetaLoad(
            members = resolvedMembers,
            shouldTreatMissingAsNotMember = inaccessibleGroup
        )
    }
}
