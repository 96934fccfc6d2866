package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.ConversationType

// Group actions: adding and removing members, setting admins, and changing the group avatar
// and announcement.
class ChatViewModel : BaseViewModel() {
    private val api = ChatApi()

    // Remembers the freshly uploaded avatar next to the previous one, so the UI can bridge
    // the gap until group meta is reloaded.
    private var groupAvatarMergeHint: GroupAvatarMergeHint? = null

    fun addGroupMembers(memberIds: List<String>) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        // Duplicates go first, then blank ids, so ["a", "a", " "] becomes ["a"].
        val filtered = memberIds.distinct().filter { !it.isBlank() }
        if (filtered.isEmpty()) {
            emitError(L10n.text(R.string.pages_chat_group_invite_empty))
            return
        }
        // The invite is recorded with IMClient before the request is sent, using the same filtered
        // ids the server receives.
        IMClient.markPendingGroupMemberInvited(
            state.conversationId,
            filtered,
            resolveCurrentUserForwardDisplayName()
        )
        launch(
            showLoading = false,
            request = {
                api.addGroupMembers(
                    AuthState.userId(),
                    state.conversationId,
                    filtered
                )
            }
        ) {
            loadGroupMeta(state.conversationId)
            groupActionCompletedAt = System.currentTimeMillis()
        }
    }

    fun updateGroupAvatar(avatarUrl: String) {
        if (state.conversationType != ConversationType.GROUP) return
        if (!AuthState.hasSession()) return
        val trimmedUrl = avatarUrl.trim()
        if (trimmedUrl.isBlank()) {
            emitError(L10n.text(R.string.pages_chat_capture_failed))
            return
        }
        // Prefers avatarUrl and falls back to avatar only when avatarUrl is null or blank.
        val previousAvatarUrl = groupInfo?.avatarUrl?.trim().orEmpty().ifBlank {
            groupInfo?.avatar?.trim().orEmpty()
        }
        // Read once so that the upload and the group update are made as the same user.
        val operatorUserId = AuthState.userId()
        // The request returns the uploaded URL so that the success block can use it for the hint
        // and the local copy.
        launch(
            showLoading = false,
            request = {
                val uploadedAvatarUrl = api.ensureUploadedAvatar(
                    userId = operatorUserId,
                    sourcePath = trimmedUrl
                )
                api.updateGroupAvatar(
                    userId = operatorUserId,
                    groupId = state.conversationId,
                    avatarUrl = uploadedAvatarUrl
                )
                uploadedAvatarUrl
            }
        ) { uploadedAvatarUrl ->
            groupAvatarMergeHint = GroupAvatarMergeHint(
                remoteUrl = uploadedAvatarUrl,
                previousUrl = previousAvatarUrl
            )
            // Changes on every success, even when the uploaded URL repeats an earlier one.
            groupAvatarUiNonce = System.currentTimeMillis()
            // Updates the local copy before the reload finishes. If groupInfo is null, it stays
            // null.
            groupInfo = groupInfo?.copy(
                avatarUrl = uploadedAvatarUrl,
                avatar = uploadedAvatarUrl
            )
            loadGroupMeta(state.conversationId)
            groupActionCompletedAt = System.currentTimeMillis()
        }
    }

    fun updateGroupAnnouncement(announcement: String) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        val nextAnnouncement = announcement.trim()
        launch(
            showLoading = false,
            request = {
                api.updateGroupAnnouncement(
                    userId = AuthState.userId(),
                    groupId = state.conversationId,
                    announcement = nextAnnouncement
                )
            }
        ) {
            // The announcement only updates the local copy, with no reload of group meta.
            groupInfo = groupInfo?.copy(announcement = nextAnnouncement)
            groupActionCompletedAt = System.currentTimeMillis()
            // The success notice is sent through the error channel.
            emitError(L10n.text(R.string.pages_chat_group_announcement_updated))
        }
    }

    fun setGroupAdmin(targetUserId: String, isAdmin: Boolean) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        if (targetUserId.isBlank()) return
        launch(
            showLoading = false,
            request = {
                api.setGroupAdmin(
                    userId = AuthState.userId(),
                    groupId = state.conversationId,
                    targetUserId = targetUserId,
                    isAdmin = isAdmin
                )
            }
        ) {
            loadGroupMeta(state.conversationId)
            groupActionCompletedAt = System.currentTimeMillis()
        }
    }

    fun removeGroupMember(memberUserId: String) {
        if (state.conversationType != ConversationType.GROUP || !AuthState.hasSession()) return
        // The kick is recorded before the request, and memberUserId is not checked for blank here,
        // unlike setGroupAdmin.
        IMClient.markPendingGroupMemberKicked(
            groupId = state.conversationId,
            memberUserIds = listOf(memberUserId)
        )
        launch(
            showLoading = false,
            request = {
                api.removeGroupMember(
                    userId = AuthState.userId(),
                    groupId = state.conversationId,
                    memberUserId = memberUserId
                )
            }
        ) {
            loadGroupMeta(state.conversationId)
            groupActionCompletedAt = System.currentTimeMillis()
        }
    }
}
