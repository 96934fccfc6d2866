package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.ConversationMuteRequest
import com.peldavo.claw.common.network.api.ConversationPinRequest
import com.peldavo.claw.common.network.api.ConversationScopedRequest
import com.peldavo.claw.common.network.api.FriendRequestSendRequest
import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.GroupInviteJoinResult
import com.peldavo.claw.common.network.api.GroupJoinRequest
import com.peldavo.claw.common.network.api.MergeForwardRequest
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.common.network.api.RetractMessageRequest
import com.peldavo.claw.common.network.api.SendMediaMessageRequest
import com.peldavo.claw.common.network.api.SendMessageRequest
import com.peldavo.claw.common.network.api.VoiceSynthesizeRequest
import com.peldavo.claw.common.network.api.VoiceTranscribeRequest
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
import java.util.UUID

/**
 * Each method wraps one apiService request in BaseApi.call. The exception is ensureUploadedAvatar,
 * which adds its own checks around the upload.
 */
class ChatApi : BaseApi() {
    suspend fun profile(userId: String): UserProfile = call {
        ApiProvider.apiService.getProfile(userId)
    }

    /**
     * The enum is passed through unchanged here and in quickHistory. Most other calls send
     * conversationType.rawValue instead.
     */
    suspend fun history(conversationId: String, conversationType: ConversationType): List<Message> = call {
        ApiProvider.apiService.getHistory(
            conversationId = conversationId,
            conversationType = conversationType,
        )
    }

    suspend fun quickHistory(conversationId: String, conversationType: ConversationType): List<Message> = call {
        ApiProvider.apiService.getQuickHistory(
            conversationId = conversationId,
            conversationType = conversationType,
        )
    }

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
        // A fresh random id is generated on every invocation. Calling send again for the same text
        // therefore submits it under a different messageId.
        val messageId = UUID.randomUUID().toString()
        ApiProvider.apiService.sendMessage(
            SendMessageRequest(
                conversationId = conversationId,
                senderId = userId,
                messageId = messageId,
                content = content,
                quotedMessageId = quotedMessageId,
                quotedSenderUserId = quotedSenderUserId,
                quotedPreview = quotedPreview,
                atUserIds = atUserIds,
                conversationType = conversationType.rawValue,
            ),
        )
    }

    /**
     * Unlike send, the messageId comes from draft.clientMsgId. Sending the same draft twice reuses
     * one id.
     */
    suspend fun sendMedia(conversationId: String, userId: String, draft: LocalMediaDraft, conversationType: ConversationType): Message = call {
        ApiProvider.apiService.sendMediaMessage(
            SendMediaMessageRequest(
                conversationId = conversationId,
                senderId = userId,
                conversationType = conversationType.rawValue,
                messageId = draft.clientMsgId,
                type = draft.type,
                mediaUrl = draft.mediaUrl,
                mediaDuration = draft.durationMs,
                mediaWidth = draft.width,
                mediaHeight = draft.height,
                mediaSize = draft.sizeBytes,
                mediaMimeType = draft.mimeType,
                thumbUrl = draft.thumbUrl,
                replyToId = draft.replyToId,
            ),
        )
    }

    suspend fun getGroupInfo(userId: String, groupId: String): GroupInfo = call {
        ApiProvider.apiService.getGroupInfo(userId, groupId)
    }

    suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> = call {
        ApiProvider.apiService.getGroupMembers(userId, groupId)
    }

    suspend fun getGroupInviteInfo(groupId: String, inviteId: String = ""): GroupInviteInfo = call {
        ApiProvider.apiService.getGroupInviteInfo(groupId, inviteId)
    }

    suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult = call {
        ApiProvider.apiService.joinGroupByInvite(GroupJoinRequest(groupId = groupId, inviterId = inviterId))
    }

    suspend fun addGroupMembers(userId: String, groupId: String, memberIds: List<String>) = call<Unit> {
        ApiProvider.apiService.addGroupMembers(userId, groupId, memberIds)
    }

    /**
     * operatorId is the acting user and userId is the member being removed. The positional order
     * must match apiService.removeGroupMember.
     */
    suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String) = call<Unit> {
        ApiProvider.apiService.removeGroupMember(operatorId, groupId, userId)
    }

    suspend fun updateGroupName(userId: String, groupId: String, name: String) = call<Unit> {
        ApiProvider.apiService.updateGroupName(userId, groupId, name)
    }

    suspend fun updateGroupAvatar(userId: String, groupId: String, avatarUrl: String) = call<Unit> {
        ApiProvider.apiService.updateGroupAvatar(userId, groupId, avatarUrl)
    }

    /**
     * Returns an avatar reference that is ready to store. The input is trimmed first, and that
     * trimmed value is what gets returned when no upload is needed. Otherwise the result is the
     * URL from the upload response, trimmed as well.
     */
    suspend fun ensureUploadedAvatar(userId: String, avatar: String): String {
        val normalized = avatar.trim()
        // requiresAvatarUpload decides whether to upload. When it returns false, no network call
        // is made at all.
        if (!normalized.requiresAvatarUpload()) {
            return normalized
        }
        // The upload is always sent with type "image" and is attributed to userId as sender.
        val uploaded = call {
            ApiProvider.apiService.uploadMedia(
                senderId = userId,
                type = "image",
                file = normalized.toAvatarMultipartPart(),
            )
        }
        val responseUrl = uploaded.url.trim()
        // A blank URL after trimming is rejected with a localized IllegalStateException. It is
        // thrown outside call, so it reaches the caller directly rather than through call.
        if (responseUrl.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.error_response_empty))
        }
        return responseUrl
    }

    suspend fun updateGroupAnnouncement(userId: String, groupId: String, announcement: String) = call<Unit> {
        ApiProvider.apiService.updateGroupAnnouncement(userId, groupId, announcement)
    }

    suspend fun setGroupAdmin(userId: String, groupId: String, targetUserId: String, isAdmin: Boolean) = call<Unit> {
        ApiProvider.apiService.setGroupAdmin(userId, groupId, targetUserId, isAdmin)
    }

    suspend fun dismissGroup(operatorId: String, groupId: String) = call<Unit> {
        ApiProvider.apiService.dismissGroup(operatorId, groupId)
    }

    suspend fun leaveGroup(userId: String, groupId: String) = call<Unit> {
        ApiProvider.apiService.leaveGroup(userId, groupId)
    }

    suspend fun getFriends(userId: String): List<Friend> = call {
        ApiProvider.apiService.getFriends(userId)
    }

    suspend fun checkIsFriend(userId: String, targetUserId: String): Boolean = call {
        ApiProvider.apiService.checkIsFriend(userId, targetUserId)
    }

    /**
     * source defaults to "chat", and the message defaults to empty, when the caller gives neither.
     */
    suspend fun sendFriendRequest(userId: String, friendId: String, message: String = "", source: String = "chat") = call<Unit> {
        ApiProvider.apiService.sendFriendRequest(
            FriendRequestSendRequest(
                fromUserId = userId,
                targetUserId = friendId,
                message = message,
                source = source
            )
        )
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
        ApiProvider.apiService.retractMessage(
            RetractMessageRequest(
                messageId = messageId,
                userId = userId,
                conversationId = conversationId
            )
        )
    }

    /**
     * This request sets only the file fields and a literal type "file". It passes no messageId,
     * width, height or thumbnail. Any such values come from SendMediaMessageRequest's own
     * defaults.
     */
    suspend fun sendFileMessage(conversationId: String, userId: String, fileMeta: FileMeta, conversationType: ConversationType): Message = call {
        ApiProvider.apiService.sendMediaMessage(
            SendMediaMessageRequest(
                conversationId = conversationId,
                senderId = userId,
                conversationType = conversationType.rawValue,
                type = "file",
                mediaUrl = fileMeta.mediaUrl,
                mediaSize = fileMeta.fileSize,
                mediaMimeType = fileMeta.mimeType,
                fileName = fileMeta.fileName,
            ),
        )
    }

    /**
     * Zero or negative duration and size are sent as null, not as 0. An empty waveform list is
     * also sent as null. For example, duration 0, size 5120 and no samples become mediaDuration
     * null, mediaSize 5120, waveformSamples null.
     */
    suspend fun sendVoiceMessage(conversationId: String, userId: String, voiceMeta: VoiceMeta, conversationType: ConversationType): Message = call {
        ApiProvider.apiService.sendMediaMessage(
            SendMediaMessageRequest(
                conversationId = conversationId,
                senderId = userId,
                conversationType = conversationType.rawValue,
                type = "voice",
                mediaUrl = voiceMeta.mediaUrl,
                mediaDuration = voiceMeta.duration.takeIf { it > 0 },
                mediaSize = voiceMeta.mediaSize.takeIf { it > 0 },
                waveformSamples = voiceMeta.waveformSamples.ifEmpty { null },
            ),
        )
    }

    /**
     * Only the text field of the transcription response is returned. The full duration is sent
     * even when it is 0, unlike sendVoiceMessage.
     */
    suspend fun transcribeVoiceMessage(userId: String, voiceMeta: VoiceMeta): String = call {
        ApiProvider.apiService.transcribeVoice(
            VoiceTranscribeRequest(
                userId = userId,
                mediaUrl = voiceMeta.mediaUrl,
                duration = voiceMeta.duration
            )
        ).text
    }

    suspend fun synthesizeTextMessage(userId: String, text: String): VoiceMeta = call {
        val result = ApiProvider.apiService.synthesizeVoice(
            VoiceSynthesizeRequest(
                text = text,
                userId = userId,
            )
        )
        // The response's waveform becomes waveformSamples. Duration and size are copied unchanged,
        // so a zero here is filtered out only if the result is later passed to sendVoiceMessage.
        VoiceMeta(
            mediaUrl = result.mediaUrl,
            duration = result.duration,
            mediaSize = result.mediaSize,
            waveformSamples = result.waveform,
        )
    }

    suspend fun getReplyThreadMessages(userId: String, conversationId: String, targetMessageId: String): List<Message> = call {
        ApiProvider.apiService.getReplyThreadMessages(userId, conversationId, targetMessageId)
    }

    suspend fun searchMessages(userId: String, conversationId: String, keyword: String, type: String? = null): List<Message> = call {
        ApiProvider.apiService.searchMessages(userId, conversationId, keyword, type)
    }

    suspend fun getForwardConversations(): List<Conversation> = call {
        ApiProvider.apiService.getForwardConversations()
    }

    suspend fun getConversations(userId: String): List<Conversation> = call {
        ApiProvider.apiService.getConversations(userId)
    }

    /**
     * The conversation id and raw type value are passed as separate arguments. The pinned flag and
     * rawConversationId travel together in the request object. The mute, clear and delete calls
     * below follow the same layout.
     */
    suspend fun pinConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        pinned: Boolean,
    ) = call<Unit> {
        ApiProvider.apiService.pinConversation(
            conversationId,
            conversationType.rawValue,
            ConversationPinRequest(pinned = pinned, rawConversationId = rawConversationId),
        )
    }

    suspend fun muteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
        muted: Boolean,
    ) = call<Unit> {
        ApiProvider.apiService.muteConversation(
            conversationId,
            conversationType.rawValue,
            ConversationMuteRequest(muted = muted, rawConversationId = rawConversationId),
        )
    }

    suspend fun clearConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) = call<Unit> {
        ApiProvider.apiService.clearConversationHistory(
            conversationId,
            conversationType.rawValue,
            ConversationScopedRequest(rawConversationId = rawConversationId),
        )
    }

    suspend fun deleteConversation(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) = call<Unit> {
        ApiProvider.apiService.deleteConversation(
            conversationId,
            conversationType.rawValue,
            ConversationScopedRequest(rawConversationId = rawConversationId),
        )
    }

    suspend fun forwardMessage(conversationId: String, userId: String, content: String, conversationType: ConversationType): Message = call {
        ApiProvider.apiService.forwardMessage(conversationId, userId, content, conversationType.rawValue)
    }

    /**
     * conversationId is the forward target. The origin id and title come from the bundle, and
     * bundle.summary is sent as the preview field.
     */
    suspend fun forwardMergedMessage(conversationId: String, userId: String, bundle: MergeForwardBundle, conversationType: ConversationType): Message = call {
        ApiProvider.apiService.forwardMergedMessage(
            MergeForwardRequest(
                targetConversationId = conversationId,
                senderId = userId,
                conversationType = conversationType.rawValue,
                originConversationId = bundle.originConversationId,
                originConversationTitle = bundle.originConversationTitle,
                title = bundle.title,
                preview = bundle.summary,
                sourceMessageIds = bundle.sourceMessageIds,
            ),
        )
    }
}
