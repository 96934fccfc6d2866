/*
 * Exposes chat, group, friend, team and conversation requests as suspend methods on ChatApi, and
 * every method runs its request inside the inherited BaseApi call wrapper. Bodies reach the
 * backend in three ways: directly through ApiProvider.apiService, through same-named package-level
 * functions written with their full package path, or through package functions prefixed chatApi.
 * The class has no fields, so no state carries from one call to the next and the methods need no
 * particular calling order. Only ensureUploadedAvatar does work outside the wrapper: it trims its
 * input before the upload and checks the returned URL afterwards.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.GroupInviteJoinResult
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.MergeForwardBundle
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember

/**
 * Each method wraps one backend request in BaseApi.call. The exception is ensureUploadedAvatar,
 * which adds its own checks around the upload.
 */
class ChatApi : BaseApi() {
    suspend fun profile(userId: String): UserProfile = call {
        // The full package path is required. Inside the class, an unqualified profile(userId)
        // would resolve to this member and recurse without end, because Kotlin prefers a member
        // over a top-level function with the same name. The same reason applies to every fully
        // qualified delegate below.
        com.peldavo.claw.pages.chat.api.profile(userId)
    }

    /**
     * The enum is passed through unchanged here and in quickHistory.
     */
    suspend fun history(conversationId: String, conversationType: ConversationType): List<Message> = call {
        ApiProvider.apiService.getMessages(conversationId, conversationType)
    }

    suspend fun quickHistory(conversationId: String, conversationType: ConversationType): List<Message> = call {
        com.peldavo.claw.pages.chat.api.quickHistory(conversationId, conversationType)
    }

    /**
     * Defaults let a plain text send leave out mentions and quoting. atUserIds is an empty list
     * and the three quote fields are null unless the caller sets them.
     */
    suspend fun send(
        conversationId: String,
        userId: String,
        content: String,
        atUserIds: List<String> = emptyList(),
        quotedMessageId: String? = null,
        quotedSenderUserId: String? = null,
        quotedPreview: String? = null,
        conversationType: ConversationType,
    ): Message = call {
        // Arguments are passed by position, so this list must follow the delegate's parameter
        // order. Swapping two of the String parameters would still compile.
        com.peldavo.claw.pages.chat.api.send(
            conversationId,
            userId,
            content,
            atUserIds,
            quotedMessageId,
            quotedSenderUserId,
            quotedPreview,
            conversationType,
        )
    }

    /**
     * Unlike send, the message id comes from draft.clientMessageId. Sending the same draft twice
     * reuses one id.
     */
    suspend fun sendMedia(conversationId: String, userId: String, draft: LocalMediaDraft, conversationType: ConversationType): Message = call {
        com.peldavo.claw.pages.chat.api.sendMedia(conversationId, userId, draft, conversationType)
    }

    suspend fun getGroupInfo(userId: String, groupId: String): GroupInfo = call {
        ApiProvider.apiService.getGroupInfo(userId, groupId)
    }

    suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> = call {
        ApiProvider.apiService.getGroupMembers(userId, groupId)
    }

    /**
     * When the caller has no invite id, the empty-string default is passed on to the service as
     * is.
     */
    suspend fun getGroupInviteInfo(groupId: String, inviteId: String = ""): GroupInviteInfo = call {
        ApiProvider.apiService.getGroupInviteInfo(groupId, inviteId)
    }

    /**
     * This takes the inviter's id, not the invite id that getGroupInviteInfo takes. Both are plain
     * Strings, so the compiler will not catch a mix-up.
     */
    suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult = call {
        com.peldavo.claw.pages.chat.api.joinGroupByInvite(groupId, inviterId)
    }

    /**
     * call<Unit> fixes the result type to Unit. Kotlin's Unit coercion of the lambda drops
     * whatever the service call returns, so callers learn only that the request finished.
     */
    suspend fun addGroupMembers(userId: String, groupId: String, memberIds: List<String>) = call<Unit> {
        ApiProvider.apiService.addGroupMembers(userId, groupId, memberIds)
    }

    /**
     * operatorId comes before the affected userId. Both are Strings, so passing them in the wrong
     * order still compiles.
     */
    suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String) = call<Unit> {
        com.peldavo.claw.pages.chat.api.removeGroupMember(operatorId, groupId, userId)
    }

    suspend fun updateGroupName(userId: String, groupId: String, name: String) = call<Unit> {
        com.peldavo.claw.pages.chat.api.updateGroupName(userId, groupId, name)
    }

    suspend fun updateGroupAvatar(userId: String, groupId: String, avatarUrl: String) = call<Unit> {
        com.peldavo.claw.pages.chat.api.updateGroupAvatar(userId, groupId, avatarUrl)
    }

    suspend fun ensureUploadedAvatar(userId: String, avatar: String): String {
        // Trimming first means the skip check and the upload both see the same value. A value that
        // needs no upload is also returned trimmed, so " abc " comes back as "abc".
        val normalized = avatar.trim()
        if (!normalized.requiresAvatarUpload()) {
            return normalized
        }
        // The upload is always sent with the media kind "avatar" and is attributed to userId.
        val uploaded = call {
            chatApiUploadedAvatar(userId, normalized)
        }
        // The response URL is trimmed too, so a reply made only of spaces counts as blank.
        val responseUrl = uploaded.url.trim()
        // This check runs after call has returned and outside the wrapper. The
        // IllegalStateException carrying the localized empty-response text therefore goes straight
        // to the caller of ensureUploadedAvatar.
        if (responseUrl.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.error_response_empty))
        }
        return responseUrl
    }

    suspend fun updateGroupAnnouncement(userId: String, groupId: String, announcement: String) = call<Unit> {
        com.peldavo.claw.pages.chat.api.updateGroupAnnouncement(userId, groupId, announcement)
    }

    /**
     * One method covers both directions, and isAdmin is passed through unchanged together with
     * targetUserId.
     */
    suspend fun setGroupAdmin(userId: String, groupId: String, targetUserId: String, isAdmin: Boolean) = call<Unit> {
        com.peldavo.claw.pages.chat.api.setGroupAdmin(userId, groupId, targetUserId, isAdmin)
    }

    suspend fun dismissGroup(operatorId: String, groupId: String) = call<Unit> {
        chatApiDismissGroup(operatorId, groupId)
    }

    suspend fun leaveGroup(userId: String, groupId: String) = call<Unit> {
        com.peldavo.claw.pages.chat.api.leaveGroup(userId, groupId)
    }

    suspend fun getFriends(userId: String): List<Friend> = call {
        chatApiGetFriends(userId)
    }

    /**
     * The Boolean from apiService is returned as is, with no mapping in between.
     */
    suspend fun checkIsFriend(userId: String, targetUserId: String): Boolean = call {
        ApiProvider.apiService.checkIsFriend(userId, targetUserId)
    }

    /**
     * Unless the caller gives them, the request carries an empty message and the source value
     * "chat".
     */
    suspend fun sendFriendRequest(userId: String, friendId: String, message: String = "", source: String = "chat") = call<Unit> {
        com.peldavo.claw.pages.chat.api.sendFriendRequest(userId, friendId, message, source)
    }

    suspend fun getGroups(userId: String): List<GroupInfo> = call {
        ApiProvider.apiService.getGroups(userId)
    }

    suspend fun getTeams(userId: String): List<Team> = call {
        ApiProvider.apiService.getTeams(userId)
    }

    suspend fun getLobsters(userId: String): List<ClawProfile> = call {
        ApiProvider.apiService.getLobsters(userId)
    }

    suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult = call {
        ApiProvider.apiService.getPipelineStatus(pipelineId)
    }

    suspend fun getTeamMembers(userId: String, teamId: String): List<TeamMember> = call {
        ApiProvider.apiService.getTeamMembers(userId, teamId)
    }

    suspend fun retractMessage(userId: String, messageId: String, conversationId: String) = call<Unit> {
        com.peldavo.claw.pages.chat.api.retractMessage(userId, messageId, conversationId)
    }

    /**
     * Group conversations send to the group file endpoint, every other type to the direct one.
     */
    suspend fun sendFileMessage(conversationId: String, userId: String, fileMeta: FileMeta, conversationType: ConversationType): Message = call {
        // The delegate takes conversationType first, unlike this method's signature, so the
        // arguments are reordered here. sendVoiceMessage below does the same.
        com.peldavo.claw.pages.chat.api.sendFileMessage(conversationType, conversationId, userId, fileMeta)
    }

    suspend fun sendVoiceMessage(conversationId: String, userId: String, voiceMeta: VoiceMeta, conversationType: ConversationType): Message = call {
        com.peldavo.claw.pages.chat.api.sendVoiceMessage(conversationType, conversationId, userId, voiceMeta)
    }

    /**
     * Only the transcript text is returned.
     */
    suspend fun transcribeVoiceMessage(userId: String, voiceMeta: VoiceMeta): String = call {
        com.peldavo.claw.pages.chat.api.transcribeVoiceMessage(userId, voiceMeta)
    }

    /**
     * Null when the service synthesizes nothing.
     */
    suspend fun synthesizeTextMessage(userId: String, text: String): VoiceMeta? = call {
        com.peldavo.claw.pages.chat.api.synthesizeTextMessage(userId, text)
    }

    suspend fun getReplyThreadMessages(userId: String, conversationId: String, targetMessageId: String): List<Message> = call {
        ApiProvider.apiService.getReplyThreadMessages(userId, conversationId, targetMessageId)
    }

    /**
     * type is optional and reaches the delegate as null when the caller does not narrow the
     * search.
     */
    suspend fun searchMessages(userId: String, conversationId: String, keyword: String, type: String? = null): List<Message> = call {
        com.peldavo.claw.pages.chat.api.searchMessages(userId, conversationId, keyword, type)
    }

    /**
     * This takes no user id, unlike getConversations below, and the delegate gets no arguments.
     */
    suspend fun getForwardConversations(): List<Conversation> = call {
        chatApiGetForwardConversations()
    }

    suspend fun getConversations(userId: String): List<Conversation> = call {
        chatApiGetConversations(userId)
    }

    /**
     * The server pin is best effort; the IM pin is always applied. Mute, clear and delete go
     * through the IM client.
     */
    suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        pinned: Boolean,
    ) = call<Unit> {
        // The delegate takes conversationId, rawConversationId, then conversationType, an order
        // that differs from this signature and from the muteConversation delegate, so keep this
        // order when editing. Because rawConversationId has a default but pinned does not, a
        // caller who leaves out rawConversationId must pass pinned by name.
        com.peldavo.claw.pages.chat.api.pinConversation(conversationId, rawConversationId, conversationType, pinned)
    }

    suspend fun muteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        muted: Boolean,
    ) = call<Unit> {
        // Here the delegate takes the same order as the signature, and muted follows the same
        // named-argument rule as pinned.
        com.peldavo.claw.pages.chat.api.muteConversation(conversationId, conversationType, rawConversationId, muted)
    }

    suspend fun clearConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) = call<Unit> {
        // Clearing and deleting pass their three arguments in signature order and take no flag.
        // rawConversationId is an empty string when not given.
        chatApiClearConversationHistory(conversationId, conversationType, rawConversationId)
    }

    suspend fun deleteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) = call<Unit> {
        chatApiDeleteConversation(conversationId, conversationType, rawConversationId)
    }

    suspend fun forwardMessage(conversationId: String, userId: String, content: String, conversationType: ConversationType): Message = call {
        // The forward goes out as a single content string with the target conversation's id and
        // type, without the mention or quote fields that send accepts.
        chatApiForwardMessage(conversationId, userId, content, conversationType)
    }

    /**
     * conversationId is the forward target. The bundle travels whole to the real backend and as
     * an encoded forward record otherwise.
     */
    suspend fun forwardMergedMessage(conversationId: String, userId: String, bundle: MergeForwardBundle, conversationType: ConversationType): Message = call {
        chatApiForwardMergedMessage(conversationId, userId, bundle, conversationType)
    }
}
