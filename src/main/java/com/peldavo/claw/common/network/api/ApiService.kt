/*
 * Declares the app's whole network contract as one stateless interface in which every method is a
 * suspend function, so each call must run inside a coroutine and may suspend until its result
 * arrives. Inputs are plain ids, strings, lists and the pages' request models, and outputs are the
 * pages' model types, nullable lookups, or Unit for pure commands. Most methods take the acting
 * user's id first, but login, public catalogs, invite lookups and share-agent calls do not.
 * Defaults for paging, optional fields and message options are fixed here, and implementations
 * inherit them because Kotlin forbids overriding functions from redeclaring default values.
 */
package com.peldavo.claw.common.network.api

import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.LoginRequest
import com.peldavo.claw.pages.login.model.LoginResponse
import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember

/**
 * Holds no fields or bodies, so every behaviour, including error handling and what an empty-string
 * argument means, is up to the implementation bound to this type.
 */
interface ApiService {

    suspend fun sendLoginSmsCode(phone: String): Int
    suspend fun login(request: LoginRequest): LoginResponse
    /**
     * scanQrLogin, confirmQrLogin and cancelQrLogin all take the same (userId, qrToken) pair.
     * Nothing in the signatures forces scan to run before confirm or cancel, so the caller must
     * keep that order and reuse the same token.
     */
    suspend fun scanQrLogin(userId: String, qrToken: String): String
    suspend fun confirmQrLogin(userId: String, qrToken: String)
    suspend fun cancelQrLogin(userId: String, qrToken: String)

    suspend fun getConversations(userId: String): List<Conversation>
    suspend fun searchConversations(userId: String, keyword: String): List<Conversation>
    suspend fun deleteConversation(userId: String, conversationId: String)
    /**
     * A call such as getMessages(id) always asks for ConversationType.LOBSTER, so any other
     * conversation kind must be passed explicitly.
     */
    suspend fun getMessages(
        conversationId: String,
        conversationType: ConversationType = ConversationType.LOBSTER
    ): List<Message>
    suspend fun getReplyThreadMessages(
        userId: String,
        conversationId: String,
        targetMessageId: String
    ): List<Message>
    /**
     * Omitting phone sends an empty string, not null; the implementation decides what an empty
     * phone means.
     */
    suspend fun sendRebindPhoneCode(userId: String, phone: String = "")
    suspend fun validateRebindPhone(userId: String, newPhone: String): Boolean
    /**
     * Because code follows the defaulted phone, a caller that wants to skip phone must name the
     * argument, as in verifyRebindPhoneCode(userId, code = c).
     */
    suspend fun verifyRebindPhoneCode(userId: String, phone: String = "", code: String)
    suspend fun rebindPhone(userId: String, newPhone: String, newCode: String)
    suspend fun bindPhone(userId: String, phone: String, code: String)
    suspend fun sendBindPhoneCode(userId: String, phone: String)
    suspend fun bindEmail(userId: String, email: String, code: String)
    suspend fun sendBindEmailCode(userId: String, email: String)
    /**
     * Email rebinding sends both the old and new verification codes in one call, while phone
     * rebinding splits verification and the final rebind across two calls.
     */
    suspend fun rebindEmail(
        userId: String,
        oldEmail: String,
        oldCode: String,
        newEmail: String,
        newCode: String
    )
    
    suspend fun getGroups(userId: String): List<GroupInfo>
    /**
     * Leaving type out creates a GroupType.PRIVATE group; memberIds is passed through as given, so
     * duplicate handling is the implementation's concern.
     */
    suspend fun createGroup(
        userId: String,
        name: String,
        memberIds: List<String>,
        type: GroupType = GroupType.PRIVATE
    ): GroupInfo
    suspend fun getGroupInfo(userId: String, groupId: String): GroupInfo
    suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember>
    suspend fun getGroupInviteInfo(
        groupId: String,
        inviteId: String = ""
    ): GroupInviteInfo

    suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult
    suspend fun getGuideQueries(): List<GuideQueryItem>
    suspend fun submitGuideQueryTasks(userId: String, queryIds: List<String>): GuideQuerySubmitResult
    suspend fun getUserFeedbackTypes(): List<String>
    suspend fun submitUserFeedback(request: UserFeedbackSubmitRequest): UserFeedbackSubmitResult
    /**
     * The num defaults differ: 6 suggested queries here, but 3 recommendations from
     * recommendSmartGroup.
     */
    suspend fun recommendSmartGroupQueries(userId: String, num: Int = 6): List<SmartGroupQuery>
    suspend fun recommendSmartGroup(userId: String, query: String, num: Int = 3): List<SmartGroupRecommendation>
    /**
     * hostAgentId is an Int while the group and user ids elsewhere are Strings, so agent ids from
     * string sources must be converted before this call.
     */
    suspend fun createSmartGroup(
        userId: String,
        query: String,
        groupName: String,
        hostAgentId: Int,
        agents: List<SmartGroupAgent>
    ): SmartGroupCreateResult
    suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult
    suspend fun shareAgent(request: ShareAgentSubmitRequest)
    suspend fun getShareAgentDetail(agentId: String): ShareAgentDetail
    suspend fun getLobsterClawStatus(): List<LobsterClawStatusItem>
    suspend fun updateShareAgent(request: UpdateShareAgentRequest)
    suspend fun toggleShareAgent(request: ToggleShareAgentRequest)
    suspend fun getSystemNotifications(userId: String): List<SystemNotificationItem>
    suspend fun markSystemNotificationsRead(userId: String)
    /**
     * A null result is a normal outcome here, and callers must handle it rather than assume a
     * detail exists.
     */
    suspend fun getSystemNotificationDetail(
        userId: String,
        notificationId: String
    ): SystemNotificationItem?

    suspend fun deleteLobster(userId: String, lobsterId: String)
    suspend fun updateGroupName(userId: String, groupId: String, name: String)

    suspend fun updateGroupAvatar(userId: String, groupId: String, avatarUrl: String)

    suspend fun updateGroupAnnouncement(userId: String, groupId: String, announcement: String)

    suspend fun setGroupAdmin(
        userId: String,
        groupId: String,
        targetUserId: String,
        isAdmin: Boolean
    )

    /**
     * The operator comes first and the member to remove is the third argument named userId. This
     * is the reverse of most methods, where userId is the actor, so named arguments guard against
     * swapped ids.
     */
    suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String)
    suspend fun addGroupMembers(userId: String, groupId: String, memberIds: List<String>)
    suspend fun leaveGroup(userId: String, groupId: String)
    suspend fun dismissGroup(operatorId: String, groupId: String)
    
    /**
     * A null result is a possible outcome of the search, so callers must handle it before offering
     * a friend request.
     */
    suspend fun searchUser(userId: String, query: String): UserSearchResult?
    suspend fun sendFriendRequest(
        userId: String,
        friendId: String,
        message: String = "",
        source: String = "search"
    )
    /**
     * Shares sendFriendRequest's defaults, an empty message and source "search", so both paths
     * report the same source unless the caller overrides it.
     */
    suspend fun sendFriendRequestByPhone(
        userId: String,
        phone: String,
        message: String = "",
        source: String = "search"
    )
    suspend fun getFriends(userId: String): List<Friend>
    suspend fun deleteFriend(userId: String, friendId: String)
    suspend fun checkIsFriend(userId: String, targetUserId: String): Boolean
    suspend fun getRegisteredContacts(userId: String, phoneList: List<String>): List<UserSearchResult>
    suspend fun updateFriendRemark(userId: String, friendId: String, remark: String)

    suspend fun getProfile(userId: String): UserProfile
    suspend fun updateProfile(userId: String, nickname: String, avatar: String): UserProfile
    /**
     * fileUri is a String, not an Android Uri, and type defaults to "avatar". lobsterId stays null
     * unless the upload is tied to a lobster.
     */
    suspend fun uploadMedia(
        userId: String,
        fileUri: String,
        type: String = "avatar",
        lobsterId: String? = null
    ): MediaUploadResult
    suspend fun updateUserId(userId: String, newUserId: String)
    suspend fun checkUserIdAvailability(userId: String, newUserId: String): UserIdAvailabilityResult
    
    suspend fun createClaw(userId: String, request: AdoptClawRequest): ClawProfile
    /**
     * Leaving avatar out sends "", while updateLobsterBasicInfo below uses null for an omitted
     * field.
     */
    suspend fun updateClaw(clawId: String, nickname: String, avatar: String = ""): ClawProfile
    suspend fun createPublicAgentClaw(
        userId: String,
        publicAgentId: Int,
        name: String,
        avatarUrl: String = ""
    ): ClawProfile
    suspend fun getLobsters(userId: String): List<ClawProfile>
    /**
     * Both fields default to null, so a call can change only the nickname, only the avatar, or
     * pass neither.
     */
    suspend fun updateLobsterBasicInfo(
        lobsterId: String,
        nickname: String? = null,
        avatar: String? = null
    )

    suspend fun getUserSig(userId: String): String

    /**
     * Pages are numbered from 1 here. A bare call returns the first 10 entries, while the public
     * group and agent listings below default to 20 per page.
     */
    suspend fun getInviteDetails(page: Int = 1, pageSize: Int = 10): InviteDetails
    

    suspend fun getPublicGroups(page: Int = 1, pageSize: Int = 20, category: String = ""): PublicGroupPage

    /**
     * retryFailed stays false unless set, and groupName defaults to an empty string.
     */
    suspend fun claimPublicGroup(
        publicGroupId: String,
        groupName: String = "",
        retryFailed: Boolean = false
    ): ClaimPublicGroupResult

    suspend fun getPublicAgentCategories(): List<String>
    suspend fun getPublicAgents(categoryName: String = ""): List<PublicAgentTemplate>
    suspend fun getPublicAgentPage(
        page: Int = 1,
        pageSize: Int = 20,
        categoryName: String = ""
    ): PublicAgentPage

    /**
     * A bare getTokenBilling(userId) is the same as getTokenBilling(userId, "", "", true, 1, 20):
     * no date bounds, logs included, and log page 1 with 20 rows.
     */
    suspend fun getTokenBilling(
        userId: String,
        startDate: String = "",
        endDate: String = "",
        includeLogs: Boolean = true,
        logsPage: Int = 1,
        logsPerPage: Int = 20
    ): TokenBillingData

    
    /**
     * Passing null for status or type leaves that filter off, so getTodos(userId) applies neither
     * filter.
     */
    suspend fun getTodos(userId: String, status: TodoStatus? = null, type: TodoType? = null): List<TodoItem>
    suspend fun getPendingTodoCount(userId: String): Int
    suspend fun handleTodo(userId: String, todoId: String, action: String)
    suspend fun deleteTodo(userId: String, todoId: String)

    suspend fun getTeams(userId: String): List<Team>
    suspend fun getTeamInfo(userId: String, teamId: String): Team
    suspend fun getTeamMembers(userId: String, teamId: String): List<TeamMember>
    suspend fun getPublicTeams(): List<PublicTeamTemplate>
    /**
     * description and publicTermId are optional and sent as null when omitted; role in
     * inviteTeamMember instead defaults to "".
     */
    suspend fun createTeam(
        userId: String,
        name: String,
        description: String? = null,
        publicTermId: String? = null
    ): Team
    suspend fun inviteTeamMember(
        teamId: String,
        operatorId: String,
        targetUserId: String,
        role: String = ""
    )
    suspend fun removeTeamMember(teamId: String, operatorId: String, targetUserId: String)
    suspend fun updateTeamMemberRole(
        teamId: String,
        operatorId: String,
        targetUserId: String,
        role: String
    )
    
    /**
     * openFaceToFaceRoom, createFaceToFaceGroup and closeFaceToFaceRoom are all keyed by the same
     * (userId, code) pair, so the caller must carry the code across all three calls.
     */
    suspend fun openFaceToFaceRoom(userId: String, code: String): List<FaceToFaceRoomMember>
    suspend fun createFaceToFaceGroup(userId: String, code: String, groupName: String = ""): GroupInfo
    suspend fun closeFaceToFaceRoom(userId: String, code: String)
    
//消息发送接口
    suspend fun sendMessage(
        conversationId: String,
        userId: String,
        content: String,
        quotedMessageId: String? = null,
        quotedSenderUserId: String? = null,
        quotedPreview: String? = null
    ): Message
    /**
     * Mentions default to none, with an empty atUserIds list and atAll set to false. The three
     * quoted fields default to null together and describe one quoted message, so callers should
     * set all three or none.
     */
    suspend fun sendGroupMessage(
        groupId: String,
        userId: String,
        content: String,
        atUserIds: List<String> = emptyList(),
        atAll: Boolean = false,
        quotedMessageId: String? = null,
        quotedSenderUserId: String? = null,
        quotedPreview: String? = null
    ): Message

    /**
     * Each send below comes as a conversation variant and a group variant with the same payload
     * type, so the caller picks the variant by chat kind.
     */
    suspend fun sendMediaMessage(
        conversationId: String,
        userId: String,
        draft: LocalMediaDraft
    ): Message
    suspend fun sendGroupMediaMessage(
        groupId: String,
        userId: String,
        draft: LocalMediaDraft
    ): Message
    suspend fun sendFileMessage(
        conversationId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message
    suspend fun sendGroupFileMessage(
        groupId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message

    /**
     * The parameter order here is userId, messageId, conversationId, unlike the conversation-first
     * send methods, so positional calls can silently swap ids.
     */
    suspend fun retractMessage(
        userId: String,
        messageId: String,
        conversationId: String
    )

    /**
     * A null type leaves the search unfiltered by message type.
     */
    suspend fun searchMessages(
        userId: String,
        conversationId: String,
        keyword: String,
        type: String? = null
    ): List<Message>
    suspend fun pinConversation(userId: String, conversationId: String, pinned: Boolean)
    suspend fun muteConversation(userId: String, conversationId: String, muted: Boolean)

    /**
     * The VoiceMeta it returns is the type that sendVoiceMessage, sendGroupVoiceMessage and
     * transcribeVoiceMessage accept. A non-null result can therefore feed them directly, but a
     * null must be checked first.
     */
    suspend fun synthesizeTextMessage(userId: String, text: String): VoiceMeta?
    suspend fun sendVoiceMessage(
        conversationId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message
    suspend fun sendGroupVoiceMessage(
        groupId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message
    suspend fun transcribeVoiceMessage(
        userId: String,
        voiceMeta: VoiceMeta
    ): String

    suspend fun submitComplaint(request: ComplaintSubmitRequest): ComplaintSubmitResult

    suspend fun cancelAccount(userId: String, confirmText: String)

    /**
     * Sending the code returns an Int while verifying it returns a Boolean, so account
     * cancellation takes the steps send code, verify code, then cancelAccount with confirmText.
     */
    suspend fun sendCancelAccountCode(userId: String, phone: String): Int
    suspend fun verifyCancelAccountCode(userId: String, phone: String, code: String): Boolean
}
