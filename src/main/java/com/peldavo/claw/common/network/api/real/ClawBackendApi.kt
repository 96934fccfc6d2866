/*
 * Declares the backend HTTP surface as a Retrofit interface. Each suspend method maps to one path
 * under api/v1, which Retrofit resolves against the base URL of the Retrofit instance that builds
 * this interface. Most calls are POST with one request object as the body. The GET calls send no
 * body, and one of them takes query parameters, while the upload call is multipart. Most responses
 * are wrapped in ApiEnvelope with a typed payload, but several carry JsonElement payloads or
 * return a bare JsonElement that callers must parse themselves. Two endpoints have paired variants
 * that add an explicit Authorization header, and one method posts to a URL chosen by the caller.
 */
package com.peldavo.claw.common.network.api.real

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

internal interface ClawBackendApi {
    /**
     * Both code-send calls for login return ApiEnvelope<JsonElement?>, so a missing or null data
     * field is accepted and any payload shape is passed through unparsed.
     */
    @POST("api/v1/users/email/send")
    suspend fun sendLoginEmailCode(@Body request: EmailRequest): ApiEnvelope<JsonElement?>

    /**
     * Email login and SMS login both yield UserData, so callers can handle either login path the
     * same way once it succeeds.
     */
    @POST("api/v1/users/email/login")
    suspend fun loginByEmailCode(@Body request: EmailLoginPayload): ApiEnvelope<UserData>

    @POST("api/v1/users/sms/send")
    suspend fun sendLoginSmsCode(@Body request: SmsPhoneRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/users/sms/login")
    suspend fun loginBySmsCode(@Body request: SmsLoginPayload): ApiEnvelope<UserData>

    /**
     * Check and update are independent endpoints, and nothing here ties an update to a prior
     * check, so any such ordering is up to the caller.
     */
    @POST("api/v1/users/usercode/check")
    suspend fun checkUserCode(@Body request: CheckUserCodeRequest): ApiEnvelope<CheckUserCodeData>

    @POST("api/v1/users/usercode/update")
    suspend fun updateUserCode(@Body request: UpdateUserCodeRequest): ApiEnvelope<UpdateUserCodeData>

    /**
     * Scan, confirm and cancel all send the same QrLoginTokenRequest. Only scan returns typed
     * data, while confirm and cancel use ApiEnvelope<Any>, so their payload is not interpreted.
     */
    @POST("api/v1/qrlogin/scan")
    suspend fun scanQrLogin(@Body request: QrLoginTokenRequest): ApiEnvelope<QrLoginScanData>

    @POST("api/v1/qrlogin/confirm")
    suspend fun confirmQrLogin(@Body request: QrLoginTokenRequest): ApiEnvelope<Any>

    @POST("api/v1/qrlogin/cancel")
    suspend fun cancelQrLogin(@Body request: QrLoginTokenRequest): ApiEnvelope<Any>

    @POST("api/v1/users/profile")
    suspend fun getProfile(@Body request: UserIdRequest): ApiEnvelope<UserData>

    @POST("api/v1/users/invite/details")
    suspend fun getInviteDetails(@Body request: InviteDetailsRequest): ApiEnvelope<InviteDetailsData>

    /**
     * getUserSig and getUserSigAuthorized hit the same path with the same body; the only
     * difference is the Authorization header on the second.
     */
    @POST("api/v1/users/usersig")
    suspend fun getUserSig(@Body request: UserIdRequest): ApiEnvelope<UserSigData>

    /**
     * Retrofit sends the authorization string verbatim as the header value, so the caller must
     * supply any scheme prefix itself.
     */
    @POST("api/v1/users/usersig")
    suspend fun getUserSigAuthorized(
        @Header("Authorization") authorization: String,
        @Body request: UserIdRequest,
    ): ApiEnvelope<UserSigData>

    @POST("api/v1/users/search")
    suspend fun searchUser(@Body request: SearchUserRequest): ApiEnvelope<JsonElement?>

    /**
     * The body is a list of phone numbers under phone_list, and the matched users come back as raw
     * JSON.
     */
    @POST("api/v1/contacts/user_list")
    suspend fun listContactUsers(@Body request: ContactUserListRequest): ApiEnvelope<JsonElement?>

    /**
     * Deactivation uses three calls: sending an SMS code, verifying it, and the deactivation
     * itself. Each takes its own request type, and none of them returns typed data.
     */
    @POST("api/v1/users/deactivate")
    suspend fun deactivateAccount(@Body request: DeactivateAccountRequest): ApiEnvelope<Any>

    @POST("api/v1/users/deactivate/sms/send")
    suspend fun sendDeactivateSmsCode(@Body request: DeactivateSmsSendRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/users/deactivate/sms/verify")
    suspend fun verifyDeactivateSmsCode(@Body request: DeactivateSmsVerifyRequest): ApiEnvelope<Any>

    @POST("api/v1/users/profile/update")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): ApiEnvelope<UserData>

    @POST("api/v1/todos/list")
    suspend fun getTodos(@Body request: GetTodosRequest): ApiEnvelope<List<TodoData>>

    /**
     * The pending count is read directly as an Int from the envelope's payload.
     */
    @POST("api/v1/todos/pending/count")
    suspend fun getPendingTodoCount(@Body request: UserIdRequest): ApiEnvelope<Int>

    @POST("api/v1/todos/handle")
    suspend fun handleTodo(@Body request: HandleTodoRequest): ApiEnvelope<Any>

    @POST("api/v1/todos/delete")
    suspend fun deleteTodo(@Body request: DeleteTodoRequest): ApiEnvelope<Any>

    /**
     * Pin, unpin, mute and unmute all send the same ConversationOperationRequest, so one user and
     * conversation pair drives all four toggles.
     */
    @POST("api/v1/conversations/pin")
    suspend fun pinConversation(@Body request: ConversationOperationRequest): ApiEnvelope<Any>

    @POST("api/v1/conversations/unpin")
    suspend fun unpinConversation(@Body request: ConversationOperationRequest): ApiEnvelope<Any>

    @POST("api/v1/conversations/mute")
    suspend fun muteConversation(@Body request: ConversationOperationRequest): ApiEnvelope<Any>

    @POST("api/v1/conversations/unmute")
    suspend fun unmuteConversation(@Body request: ConversationOperationRequest): ApiEnvelope<Any>

    @POST("api/v1/messages/group/history")
    suspend fun getGroupHistoryMessages(@Body request: GroupHistoryRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/messages/group/send")
    suspend fun sendGroupMessage(@Body request: SendGroupMessageRequest): ApiEnvelope<Any>

    @POST("api/v1/messages/search")
    suspend fun searchMessages(@Body request: SearchMessagesRequest): ApiEnvelope<JsonElement?>

    /**
     * The two paths reply/thread and reply-thread accept the same ReplyThreadRequest and both
     * return raw JSON; callers choose which one to hit.
     */
    @POST("api/v1/messages/reply/thread")
    suspend fun getReplyThreadMessages(@Body request: ReplyThreadRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/messages/reply-thread")
    suspend fun getReplyThreadMessagesV2(@Body request: ReplyThreadRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/messages/send")
    suspend fun sendMessage(@Body request: SendMessageRequest): ApiEnvelope<Any>

    /**
     * The three smart-group calls return a bare JsonElement instead of ApiEnvelope, so callers
     * must read any status or error fields from the raw JSON themselves.
     */
    @POST("api/v1/smart-group/create")
    suspend fun createSmartGroup(@Body request: SmartGroupCreateRequest): JsonElement

    @POST("api/v1/smart-group/recommend-queries")
    suspend fun recommendSmartGroupQueries(@Body request: SmartGroupRecommendQueriesRequest): JsonElement

    @POST("api/v1/smart-group/recommend")
    suspend fun recommendSmartGroup(@Body request: SmartGroupRecommendRequest): JsonElement

    @POST("api/v1/groups/create")
    suspend fun createGroup(@Body request: CreateGroupRequest): ApiEnvelope<GroupData>

    @POST("api/v1/groups/list")
    suspend fun listGroups(@Body request: UserIdRequest): ApiEnvelope<List<GroupData>>

    @POST("api/v1/groups/info")
    suspend fun getGroupInfo(@Body request: GroupInfoRequest): ApiEnvelope<GroupData>

    /**
     * Members come back as a typed list, while getGroupInfo takes the same GroupInfoRequest and
     * returns a single GroupData.
     */
    @POST("api/v1/groups/members/list")
    suspend fun getGroupMembers(@Body request: GroupInfoRequest): ApiEnvelope<List<GroupMemberData>>

    @POST("api/v1/groups/members/add")
    suspend fun addGroupMembers(@Body request: AddMembersRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/members/remove")
    suspend fun removeGroupMember(@Body request: RemoveMemberRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/leave")
    suspend fun leaveGroup(@Body request: LeaveGroupRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/dismiss")
    suspend fun dismissGroup(@Body request: DismissGroupRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/admin/set")
    suspend fun setGroupAdmin(@Body request: GroupAdminRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/admin/unset")
    suspend fun unsetGroupAdmin(@Body request: GroupAdminRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/update/name")
    suspend fun updateGroupName(@Body request: UpdateGroupNameRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/update/avatar")
    suspend fun updateGroupAvatar(@Body request: UpdateGroupAvatarRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/update/announcement")
    suspend fun updateGroupAnnouncement(@Body request: UpdateGroupAnnouncementRequest): ApiEnvelope<Any>

    @GET("api/v1/guide-queries/list")
    suspend fun listGuideQueries(): ApiEnvelope<List<GuideQueryData>>

    @POST("api/v1/guide-queries/tasks/submit")
    suspend fun submitGuideQueryTasks(@Body request: GuideQuerySubmitRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/invite/info")
    suspend fun getGroupInviteInfo(@Body request: GroupInviteInfoRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/groups/invite/join")
    suspend fun joinGroupByInvite(@Body request: GroupInviteJoinRequest): ApiEnvelope<GroupInviteJoinData>

    @POST("api/v1/groups/public/list")
    suspend fun listPublicGroups(@Body request: PublicGroupListRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/groups/public/claim")
    suspend fun claimPublicGroup(@Body request: ClaimPublicGroupRequestPayload): ApiEnvelope<JsonElement?>

    @POST("api/v1/groups/facetoface/create")
    suspend fun createFaceToFaceGroup(@Body request: FaceToFaceCreateRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/groups/facetoface/open")
    suspend fun openFaceToFaceRoom(@Body request: FaceToFaceCodeRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/groups/facetoface/close")
    suspend fun closeFaceToFaceRoom(@Body request: FaceToFaceCodeRequest): ApiEnvelope<JsonElement?>

    /**
     * Join and members share FaceToFaceCodeRequest with open and close. Join returns
     * ApiEnvelope<Any>, and members returns raw JSON.
     */
    @POST("api/v1/groups/facetoface/join")
    suspend fun joinFaceToFaceRoomLegacy(@Body request: FaceToFaceCodeRequest): ApiEnvelope<Any>

    @POST("api/v1/groups/facetoface/members")
    suspend fun getFaceToFaceRoomMembersLegacy(@Body request: FaceToFaceCodeRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/teams/create")
    suspend fun createTeam(@Body request: CreateTeamPayload): ApiEnvelope<JsonElement?>

    @POST("api/v1/teams/list")
    suspend fun getTeamList(@Body request: UserIdRequest): ApiEnvelope<JsonElement?>

    @GET("api/v1/teams/public/list")
    suspend fun getPublicTeamList(): ApiEnvelope<JsonElement?>

    @POST("api/v1/teams/info")
    suspend fun getTeamInfo(@Body request: TeamInfoRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/teams/members/list")
    suspend fun getTeamMembers(@Body request: TeamInfoRequest): ApiEnvelope<JsonElement?>

    /**
     * Invite, remove and role update all post TeamMemberOperationRequest. Only the path selects
     * the operation, so the one request must carry whatever fields each operation needs.
     */
    @POST("api/v1/teams/members/invite")
    suspend fun inviteTeamMember(@Body request: TeamMemberOperationRequest): ApiEnvelope<Any>

    @POST("api/v1/teams/members/remove")
    suspend fun removeTeamMember(@Body request: TeamMemberOperationRequest): ApiEnvelope<Any>

    @POST("api/v1/teams/members/role/update")
    suspend fun updateTeamMemberRole(@Body request: TeamMemberOperationRequest): ApiEnvelope<Any>

    @POST("api/v1/friends/request/send")
    suspend fun sendFriendRequest(@Body request: SendFriendRequest): ApiEnvelope<Any>

    @POST("api/v1/friends/list")
    suspend fun listFriends(@Body request: UserIdRequest): ApiEnvelope<JsonElement?>

    @POST("api/v1/friends/delete")
    suspend fun deleteFriend(@Body request: DeleteFriendRequest): ApiEnvelope<Any>

    @POST("api/v1/friends/remark/update")
    suspend fun updateFriendRemark(@Body request: UpdateFriendRemarkRequest): ApiEnvelope<Any>

    /**
     * The path is lobsters/register, and the response is decoded as LobsterData.
     */
    @POST("api/v1/lobsters/register")
    suspend fun createLobster(@Body request: CreateLobsterRequest): ApiEnvelope<LobsterData>

    @POST("api/v1/lobsters/list")
    suspend fun listLobsters(@Body request: UserIdRequest): ApiEnvelope<List<LobsterData>>

    /**
     * Same path and body as listLobsters, with an explicit Authorization header that is sent
     * verbatim for this call only.
     */
    @POST("api/v1/lobsters/list")
    suspend fun listLobstersAuthorized(
        @Header("Authorization") authorization: String,
        @Body request: UserIdRequest,
    ): ApiEnvelope<List<LobsterData>>

    @POST("api/v1/lobsters/pipeline/status")
    suspend fun getPipelineStatus(@Body request: PipelineStatusRequest): ApiEnvelope<PipelineStatusData>

    /**
     * An EmptyBodyRequest object is still sent as the POST body, and the response is decoded as a
     * list of LobsterClawStatusData.
     */
    @POST("api/v1/lobsters/claw-status")
    suspend fun getLobsterClawStatus(@Body request: EmptyBodyRequest): ApiEnvelope<List<LobsterClawStatusData>>

    /**
     * Sharing, toggling and updating a shared agent each use their own payload type and return no
     * typed data; getShareAgentDetail is the call that reads shared-agent data back.
     */
    @POST("api/v1/lobsters/share-agent")
    suspend fun shareAgent(@Body request: ShareAgentRequestPayload): ApiEnvelope<Any>

    @POST("api/v1/lobsters/toggle-share-agent")
    suspend fun toggleShareAgent(@Body request: ToggleShareAgentPayload): ApiEnvelope<Any>

    @POST("api/v1/lobsters/update-share-agent")
    suspend fun updateShareAgent(@Body request: UpdateShareAgentPayload): ApiEnvelope<Any>

    @POST("api/v1/lobsters/update")
    suspend fun updateLobster(@Body request: UpdateLobsterRequest): ApiEnvelope<Any>

    @POST("api/v1/lobsters/delete")
    suspend fun deleteLobster(@Body request: DeleteLobsterRequest): ApiEnvelope<Any>

    @POST("api/v1/lobsters/share-agent/detail")
    suspend fun getShareAgentDetail(@Body request: ShareAgentDetailRequest): ApiEnvelope<ShareAgentDetailData>

    @GET("api/v1/lobsters/public-agents/categories")
    suspend fun getPublicAgentCategories(): ApiEnvelope<JsonElement?>

    /**
     * The defaults request page 1 with 20 items, so getPublicAgentList() sends
     * ?page=1&pageSize=20. Retrofit leaves out a query parameter whose value is null, so a null
     * categoryName sends no category filter.
     */
    @GET("api/v1/lobsters/public-agents")
    suspend fun getPublicAgentList(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("categoryName") categoryName: String? = null,
    ): ApiEnvelope<JsonElement?>

    /**
     * Billing returns a bare JsonElement without the ApiEnvelope wrapper, like the smart-group
     * calls.
     */
    @POST("api/v1/lobsters/billing")
    suspend fun getUserBilling(@Body request: GetUserBillingRequest): JsonElement

    @POST
    suspend fun postDynamic(
        @Url path: String,
        @Body request: JsonObject,
    ): JsonElement

    /**
     * Phone binding has separate bind and rebind calls. The rebind group adds send, validate and
     * verify steps, and only validate returns typed data.
     */
    @POST("api/v1/users/phone/bind")
    suspend fun bindPhone(@Body request: BindPhoneRequest): ApiEnvelope<Any>

    @POST("api/v1/users/phone/rebind")
    suspend fun rebindPhone(@Body request: RebindPhoneRequest): ApiEnvelope<Any>

    @POST("api/v1/users/phone/rebind/send")
    suspend fun sendRebindPhoneCode(@Body request: RebindPhoneCodeRequest): ApiEnvelope<Any>

    @POST("api/v1/users/phone/rebind/validate")
    suspend fun validateRebindPhone(@Body request: ValidateRebindPhoneRequest): ApiEnvelope<ValidateRebindPhoneData>

    @POST("api/v1/users/phone/rebind/verify")
    suspend fun verifyRebindPhoneCode(@Body request: RebindPhoneVerifyRequest): ApiEnvelope<Any>

    @POST("api/v1/users/email/bind")
    suspend fun bindEmail(@Body request: BindEmailRequest): ApiEnvelope<Any>

    @POST("api/v1/users/email/rebind")
    suspend fun rebindEmail(@Body request: RebindEmailRequest): ApiEnvelope<Any>

    /**
     * The file part is a prebuilt MultipartBody.Part that carries its own form name, while type,
     * user_id and lobster_id become named parts. Retrofit skips a null part, so leaving userId or
     * lobsterId null omits that field from the request.
     */
    @Multipart
    @POST("api/v1/media/upload")
    suspend fun uploadMedia(
        @Part file: MultipartBody.Part,
        @Part("type") type: RequestBody,
        @Part("user_id") userId: RequestBody? = null,
        @Part("lobster_id") lobsterId: RequestBody? = null,
    ): ApiEnvelope<UploadMediaData>

    /**
     * GET with no body; feedback types arrive as a plain list of strings.
     */
    @GET("api/v1/feedbacks/types")
    suspend fun getUserFeedbackTypes(): ApiEnvelope<List<String>>
}
