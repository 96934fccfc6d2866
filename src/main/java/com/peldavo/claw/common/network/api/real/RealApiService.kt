/*
 * Implements ApiService by calling the remote backend, the IM client and the speech clients, and
 * turns backend envelopes and loosely shaped JSON into app models. Most calls trim and validate
 * input, send one request through the lazily built backend, check the envelope with requireData or
 * ensureSuccess, and map the result. The instance also keeps in-memory state: locally sent
 * messages, retracted ids, clear cutoffs, pin, mute and delete sets, profile patches, group role
 * and announcement overrides, and cached notifications. Reads such as getMessages,
 * getConversations, getGroups and getProfile lay that state over the remote data. Many IM-backed
 * calls run ensureImSessionReady first, and the top-level helpers parse JSON under several key
 * aliases and merge message lists.
 */
package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.device.AliyunRiskDeviceTokenProvider
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.login.model.LoginRequest
import com.peldavo.claw.pages.login.model.LoginResponse
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.profile.model.UserProfile
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.ClaimPublicGroupResult
import com.peldavo.claw.common.network.api.ComplaintChatDataItem
import com.peldavo.claw.common.network.api.ComplaintSubmitRequest
import com.peldavo.claw.common.network.api.ComplaintSubmitResult
import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.GroupInviteJoinResult
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.common.network.api.GuideQuerySubmitResult
import com.peldavo.claw.common.network.api.LobsterClawStatusItem
import com.peldavo.claw.common.network.api.MediaUploadResult
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.common.network.api.PublicAgentPage
import com.peldavo.claw.common.network.api.PublicAgentTemplate
import com.peldavo.claw.common.network.api.PublicGroupAgentTemplate
import com.peldavo.claw.common.network.api.PublicGroupPage
import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.common.network.api.PublicTeamTemplate
import com.peldavo.claw.common.network.api.PublicTeamTemplateMember
import com.peldavo.claw.common.network.api.ShareAgentDetail
import com.peldavo.claw.common.network.api.ShareAgentSubmitRequest
import com.peldavo.claw.common.network.api.SmartGroupAgent
import com.peldavo.claw.common.network.api.SmartGroupCreateResult
import com.peldavo.claw.common.network.api.SmartGroupQuery
import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.peldavo.claw.common.network.api.ToggleShareAgentRequest
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.common.network.api.UserFeedbackSubmitRequest
import com.peldavo.claw.common.network.api.UserFeedbackSubmitResult
import com.peldavo.claw.common.network.api.UserIdAvailabilityResult
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.network.asr.AsrGrpcClient
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.network.tts.TtsGrpcClient
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.InviteRecord
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.recharge.model.TokenDailyUsage
import com.peldavo.claw.pages.recharge.model.TokenModelUsage
import com.peldavo.claw.pages.recharge.model.TokenStats
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import com.peldavo.claw.pages.tasks.model.TodoAction
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.text.Regex
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Only nextLocalMessageTimestamp takes a lock. The other maps and sets below are plain
 * LinkedHashMap and LinkedHashSet instances that the suspend methods read and write directly, and
 * they last as long as this object.
 */
class RealApiService : ApiService {

    companion object {
        /**
         * Cooldown that sendCancelAccountCode returns when the response data carries neither
         * wait_seconds nor expires_in_seconds.
         */
        private const val DEFAULT_DEACTIVATE_SMS_COOLDOWN_SECONDS = 60
        /**
         * The only non-zero error code that sendCancelAccountCode does not turn into an exception;
         * in that case the parsed or default wait time is still returned to the caller.
         */
        private const val ERROR_CODE_SMS_SEND_TOO_FREQUENT = 10114
        private const val TAG = "RealApiService"
        /**
         * Publish status that updateShareAgent sends when the request leaves it blank; a given
         * status is trimmed and lowercased instead.
         */
        private const val PUBLISH_STATUS_PUBLISHED = "published"
        /**
         * User codes must be 4 to 20 characters drawn from ASCII letters, digits and underscore.
         * For example "ab_12" passes, while "ab" (too short) and "a-b-c-d" (hyphen) fail.
         * updateUserId and checkUserIdAvailability both check it before any request.
         */
        private val USER_CODE_REGEX = Regex("^[A-Za-z0-9_]{4,20}$")
        /**
         * Exactly eleven digits with nothing else. normalizePhoneForRequest accepts a matching
         * input as is and otherwise rebuilds the number from its digits.
         */
        private val PHONE_REGEX = Regex("^\\d{11}$")
        /**
         * A six-digit verification code, checked by bindPhone, rebindPhone and
         * verifyRebindPhoneCode before they call the backend.
         */
        private val SMS_CODE_REGEX = Regex("^\\d{6}$")
        /**
         * postJsonWithEndpointFallback tries these paths in this order. Each path is tried with
         * every payload candidate before the next path is used, so one submit can send up to six
         * times the number of candidates.
         */
        private val COMPLAINT_SUBMIT_ENDPOINTS = listOf(
            "api/v1/complaints/submit",
            "api/v1/reports/submit",
            "api/v1/report/submit",
            "api/v1/complaint/submit",
            "api/v1/compliance/reports/submit",
            "api/v1/compliance/complaints/submit"
        )
        /**
         * There is only one path here, but the fallback loop still tries each of the four feedback
         * payload shapes against it.
         */
        private val USER_FEEDBACK_SUBMIT_ENDPOINTS = listOf("api/v1/feedbacks")
        /**
         * Paths for getSystemNotifications. The first path and payload pair whose response passes
         * resolveCommonApiPayload supplies the list.
         */
        private val COMPLAINT_NOTIFICATION_LIST_ENDPOINTS = listOf(
            "api/v1/reports/notifications/list",
            "api/v1/report/notifications/list",
            "api/v1/complaints/notifications/list",
            "api/v1/complaint/notifications/list",
            "api/v1/system/notifications/list",
            "api/v1/system-notifications/list",
            "api/v1/compliance/notifications/list"
        )
        /**
         * Paths for markSystemNotificationsRead. That method logs a failure of all of them and
         * still marks the local cache as read.
         */
        private val COMPLAINT_NOTIFICATION_READ_ENDPOINTS = listOf(
            "api/v1/reports/notifications/read",
            "api/v1/report/notifications/read",
            "api/v1/complaints/notifications/read",
            "api/v1/complaint/notifications/read",
            "api/v1/system/notifications/read",
            "api/v1/system-notifications/read",
            "api/v1/compliance/notifications/read"
        )
    }

    /**
     * Built by createBackend on first access and reused afterwards; every backend call in this
     * class goes through this single instance.
     */
    private val backend: ClawBackendApi by lazy { createBackend() }

    /**
     * Returns the same lazily built instance as backend; the methods below use the property and
     * this getter interchangeably.
     */
    @JvmName("backendApi")
    private fun getBackend(): ClawBackendApi = backend

    /**
     * Messages sent locally to groups, keyed by the group id exactly as passed to the send call.
     * getGroups takes its last-message preview only from this map, and reply-thread and search
     * fallbacks read it as well.
     */
    private val localGroupMessages: MutableMap<String, MutableList<Message>> = LinkedHashMap()
    /**
     * Every locally sent message, group or one-to-one, keyed by the conversation id as passed in.
     * Group sends go into both this map and localGroupMessages, so readers that combine the two
     * rely on id-based merging to drop the duplicate.
     */
    private val localConversationMessages: MutableMap<String, MutableList<Message>> = LinkedHashMap()
    /**
     * Lock object that guards only lastLocalMessageTimestampByConversation.
     */
    private val localMessageTimestampLock = Any()
    /**
     * The last timestamp handed out per trimmed conversation id, so that local text messages in
     * one conversation get strictly increasing timestamps even when sent within the same
     * millisecond.
     */
    private val lastLocalMessageTimestampByConversation: MutableMap<String, Long> = LinkedHashMap()
    /**
     * In-memory clear times per cache id. resolveConversationClearCutoff takes the larger of this
     * value and the persisted value, and messages at or before that time are hidden.
     */
    private val clearedConversationCutoffById: MutableMap<String, Long> = LinkedHashMap()
    /**
     * Ids the user pinned. They are updated only after the backend accepts the change and are held
     * in memory only; conversation lists read them to set isPinned.
     */
    private val pinnedConversations: MutableSet<String> = LinkedHashSet()
    /**
     * Ids the user muted, kept in the same way as pinnedConversations and applied as isMuted when
     * conversations are listed.
     */
    private val mutedConversations: MutableSet<String> = LinkedHashSet()
    /**
     * Ids removed by deleteConversation. Conversation, group and search lists filter them out;
     * nothing here ever removes an id from this set.
     */
    private val deletedConversations: MutableSet<String> = LinkedHashSet()
    // Ids of messages retracted locally; [getMessages] marks them as retracted
    // when rebuilding the history.
    private val localRetractedMessages: MutableSet<String> = LinkedHashSet()
    /**
     * Per-user overrides laid on fetched profiles by applyProfilePatch. updateUserId, the bind and
     * rebind calls write them, and cancelAccount removes them.
     */
    private val localProfilePatchByUserId: MutableMap<String, LocalProfilePatch> = LinkedHashMap()
    /**
     * groupId to userId to role, written by setGroupAdmin after success. getGroupMembers and
     * fetchImGroupMembersForSettings prefer these roles over the ones the server or IM reports.
     */
    private val groupRoleOverrides: MutableMap<String, MutableMap<String, String>> = LinkedHashMap()
    /**
     * Announcement text keyed by the prefix-stripped group id. getGroups uses it in place of the
     * group description, and getGroupInfo uses it when the IM introduction is blank.
     */
    private val groupAnnouncementOverrides: MutableMap<String, String> = LinkedHashMap()
    /**
     * The last notification list fetched per trimmed user id, newest first. Detail lookup and
     * mark-as-read work on this copy, and each getSystemNotifications call replaces it.
     */
    private val systemNotificationsByUser: MutableMap<String, MutableList<SystemNotificationItem>> = LinkedHashMap()

    /**
     * A target containing "@" is treated as an email and goes to the email code endpoint; anything
     * else goes to the SMS endpoint. The response is checked with ensureSuccessWithCooldown before
     * the expiry is read. sendBindPhoneCode and sendBindEmailCode also reuse this method.
     */
    override suspend fun sendLoginSmsCode(phone: String): Int {
        val target = phone.trim()
        val response = if (target.contains("@")) {
            backend.sendLoginEmailCode(EmailRequest(target))
        } else {
            backend.sendLoginSmsCode(SmsPhoneRequest(target))
        }
        response.ensureSuccessWithCooldown()
        return response.expiresInSecondsOrDefault()
    }

    /**
     * The email path sends only the address and code. The SMS path also sends the trimmed invite
     * code, the group id and a device token from the risk token provider. After login the token is
     * used directly to read the user's lobsters and user sig, since nothing in this method stores
     * it first.
     */
    override suspend fun login(request: LoginRequest): LoginResponse {
        val target = request.phone.trim()
        val code = request.code.trim()
        val loginResponse = if (target.contains("@")) {
            backend.loginByEmailCode(
                EmailLoginPayload(
                    email = target,
                    code = code
                )
            )
        } else {
            backend.loginBySmsCode(
                SmsLoginPayload(
                    phone = target,
                    code = code,
                    inviterId = request.inviteCode.trim(),
                    groupId = request.groupId.trim(),
                    riskParams = SmsLoginRiskParams(
                        deviceToken = AliyunRiskDeviceTokenProvider.getTokenForSmsRisk(AppEnv.appContext())
                    )
                )
            )
        }
        // requireData unwraps the login envelope; the rest of the method works on the data it
        // returns.
        val loginData = requireData(loginResponse)
        // The access token wins when it is non-blank, otherwise the legacy token field is used.
        // For example, accessToken "" and token "abc" give "abc"; if both are blank, the check
        // below throws.
        val token = loginData.accessToken?.takeIf { it.isNotBlank() } ?: loginData.token.orEmpty()
        if (token.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.error_response_empty))
        }

        // Fetch the Lobster binding during login; an empty result means no Lobster is bound yet.
        val authorization = "Bearer $token"
        // This call is not wrapped in runCatching, so a failed lobster lookup aborts the login
        // even though the code was accepted. An empty list is valid and means no lobster is bound,
        // which leaves clawProfile null.
        val lobsters = requireData(backend.listLobstersAuthorized(authorization, UserIdRequest(loginData.id))).orEmpty()
        val firstLobster = lobsters.firstOrNull()
        val user = User(
            id = loginData.id,
            phone = loginData.phone,
            token = token,
            nickname = loginData.nickname,
            avatar = loginData.avatar,
            clawProfile = firstLobster?.toProfile()
        )
        // The refresh token and the expiry values default to "" and 0 when the server omits them.
        return LoginResponse(
            token = token,
            refreshToken = loginData.refreshToken.orEmpty(),
            user = user,
            isNewUser = loginData.isNewUser ?: lobsters.isEmpty(),
            userSig = runCatching { requireData(backend.getUserSigAuthorized(authorization, UserIdRequest(loginData.id))).userSig }.getOrDefault(""),
            expiresIn = loginData.expiresIn ?: 0L,
            refreshExpiresIn = loginData.refreshExpiresIn ?: 0L
        )
    }

    /**
     * Plain backend call that returns the IM user sig; ensureImSessionReady uses it both for the
     * first login and for the refresh after a rejected sig.
     */
    override suspend fun getUserSig(userId: String): String {
        return requireData(backend.getUserSig(UserIdRequest(userId))).userSig
    }

    /**
     * Any local patch for this user id replaces the matching non-blank fields, so codes, phones
     * and emails changed through this class show up in the returned profile.
     */
    override suspend fun getProfile(userId: String): UserProfile {
        return requireData(backend.getProfile(UserIdRequest(userId))).toUserProfile().let { base ->
            applyProfilePatch(base, localProfilePatchByUserId[userId])
        }
    }

    // 读取邀请明细和奖励台账。
    override suspend fun getInviteDetails(page: Int, pageSize: Int): InviteDetails {
        // The page is at least 1 and the page size is clamped to 1..100. For example, page 0 with
        // size 500 is sent as page 1 with size 100.
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceIn(1, 100)
        val data = requireData(
            getBackend().getInviteDetails(
                InviteDetailsRequest(
                    page = safePage,
                    pageSize = safePageSize,
                ),
            ),
        )
        // Negative totals from the server are raised to 0, and the echoed page and page size are
        // used only when positive; otherwise the values that were requested are returned. Each
        // record id joins phone, time, reward and status, so two identical rows would share an id.
        return InviteDetails(
            total = data.total.coerceAtLeast(0L).toInt(),
            totalRewardToken = data.totalRewardToken.coerceAtLeast(0L),
            page = data.page.takeIf { it > 0 } ?: safePage,
            pageSize = data.pageSize.takeIf { it > 0 } ?: safePageSize,
            items = data.items.map { item ->
                InviteRecord(
                    id = "${item.phone}-${item.createdAt}-${item.rewardToken}-${item.rewardStatus}",
                    phone = item.phone.ifBlank { "-" },
                    registeredAt = item.createdAt,
                    rewardToken = item.rewardToken.coerceAtLeast(0L),
                    status = item.rewardStatus,
                    noRewardReason = item.noRewardReason,
                )
            },
        )
    }

    // 提交昵称和头像口径变更，并补齐本地体验态。
    override suspend fun updateProfile(userId: String, nickname: String, avatar: String): UserProfile {
        // Nickname and avatar are trimmed before sending; the user id is passed unchanged.
        val response = getBackend().updateProfile(
            UpdateProfileRequest(
                userId = userId,
                nickname = nickname.trim(),
                avatar = avatar.trim(),
            ),
        )
        ensureSuccess(response)
        // When the update response has no profile data, the profile is fetched again. getProfile
        // already applies the patch, and applying it once more gives the same fields.
        val patchedRemote = response.data?.toUserProfile() ?: getProfile(userId)
        return applyProfilePatch(patchedRemote, localProfilePatchByUserId[userId])
    }

    // 上传多媒体文件并回传资源地址。
    override suspend fun uploadMedia(
        userId: String,
        fileUri: String,
        type: String,
        lobsterId: String?,
    ): MediaUploadResult {
        // resolveUploadFile maps the given uri to a File. A path that does not exist or is a
        // directory throws with the avatar-crop-failed text before any request is made.
        val file = resolveUploadFile(fileUri)
        if (!file.exists() || !file.isFile) {
            throw IllegalStateException(L10n.text(R.string.pages_profile_avatar_crop_failed))
        }
        // The content type is guessed from the file extension only; an unknown extension gives a
        // null media type, and the part is then sent without one.
        val mediaType = URLConnection.guessContentTypeFromName(file.name)?.toMediaTypeOrNull()
        val filePart = MultipartBody.Part.createFormData(
            name = "file",
            filename = file.name,
            body = file.asRequestBody(mediaType),
        )
        // A blank type is sent as "avatar". A blank user id or lobster id is left out as a null
        // part rather than sent empty.
        val data = requireData(
            getBackend().uploadMedia(
                file = filePart,
                type = type.trim().ifBlank { "avatar" }.toPlainRequestBody(),
                userId = userId.trim().takeIf { it.isNotBlank() }?.toPlainRequestBody(),
                lobsterId = lobsterId?.trim()?.takeIf { it.isNotBlank() }?.toPlainRequestBody(),
            ),
        )
        // The upload counts as failed when the returned url is blank after trimming, even though
        // the envelope reported success.
        return MediaUploadResult(
            url = data.url.trim().ifBlank {
                throw IllegalStateException(L10n.text(R.string.error_response_empty))
            },
            path = data.path,
            size = data.size,
            contentType = data.contentType,
        )
    }

    /**
     * Builds the billing view from one backend request. Each figure prefers a top-level payload
     * field, then the usage object, then a value summed from the returned logs, and finally 0.
     * Negative totals are passed through as -1 markers for remaining values.
     */
    override suspend fun getTokenBilling(
        userId: String,
        startDate: String,
        endDate: String,
        includeLogs: Boolean,
        logsPage: Int,
        logsPerPage: Int
    ): TokenBillingData {
        // Blank range defaults to the first of the current month through today
        val start = startDate.trim().ifBlank { LocalDate.now().withDayOfMonth(1).toString() }
        val end = endDate.trim().ifBlank { LocalDate.now().toString() }
        // The log page and page size are at least 1 and are also returned as the paging values
        // when logs are not requested.
        val safeLogsPage = logsPage.coerceAtLeast(1)
        val safeLogsPerPage = logsPerPage.coerceAtLeast(1)
        val response = getBackend().getUserBilling(
            GetUserBillingRequest(
                userId = userId,
                startDate = start,
                endDate = end,
                includeLogs = includeLogs,
                logsPage = safeLogsPage,
                logsPerPage = safeLogsPerPage
            )
        )
        // The usage, today and logs sections are all read from the payload that
        // resolveBillingPayload returns.
        val payload = resolveBillingPayload(response)
        val usageObj = payload.objectField("usage")
        val todayObj = payload.objectField("today")
        val logsObj = payload.objectField("logs")

        // Logs are parsed only when includeLogs is true. Without them, the model breakdown is
        // empty and the log-based fallbacks for token totals all sum to 0.
        val logs = if (includeLogs) {
            logsObj.arrayField("items")
                .mapNotNull { it.asJsonObjectOrNull() }
                .mapIndexed { index, item ->
                    val promptTokens = item.longField("prompt_tokens") ?: 0L
                    // Missing token counts default to 0 so the sums further down never meet a
                    // null.
                    val completionTokens = item.longField("completion_tokens") ?: 0L
                    val reasoningTokens = item.longField("reasoning_tokens") ?: 0L
                    TokenUsageLog(
                        requestId = item.stringField("request_id").ifBlank { "req_${safeLogsPage}_${index + 1}" },
                        agentId = item.stringField("agent_id"),
                        agentName = item.stringField("agent_name"),
                        conversationId = item.stringField("conversation_id"),
                        conversationName = item.stringField("conversation_name").ifBlank { "-" },
                        modelAlias = item.stringField("model_alias").ifBlank {
                            // The model name falls back from model_alias to model and then to
                            // "unknown".
                            item.stringField("model").ifBlank { "unknown" }
                        },
                        capability = item.stringField("capability"),
                        promptTokens = promptTokens,
                        completionTokens = completionTokens,
                        reasoningTokens = reasoningTokens,
                        totalTokens = item.longField("total_tokens") ?: (promptTokens + completionTokens),
                        quotaUsed = item.longField("quota_used") ?: 0L,
                        amountUsd = item.doubleField("amount_usd") ?: 0.0,
                        latencyMs = item.longField("latency_ms") ?: 0L,
                        statusCode = item.longField("status_code")?.toInt() ?: 0,
                        stream = item.boolField("stream") ?: false,
                        createdAt = item.stringField("created_at")
                    )
                }
        } else {
            emptyList()
        }
        // Server-provided daily rows with a blank date are dropped before the fallback below is
        // considered.
        val dailyTrendFromApi = payload.arrayField("daily_trend")
            .mapNotNull { it.asJsonObjectOrNull() }
            .map { row ->
                TokenDailyUsage(
                    date = row.stringField("date"),
                    totalTokens = row.longField("total_tokens") ?: 0L,
                    quotaUsed = row.longField("quota_used") ?: 0L,
                    amountUsd = row.doubleField("amount_usd") ?: 0.0,
                    requestCount = row.longField("request_count") ?: 0L
                )
            }
            .filter { it.date.isNotBlank() }
        // Used only when the server sent no daily rows. Logs are grouped by the first ten
        // characters of created_at, taken as the day, and logs with a blank time fall under "--"
        // and are then dropped. Both sources are sorted as strings by date, oldest first.
        val dailyTrend = dailyTrendFromApi
            .ifEmpty {
                logs.groupBy { log ->
                    log.createdAt.take(10).ifBlank { "--" }
                }.map { (date, items) ->
                    TokenDailyUsage(
                        date = date,
                        totalTokens = items.sumOf { it.totalTokens },
                        quotaUsed = items.sumOf { it.quotaUsed },
                        amountUsd = items.sumOf { it.amountUsd },
                        requestCount = items.size.toLong()
                    )
                }.filter { it.date.isNotBlank() && it.date != "--" }
            }.sortedBy { it.date }

        // Per-model totals built from the current page of logs only, largest token total first.
        val modelStats = logs.groupBy { it.modelAlias.ifBlank { "unknown" } }
            .map { (alias, items) ->
                TokenModelUsage(
                    modelAlias = alias,
                    totalTokens = items.sumOf { it.totalTokens },
                    quotaUsed = items.sumOf { it.quotaUsed },
                    amountUsd = items.sumOf { it.amountUsd }
                )
            }
            .sortedByDescending { it.totalTokens }

        // Each alias is tried in order and the first usable one wins. A null here falls back to
        // the log sums when the stats are built.
        val promptTokens = usageObj.longField("prompt_tokens", "upstream_tokens", "upstream", "input_tokens")
        val completionTokens = usageObj.longField("completion_tokens", "downstream_tokens", "downstream", "output_tokens")
        val promptFallback = logs.sumOf { it.promptTokens }
        val completionFallback = logs.sumOf { it.completionTokens }
        // Starts as the sum over the returned logs and is replaced below when the server sends an
        // overall total.
        var totalTokens = logs.sumOf { it.totalTokens }

        val tokenTotalObj = payload.objectField("token_quota")
        // Checked first at the top level, then inside usage, and 0 when neither has it.
        val quotaTotal = payload.longField("quota_total") ?: usageObj.longField("quota_total") ?: 0L
        val quotaUsedTop = payload.longField("quota_used") ?: usageObj.longField("quota_used", "total_usage")
        // With no explicit remaining value, a negative quota total is carried as -1 remaining
        // instead of being computed.
        val quotaRemainingTop = payload.longField("quota_remaining") ?: quotaTotal.takeIf { it < 0L }?.let { -1L }
        val quotaResolvedUsed = quotaUsedTop ?: 0L
        // Remaining quota is total minus used, floored at 0. For example, total 1000 and used 300
        // give 700, used 1200 gives 0, and a negative total gives -1.
        val quotaResolvedRemaining = quotaRemainingTop ?: if (quotaTotal < 0L) -1L else (quotaTotal - quotaResolvedUsed).coerceAtLeast(0L)

        val amountTotalUsd = payload.doubleField("amount_total_usd") ?: usageObj.doubleField("amount_total_usd") ?: 0.0
        val amountUsedUsd = payload.doubleField("amount_used_usd") ?: usageObj.doubleField("amount_used_usd") ?: 0.0
        // The same rule applies in dollars: a total of 10.0 with 2.5 used gives 7.5 remaining, and
        // a negative total gives -1.0.
        val amountRemainingUsd = payload.doubleField("amount_remaining_usd")
            ?: if (amountTotalUsd < 0.0) -1.0 else (amountTotalUsd - amountUsedUsd).coerceAtLeast(0.0)
        // The request count falls back to the log list's own total, which counts every log and not
        // only the current page.
        val requestCount = payload.longField("request_count")
            ?: usageObj.longField("request_count")
            ?: logsObj.longField("total")
            ?: 0L

        // The period dates come from the payload, then the usage object, then the dates that were
        // requested.
        val statsStartDate = payload.stringField("start_date").ifBlank { usageObj.stringField("start_date") }
            .ifBlank { start }
        val statsEndDate = payload.stringField("end_date").ifBlank { usageObj.stringField("end_date") }
            .ifBlank { end }
        // The inclusive day count is at least 1, so the daily average below never divides by zero.
        // For example, a ten-day period with 5000 tokens gives a dailyAvg of 500.
        val dateSpanDays = computeDateSpanInclusive(statsStartDate, statsEndDate).coerceAtLeast(1L)

        (payload.longField("total_tokens") ?: usageObj.longField("total_tokens", "total_usage"))
            ?.let { totalTokens = it }
        // Only an explicit true counts as unlimited; a missing or unreadable flag counts as
        // limited.
        val unlimited = tokenTotalObj.boolField("unlimited") == true
        // When neither token_total nor token_quota.total is present, the total is -1 for unlimited
        // and the quota total otherwise.
        val tokenTotalRaw = payload.longField("token_total")
            ?: tokenTotalObj.longField("total")
            ?: if (unlimited) -1L else quotaTotal
        val tokenRemainingValue = payload.longField("token_remaining")
            ?: tokenTotalObj.longField("remaining")
            ?: if (unlimited) -1L else quotaResolvedRemaining
        // A negative token total is replaced by the quota total when the account is not unlimited
        // and the quota total is non-negative. For example, token_total -1 with quota_total 5000
        // gives 5000.
        val normalizedTokenTotal = if (!unlimited &&
            tokenTotalRaw < 0L &&
            quotaTotal >= 0L
        ) {
            quotaTotal
        } else {
            tokenTotalRaw
        }
        // The same correction for remaining tokens, taking the quota figure computed above.
        val normalizedTokenRemaining = if (!unlimited &&
            tokenRemainingValue < 0L &&
            quotaResolvedRemaining >= 0L
        ) {
            quotaResolvedRemaining
        } else {
            tokenRemainingValue
        }

        // todayConsumed and todayTokens read the same today.tokens field. peakDay is the date of
        // the daily row with the most tokens, or "" when there are no rows.
        val stats = TokenStats(
            tokenTotal = normalizedTokenTotal,
            tokenRemaining = normalizedTokenRemaining,
            todayConsumed = todayObj.longField("tokens") ?: 0L,
            total = totalTokens,
            upstream = promptTokens ?: promptFallback,
            downstream = completionTokens ?: completionFallback,
            dailyAvg = (totalTokens / dateSpanDays).coerceAtLeast(0L),
            todayAmountUsd = todayObj.doubleField("amount_usd") ?: 0.0,
            amountTotalUsd = amountTotalUsd,
            amountUsedUsd = amountUsedUsd,
            amountRemainingUsd = amountRemainingUsd,
            quotaTotal = quotaTotal,
            quotaUsed = quotaResolvedUsed,
            quotaRemaining = quotaResolvedRemaining,
            todayTokens = todayObj.longField("tokens") ?: 0L,
            todayQuotaUsed = todayObj.longField("quota_used") ?: 0L,
            todayRequestCount = todayObj.longField("request_count") ?: 0L,
            requestCount = requestCount,
            periodStartDate = statsStartDate,
            periodEndDate = statsEndDate,
            peakDay = dailyTrend.maxByOrNull { it.totalTokens }?.date ?: ""
        )
        // When logs are included, the server's paging values win over the requested ones; without
        // logs, logsTotal is 0 and the requested page values are returned.
        return TokenBillingData(
            stats = stats,
            logs = logs,
            dailyTrend = dailyTrend,
            modelUsage = modelStats,
            logsTotal = if (includeLogs) logsObj.longField("total")?.toInt() ?: logs.size else 0,
            logsPage = if (includeLogs) logsObj.longField("page")?.toInt() ?: safeLogsPage else safeLogsPage,
            logsPerPage = if (includeLogs) logsObj.longField("per_page")?.toInt() ?: safeLogsPerPage else safeLogsPerPage
        )
    }

    /**
     * A blank id in the response falls back to the id that was asked for.
     */
    override suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult {
        val data = getBackend().getPipelineStatus(PipelineStatusRequest(pipelineId)).requireData()
        return PipelineStatusResult(
            pipelineId = data.id.ifBlank { pipelineId },
            status = data.status,
            errorMessage = data.errorMessage,
        )
    }

    /**
     * A null list in the data is treated as empty, and each item is trimmed field by field by
     * toLobsterClawStatusItem.
     */
    override suspend fun getLobsterClawStatus(): List<LobsterClawStatusItem> {
        val data = getBackend().getLobsterClawStatus(EmptyBodyRequest).requireData()
        return (data.orEmpty()).map { it.toLobsterClawStatusItem() }
    }

    /**
     * Sends trimmed name and avatar and returns the profile built from the created lobster data.
     */
    override suspend fun createClaw(userId: String, request: AdoptClawRequest): ClawProfile {
        val payload = CreateLobsterRequest(
            userId = userId,
            nickname = request.name.trim(),
            avatar = request.avatarUrl.trim(),
            // A blank type falls back to the main lobster type.
            lobsterType = request.lobsterType.trim().ifBlank { "main" },
        )
        val data = getBackend().createLobster(payload).requireData()
        return data.toProfile()
    }

    /**
     * After the update succeeds, the method returns the server's view of the lobster when it can
     * be found. Without a signed-in user, or when the lobster is missing from the list, it returns
     * a profile built from the inputs with the current time and the current main agent status.
     */
    override suspend fun updateClaw(clawId: String, nickname: String, avatar: String): ClawProfile {
        val payload = UpdateLobsterRequest(
            id = clawId.trim(),
            avatar = avatar.trim(),
            nickname = nickname.trim(),
        )
        // The update must succeed before any profile is built; a failure throws here and nothing
        // is returned.
        getBackend().updateLobster(payload).ensureSuccess()
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) {
            return ClawProfile(
                id = clawId.trim(),
                name = nickname.trim(),
                avatarUrl = avatar.trim(),
                createdAt = System.currentTimeMillis(),
                status = MainAgentSupport.currentMainAgentStatus(),
            )
        }
        // The match ignores surrounding spaces and letter case. This costs one extra list request
        // on every update.
        return getLobsters(currentUserId).firstOrNull { it.id.trim().equals(clawId.trim(), ignoreCase = true) }
            ?: ClawProfile(
                id = clawId.trim(),
                name = nickname.trim(),
                avatarUrl = avatar.trim(),
                createdAt = System.currentTimeMillis(),
                status = MainAgentSupport.currentMainAgentStatus(),
            )
    }

    /**
     * Unlike updateClaw, a null nickname or avatar is sent as null rather than as an empty string.
     * A blank id throws before any request is made.
     */
    override suspend fun updateLobsterBasicInfo(
        lobsterId: String,
        nickname: String?,
        avatar: String?,
    ) {
        val normalizedId = lobsterId.trim()
        if (normalizedId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.common_error_unknown))
        }
        getBackend().updateLobster(
            UpdateLobsterRequest(
                id = normalizedId,
                avatar = avatar?.trim(),
                nickname = nickname?.trim(),
            )
        ).ensureSuccess()
    }

    /**
     * Oldest first by the parsed creation time. Lobsters whose createdAt cannot be parsed get 0
     * and therefore sort to the front.
     */
    override suspend fun getLobsters(userId: String): List<ClawProfile> {
        val data = getBackend().listLobsters(UserIdRequest(userId)).requireData()
        return data.orEmpty()
            .map { it.toProfile() }
            .sortedBy { it.createdAt }
    }

    /**
     * Builds one conversation per lobster of the user. IM is consulted only for the newest message
     * of completed lobsters, and deleted, pinned and muted state is applied from this instance's
     * sets at the end.
     */
    override suspend fun getConversations(userId: String): List<Conversation> {
        // Signs in to IM when possible so that the history lookups below can work; a failed
        // sign-in does not stop the listing.
        ensureImSessionReady()
        val items = requireData(backend.listLobsters(UserIdRequest(userId = userId))).orEmpty()
        // Newest update first. A completed lobster gets 1 ms added to its sort key, so on an exact
        // tie it ranks above a lobster in another state; for example, two updates at 1000 sort as
        // 1001 and 1000.
        return items.sortedByDescending { lobster ->
            if (LobsterStatus.normalize(lobster.lobsterStatus) == "completed") {
                parseEpochMillis(lobster.updatedAt) + 1
            } else {
                parseEpochMillis(lobster.updatedAt)
            }
        }.map { lobster ->
            val lobsterStatus = LobsterStatus.normalize(lobster.lobsterStatus)
            // Only completed lobsters have an IM history to preview
            val latestMessage = if (lobsterStatus == "completed") {
                // An IM failure while reading the newest message leaves the preview empty instead
                // of failing the whole list.
                runCatching {
                    IMClient.getHistoryMessages(
                        conversationId = lobster.id,
                        conversationType = ConversationType.LOBSTER,
                        count = 1,
                    ).maxByOrNull { it.timestamp }
                }.getOrNull()
            } else {
                null
            }
            Conversation(
                id = lobster.id,
                clawName = if (AuthState.clawId().trim().equals(lobster.id.trim(), ignoreCase = true)) {
                    MainAgentSupport.displayAgentTitle(
                        nickname = lobster.nickname,
                        fallback = lobster.nickname.ifBlank { L10n.text(com.peldavo.claw.R.string.pages_conversationlist_default_claw_name) },
                    )
                } else {
                    lobster.nickname.ifBlank { L10n.text(com.peldavo.claw.R.string.pages_conversationlist_default_claw_name) }
                },
                clawAvatar = lobster.avatar,
                lastMessage = when (lobsterStatus) {
                    "failed" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_failed)
                    "inactive" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_inactive)
                    "deleted" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_deleted)
                    "creating" -> L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_creating)
                    else -> latestMessage?.summaryText ?: L10n.text(com.peldavo.claw.R.string.pages_conversationlist_lobster_default_message)
                },
                lastMessageTime = latestMessage?.timestamp ?: parseEpochMillis(lobster.createdAt),
                unreadCount = 0,
                conversationType = ConversationType.LOBSTER,
                pipelineId = lobster.pipelineId,
                lobsterStatus = lobsterStatus,
            )
        }.filter { it.id !in deletedConversations }
            .map { it.copy(isPinned = it.id in pinnedConversations, isMuted = it.id in mutedConversations) }
    }

    /**
     * The preview comes only from messages sent through this instance, not from IM. Groups with no
     * local message have a null time and sort last. A stored announcement replaces the server
     * description.
     */
    override suspend fun getGroups(userId: String): List<GroupInfo> {
        return requireData(backend.listGroups(UserIdRequest(userId = userId)))
            .orEmpty()
            .map { group ->
                val latestMessage = localGroupMessages[group.id].orEmpty().maxByOrNull { it.timestamp }
                val info = group.toGroupInfo()
                info.copy(
                    lastMessage = latestMessage?.summaryText.orEmpty(),
                    lastMessageTime = latestMessage?.timestamp,
                    description = groupAnnouncementOverrides[info.id] ?: info.description,
                )
            }
            .filter { it.id !in deletedConversations }
            .sortedByDescending { it.lastMessageTime ?: 0L }
    }

    /**
     * The name is trimmed. The member ids and the group type value are passed through unchanged.
     */
    override suspend fun createGroup(
        userId: String,
        name: String,
        memberIds: List<String>,
        type: GroupType,
    ): GroupInfo {
        val created = requireData(
            backend.createGroup(
                CreateGroupRequest(
                    userId = userId,
                    name = name.trim(),
                    type = type.value,
                    memberIds = memberIds,
                ),
            ),
        )
        return created.toGroupInfo()
    }

    /**
     * Reads group details from the IM profile rather than the backend, so the group type is always
     * reported as PUBLIC. It throws when IM returns no profile.
     */
    override suspend fun getGroupInfo(userId: String, groupId: String): GroupInfo {
        // The conversation prefix is removed so that the bare IM group id is queried, and the same
        // key is used for the announcement override.
        val normalizedGroupId = stripGroupConversationPrefix(groupId).trim()

        // Locally overridden announcement, used when the IM profile has no introduction
        val cachedAnnouncement = groupAnnouncementOverrides[normalizedGroupId].orEmpty()

        ensureImSessionReady()
        val imProfile = IMClient.getGroupProfile(normalizedGroupId)
            ?: throw IllegalStateException(L10n.text(com.peldavo.claw.R.string.error_response_empty))
        return GroupInfo(
            id = imProfile.groupId,
            name = imProfile.groupName.ifBlank { normalizedGroupId },
            avatarUrl = imProfile.groupFaceUrl,
            ownerId = imProfile.ownerUserId,
            memberCount = imProfile.memberCount,
            groupType = GroupType.PUBLIC,
            description = imProfile.groupIntroduction.trim().ifBlank { cachedAnnouncement },
            avatar = imProfile.groupFaceUrl,
        )
    }

    /**
     * Backend members come first, with the stored role overrides applied. The IM member list is
     * used only when the backend call fails or returns nothing, and an empty list is returned when
     * both are empty.
     */
    override suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> {
        val resolvedGroupId = stripGroupConversationPrefix(groupId).trim()
        val roleOverrides = groupRoleOverrides[resolvedGroupId].orEmpty()
        val backendMembers = runCatching {
            requireData(getBackend().getGroupMembers(GroupInfoRequest(userId = userId, groupId = resolvedGroupId))).orEmpty()
                .map { data ->
                    val member = data.toGroupMember()
                    val overrideRole = roleOverrides[member.userId]
                    // A blank override is ignored, so the server's role stays in place.
                    if (!overrideRole.isNullOrBlank()) member.copy(role = overrideRole) else member
                }
        }.getOrNull()
        if (!backendMembers.isNullOrEmpty()) return backendMembers

        // Fall back to the IM group member list when the backend returns nothing.
        val imMembers = fetchImGroupMembersForSettings(resolvedGroupId, roleOverrides)
        if (imMembers.isNotEmpty()) return imMembers
        return backendMembers.orEmpty()
    }

    /**
     * The id is first mapped to the backend group id, since callers may pass an IM or prefixed id.
     * The invite id is trimmed.
     */
    override suspend fun getGroupInviteInfo(groupId: String, inviteId: String): GroupInviteInfo {
        val resolvedGroupId = resolveBusinessGroupIdForInvite(stripGroupConversationPrefix(groupId).trim())
        return requireData(
            getBackend().getGroupInviteInfo(
                GroupInviteInfoRequest(groupId = resolvedGroupId, inviteId = inviteId.trim()),
            ),
        ).toGroupInviteInfo()
    }

    /**
     * Resolves the group id in the same way as getGroupInviteInfo and returns the server's message
     * trimmed.
     */
    override suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult {
        val resolvedGroupId = resolveBusinessGroupIdForInvite(stripGroupConversationPrefix(groupId).trim())
        val data = requireData(
            getBackend().joinGroupByInvite(
                GroupInviteJoinRequest(groupId = resolvedGroupId, inviterId = inviterId.trim()),
            ),
        )
        return GroupInviteJoinResult(message = data.message.trim())
    }

    /**
     * Returns the input unchanged when it is blank, when no session or user is present, when the
     * group list request fails, or when no group matches.
     */
    private suspend fun resolveBusinessGroupIdForInvite(groupId: String): String {
        val trimmed = stripGroupConversationPrefix(groupId).trim()
        if (trimmed.isBlank()) return trimmed
        if (!AuthState.hasSession()) return trimmed
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) return trimmed

        // Map an IM group id to the backend group id; keep the input if no match is found.
        return runCatching {
            val groups = requireData(getBackend().listGroups(UserIdRequest(currentUserId))).orEmpty()
            // The id may match either the backend id or the IM id, ignoring case. For example,
            // passing a group's IM id returns that group's backend id.
            groups.firstOrNull { group ->
                group.id.equals(trimmed, ignoreCase = true) || group.imGroupId.equals(trimmed, ignoreCase = true)
            }?.id.orEmpty()
        }.getOrNull().orEmpty().ifBlank { trimmed }
    }

    /**
     * Builds member rows from IM for group settings. The role is taken from the override, then
     * "owner" when the user is the group owner by DisplayNameResolver's logical id comparison, and
     * "member" otherwise.
     */
    private suspend fun fetchImGroupMembersForSettings(
        groupId: String,
        roleOverrides: Map<String, String>,
    ): List<GroupMember> {
        val resolvedGroupId = groupId.trim()
        if (resolvedGroupId.isBlank()) return emptyList()

        ensureImSessionReady()
        // A missing profile or owner leaves ownerUserId blank, and then nobody is marked as owner.
        val ownerUserId = IMClient.getGroupProfile(resolvedGroupId)?.ownerUserId.orEmpty()
        return IMClient.getGroupMembers(resolvedGroupId).map { member ->
            val roleFromOverride = roleOverrides[member.userId].orEmpty()
            val role = when {
                roleFromOverride.isNotBlank() -> roleFromOverride
                ownerUserId.isNotBlank() && DisplayNameResolver.sameLogicalUserId(member.userId, ownerUserId) -> "owner"
                else -> "member"
            }
            // The row id is built as "im_<group>_<user>", since IM members have no backend row id.
            GroupMember(
                id = "im_${resolvedGroupId}_${member.userId}",
                userId = member.userId,
                groupId = resolvedGroupId,
                nickname = member.nickName.ifBlank { member.userId },
                avatar = member.faceUrl,
                role = role,
            )
        }
    }

    /**
     * The member ids are passed as given. None of these group edits touch the local message or
     * override caches.
     */
    override suspend fun addGroupMembers(userId: String, groupId: String, memberIds: List<String>) {
        ensureSuccess(
            getBackend().addGroupMembers(
                AddMembersRequest(
                    userId = userId,
                    groupId = groupId,
                    memberIds = memberIds,
                ),
            ),
        )
    }

    /**
     * Removal is checked only through the envelope; a locally stored role override for the removed
     * user stays in groupRoleOverrides.
     */
    override suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String) {
        val response = getBackend().removeGroupMember(RemoveMemberRequest(operatorId, groupId, userId))
        ensureSuccess(response)
    }

    /**
     * Only the name is trimmed; the group id is sent as passed.
     */
    override suspend fun updateGroupName(userId: String, groupId: String, name: String) {
        val trimmed = name.trim()
        val response = getBackend().updateGroupName(UpdateGroupNameRequest(userId, groupId, trimmed))
        ensureSuccess(response)
    }

    /**
     * Dismissing a group does not clear the local messages cached for it.
     */
    override suspend fun dismissGroup(operatorId: String, groupId: String) {
        val response = getBackend().dismissGroup(DismissGroupRequest(operatorId, groupId))
        ensureSuccess(response)
    }

    /**
     * Leaving a group checks the envelope only; the group disappears from getGroups only once the
     * backend stops listing it.
     */
    override suspend fun leaveGroup(userId: String, groupId: String) {
        val response = getBackend().leaveGroup(LeaveGroupRequest(userId, groupId))
        ensureSuccess(response)
    }

    /**
     * Fetches remote history, merges it with the locally sent copies under every cache id form,
     * hides messages at or before the clear cutoff, and blanks the content of locally retracted
     * messages. The result is sorted oldest first by mergeMessages.
     */
    override suspend fun getMessages(conversationId: String, conversationType: ConversationType): List<Message> {
        // The cutoff is read before fetching and applied to the merged list, so local copies are
        // hidden as well as remote ones.
        val cutoffMs = resolveConversationClearCutoff(conversationId, conversationType)
        val remoteMessages = when (conversationType) {
            // Lobster history is up to 200 IM messages. This branch has no runCatching, so an IM
            // failure propagates to the caller.
            ConversationType.LOBSTER -> {
                ensureImSessionReady()
                IMClient.getHistoryMessages(conversationId, ConversationType.LOBSTER, 200)
                    .sortedBy { it.timestamp }
            }

            // Group history tries IM first with up to 200 messages. A failure or an empty result
            // switches to the backend history lookup below.
            ConversationType.GROUP -> {
                val currentUserId = AuthState.userId().trim()
                val requestedConversationId = conversationId.trim()
                val localConversationId = stripGroupConversationPrefix(requestedConversationId)
                val historyByCurrentUserId = runCatching {
                    ensureImSessionReady()
                    IMClient.getHistoryMessages(conversationId, ConversationType.GROUP, 200)
                }
                    .getOrDefault(emptyList())
                    .takeIf { it.isNotEmpty() }
                    ?.sortedBy { it.timestamp }
                    .orEmpty()

                if (historyByCurrentUserId.isNotEmpty()) {
                    historyByCurrentUserId
                } else {
                    // The candidate ids are the requested id, its prefix-stripped form, and both
                    // the backend id and the IM id of a matching group. Being a set, it drops
                    // repeats and keeps insertion order, which is also the order of the requests
                    // below.
                    buildSet {
                        if (requestedConversationId.isNotBlank()) {
                            add(requestedConversationId)
                        }
                        if (localConversationId.isNotBlank()) {
                            add(localConversationId)
                        }
                        if (currentUserId.isNotBlank()) {
                            // A failure in getGroups only drops the matched-group ids; the other
                            // candidates are still tried.
                            runCatching { getGroups(currentUserId) }
                                .getOrNull()
                                .orEmpty()
                                .firstOrNull { group ->
                                    group.id.equals(requestedConversationId, ignoreCase = true) ||
                                        group.imGroupId.equals(requestedConversationId, ignoreCase = true) ||
                                        group.id.equals(localConversationId, ignoreCase = true) ||
                                        group.imGroupId.equals(localConversationId, ignoreCase = true)
                                }
                                ?.let { matchedGroup ->
                                    if (matchedGroup.id.isNotBlank()) add(matchedGroup.id)
                                    if (matchedGroup.imGroupId.isNotBlank()) add(matchedGroup.imGroupId)
                                }
                        }
                    }
                        // Group history is only requested for a known user.
                        .filter { currentUserId.isNotBlank() }
                        .firstNotNullOfOrNull { groupId ->
                            runCatching {
                                // Candidates are queried in order only until one returns a
                                // non-empty list. A failed request becomes null and the next id
                                // is tried.
                                val payload: JsonElement = requireData(
                                    backend.getGroupHistoryMessages(
                                        GroupHistoryRequest(
                                            userId = currentUserId,
                                            groupId = groupId,
                                            limit = 500
                                        )
                                    )
                                )
                                // Parsed messages get the requested conversation id when they
                                // carry none, so they share a key with the local copies.
                                payload.toSearchedMessages(requestedConversationId.ifBlank { groupId })
                            }.getOrNull()?.takeIf { it.isNotEmpty() }
                        }
                        .orEmpty()
                        .sortedBy { it.timestamp }
                }
            }
        }
        // Every id form (raw, normalized, stripped and prefixed) is looked up, so a message cached
        // under any form the send call used is found.
        val cacheCandidateIds = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = "",
            conversationType = conversationType
        )
        // Group sends are stored in both maps, so the same message can appear twice here;
        // mergeMessages collapses such copies by id.
        val localMessages = cacheCandidateIds
            .flatMap { localKey ->
                localConversationMessages[localKey].orEmpty() + localGroupMessages[localKey].orEmpty()
            }
        // Remote messages are the primary list. A local copy that matches a remote one as an echo
        // is dropped, and the remote one takes the local timestamp.
        val mergedMessages = mergeMessages(remoteMessages, localMessages)
        // The comparison is strictly greater; a cutoff of 0 means the conversation was never
        // cleared and nothing is filtered.
        val filtered = if (cutoffMs > 0L) mergedMessages.filter { it.timestamp > cutoffMs } else mergedMessages
        // Locally retracted messages are returned with their content cleared.
        return filtered.map { message ->
            if (localRetractedMessages.contains(message.id)) {
                message.copy(
                    content = "", isRetracted = true)
            } else {
                message
            }
        }
    }

    /**
     * Sends a text message and, only after the backend accepts it, stores a local copy under the
     * conversation id exactly as passed. The copy gets a per-conversation increasing timestamp
     * from buildLocalTextMessage.
     */
    override suspend fun sendMessage(
        conversationId: String,
        userId: String,
        content: String,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?
    ): Message {
        val normalizedContent = content.trim()
        // Blank or whitespace-only content throws before any request is made.
        if (normalizedContent.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_message_empty))
        }
        val response = backend.sendMessage(
            SendMessageRequest(
                userId = userId,
                destUserId = conversationId,
                msgType = "text",
                content = normalizedContent,
                quoteReply = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let { quotedId ->
                    QuoteReplyRequest(
                        msgId = quotedId,
                        sender = quotedSenderUserId?.trim().orEmpty(),
                        content = quotedPreview?.trim().orEmpty()
                    )
                }
            )
        )
        // ensureSuccess runs before the local copy is built, so a failed send never shows up in
        // the local history.
        ensureSuccess(response)
        return buildLocalTextMessage(
            conversationId = conversationId,
            userId = userId,
            text = normalizedContent,
            quotedMessageId = quotedMessageId,
            quotedSenderUserId = quotedSenderUserId,
            quotedPreview = quotedPreview
        ).also { message ->
            localConversationMessages.getOrPut(conversationId) { mutableListOf() }.add(message)
        }
    }

    /**
     * Same flow as sendMessage, plus mentions. The copy goes into both local maps under the
     * untrimmed group id, so group previews and conversation history both see it.
     */
    override suspend fun sendGroupMessage(
        groupId: String,
        userId: String,
        content: String,
        atUserIds: List<String>,
        atAll: Boolean,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?,
    ): Message {
        val trimmed = content.trim()
        if (trimmed.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_message_empty))
        }
        val response = backend.sendGroupMessage(
            SendGroupMessageRequest(
                userId = userId,
                groupId = groupId,
                msgType = "text",
                content = trimmed,
                atUserIds = atUserIds,
                atAll = atAll,
                quoteReply = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let {
                    QuoteReplyRequest(
                        msgId = it,
                        sender = quotedSenderUserId?.trim().orEmpty(),
                        content = quotedPreview?.trim().orEmpty(),
                    )
                },
            ),
        )
        ensureSuccess(response)
        val message = buildLocalTextMessage(
            conversationId = groupId,
            userId = userId,
            text = trimmed,
            quotedMessageId = quotedMessageId,
            quotedSenderUserId = quotedSenderUserId,
            quotedPreview = quotedPreview,
        )
        localConversationMessages.getOrPut(groupId) { mutableListOf() } += message
        localGroupMessages.getOrPut(groupId) { mutableListOf() } += message
        return message
    }

    /**
     * Sends a merge-forward bundle as a custom message whose data is the encoded bundle and whose
     * desc is its summary. The local copy holds the forward record text, or the desc when that
     * text is blank. The id and user are trimmed, and a blank one throws.
     */
    suspend fun sendMergeForwardMessage(
        conversationId: String,
        userId: String,
        bundle: com.peldavo.claw.pages.chat.model.MergeForwardBundle,
        conversationType: com.peldavo.claw.pages.conversationlist.model.ConversationType,
    ): Message {
        val convId = conversationId.trim()
        val uid = userId.trim()
        if (convId.isBlank() || uid.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_message_empty))
        }
        val encoded = com.peldavo.claw.pages.chat.model.encodeMergeForwardBundle(bundle)
        val desc = com.peldavo.claw.pages.chat.model.buildMergeForwardCustomDesc(bundle)
        val customPayload = MessageCustomPayload(
            data = encoded,
            desc = desc,
        )
        // The backend call depends on the conversation type; either way ensureSuccess must pass
        // before the local copy is stored.
        when (conversationType) {
            ConversationType.LOBSTER -> {
                val response = backend.sendMessage(
                    SendMessageRequest(
                        userId = uid,
                        destUserId = convId,
                        msgType = "custom",
                        custom = customPayload,
                    ),
                )
                ensureSuccess(response)
            }
            ConversationType.GROUP -> {
                val response = backend.sendGroupMessage(
                    SendGroupMessageRequest(
                        userId = uid,
                        groupId = convId,
                        msgType = "custom",
                        custom = customPayload,
                    ),
                )
                ensureSuccess(response)
            }
            else -> Unit
        }
        val recordContent = com.peldavo.claw.pages.chat.model.encodeForwardRecordContentFromMergeForwardBundle(bundle)
        val message = buildLocalTextMessage(
            conversationId = convId,
            userId = uid,
            text = recordContent.ifBlank { desc },
            quotedMessageId = null,
            quotedSenderUserId = null,
            quotedPreview = null,
        )
        // The copy is keyed by the trimmed id, unlike sendMessage, and is also put in the group
        // map for group conversations.
        localConversationMessages.getOrPut(convId) { mutableListOf() } += message
        if (conversationType == ConversationType.GROUP) {
            localGroupMessages.getOrPut(convId) { mutableListOf() } += message
        }
        return message
    }

    /**
     * Uploads the draft, or reuses it when it is already an http url, then sends it as an image or
     * video message and stores the local copy. Other draft types throw, and the upload has already
     * run by then.
     */
    override suspend fun sendMediaMessage(
        conversationId: String,
        userId: String,
        draft: LocalMediaDraft,
    ): Message {
        val convId = conversationId.trim()
        val uid = userId.trim()
        val uploaded = resolveMessageMediaUpload(uid, draft.localUri)
        when (draft.type) {
            MessageType.IMAGE -> {
                val response = backend.sendMessage(
                    SendMessageRequest(
                        userId = uid,
                        destUserId = convId,
                        msgType = "image",
                        image = buildImagePayload(
                            mediaUrl = uploaded.url,
                            mimeType = draft.mimeType,
                            sizeBytes = uploaded.size.takeIf { it > 0L } ?: draft.sizeBytes ?: 0L,
                            width = draft.width ?: 0,
                            height = draft.height ?: 0,
                        ),
                    ),
                )
                ensureSuccess(response)
            }
            MessageType.VIDEO -> {
                val response = backend.sendMessage(
                    SendMessageRequest(
                        userId = uid,
                        destUserId = convId,
                        msgType = "video",
                        video = buildVideoPayload(
                            mediaUrl = uploaded.url,
                            draft = draft,
                            uploadedSize = uploaded.size,
                        ),
                    ),
                )
                ensureSuccess(response)
            }
            else -> throw IllegalArgumentException("unsupported media draft type: ${draft.type}")
        }
        // The local copy keeps the draft's client message id and uses the uploaded url, falling
        // back to the local uri when the url is blank.
        val localMessage = buildLocalMediaMessage(
            conversationId = convId,
            draft = draft,
            remoteUrl = uploaded.url,
        )
        // Cached under the untrimmed conversation id while the message itself holds the trimmed
        // id.
        localConversationMessages.getOrPut(conversationId) { mutableListOf() } += localMessage
        return localMessage
    }

    // Uploads the draft media, sends it to the group and keeps a local copy of the sent message.
    override suspend fun sendGroupMediaMessage(groupId: String, userId: String, draft: LocalMediaDraft): Message {
        // The group id and user id are trimmed for the requests, while the local caches below are
        // keyed by the group id as passed.
        val trimmedGroupId = groupId.trim()
        val trimmedUserId = userId.trim()
        val upload = resolveMessageMediaUpload(trimmedUserId, draft.localUri)
        // The backend call is chosen by draft type; only image and video drafts are sent, and any
        // other type throws after the upload.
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
                        msgType = "image",
                        image = payload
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
                        msgType = "video",
                        video = payload
                    )
                )
            }
            else -> throw IllegalArgumentException("unsupported media draft type: ${draft.type}")
        }
        ensureSuccess(response)
        val message = buildLocalMediaMessage(trimmedGroupId, draft, upload.url)
        localConversationMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        localGroupMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        return message
    }

    // Fetches the user's friends, skipping blank ids and the user themself.
    override suspend fun getFriends(userId: String): List<Friend> {
        // The self filter compares ids exactly and with letter case; rows with a blank id are also
        // dropped here.
        return requireData(getBackend().listFriends(UserIdRequest(userId = userId))).toFriendList()
            .filter { it.userId.isNotBlank() && it.userId != userId }
    }

    // Searches a user by query; the caller's own id resolves to their own profile.
    override suspend fun searchUser(userId: String, query: String): UserSearchResult? {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isBlank()) return null
        val normalizedUserId = userId.trim()

        // 查询的是本人 userId 时，直接读取本人资料，不走后端搜索。
        if (normalizedQuery.equals(normalizedUserId, ignoreCase = true)) {
            // If the profile cannot be loaded, both the code and the nickname fall back to the
            // caller's own id.
            val profile = runCatching { getProfile(normalizedUserId) }.getOrNull()
            val userCodeOrSelf = profile?.userCode?.takeIf { it.isNotBlank() } ?: normalizedUserId
            val displayNameOrSelf = profile?.nickname?.takeIf { it.isNotBlank() } ?: userCodeOrSelf
            return UserSearchResult(
                userId = normalizedUserId,
                userCode = userCodeOrSelf,
                nickname = displayNameOrSelf,
                avatar = profile?.avatar.orEmpty(),
                relation = "self"
            )
        }

        // 先走后端搜索；请求失败时视为未命中。
        val backendSearchResult = runCatching {
            // Any failure, including a response with no user in it, becomes null and moves on to
            // the friend list fallback.
            requireData(getBackend().searchUser(SearchUserRequest(userId = normalizedUserId, query = normalizedQuery))).toUserSearchResult(normalizedUserId)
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
                nickname = exactFriendMatch.nickname.ifBlank { exactFriendMatch.userCode.ifBlank { exactFriendMatch.userId } },
                avatar = exactFriendMatch.avatar,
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
        // A blank caller id or an empty phone list returns an empty list without making a request.
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) return emptyList()
        // Phones go through TRIM_PHONE and PHONE_NOT_BLANK and are de-duplicated in their
        // first-seen order before being sent.
        val normalizedPhones = phoneList
            .asSequence()
            .map(TRIM_PHONE)
            .filter(PHONE_NOT_BLANK)
            .distinct()
            .toList()
        if (normalizedPhones.isEmpty()) return emptyList()
        val response = getBackend().listContactUsers(ContactUserListRequest(phoneList = normalizedPhones))
        return requireData(response).toUserSearchResults(normalizedUserId)
    }

    /**
     * A blank message is sent as null and a blank source as "search"; both ids are passed as
     * given.
     */
    override suspend fun sendFriendRequest(
        userId: String,
        friendId: String,
        message: String,
        source: String
    ) {
        getBackend().sendFriendRequest(
            SendFriendRequest(
                userId = userId,
                friendId = friendId,
                message = message.trim().ifBlank { null },
                source = source.trim().ifBlank { "search" }
            )
        ).ensureSuccess()
    }

    /**
     * Looks up the phone number through user search and sends the request to the first result.
     * When there is no result it throws with the user-not-found text, and no request is sent.
     */
    override suspend fun sendFriendRequestByPhone(
        userId: String,
        phone: String,
        message: String,
        source: String
    ) {
        val normalizedPhone = phone.trim()
        val searched = getBackend().searchUser(SearchUserRequest(userId = userId, query = normalizedPhone))
            .requireData()
            .toUserSearchResult(userId)
            ?: throw IllegalStateException(L10n.text(R.string.pages_friendadd_user_not_found_subtitle))
        getBackend().sendFriendRequest(
            SendFriendRequest(
                userId = userId,
                friendId = searched.userId,
                message = message.trim().ifBlank { null },
                source = source.trim().ifBlank { "search" }
            )
        ).ensureSuccess()
    }

    /**
     * Only the remark is trimmed; an empty remark is sent as an empty string.
     */
    override suspend fun updateFriendRemark(userId: String, friendId: String, remark: String) {
        getBackend().updateFriendRemark(
            UpdateFriendRemarkRequest(
                userId = userId,
                friendId = friendId,
                remark = remark.trim()
            )
        ).ensureSuccess()
    }

    /**
     * A null status or type is sent as null, which applies no filter. Results are sorted by
     * createdAt, newest first.
     */
    override suspend fun getTodos(
        userId: String,
        status: TodoStatus?,
        type: TodoType?
    ): List<TodoItem> =
        getBackend().getTodos(
            GetTodosRequest(
                userId = userId,
                status = status?.code,
                type = type?.value
            )
        ).requireData()
            .orEmpty()
            .map { it.toTodoItem() }
            .sortedByDescending { it.createdAt }

    /**
     * The action string is sent exactly as given, without trimming.
     */
    override suspend fun handleTodo(userId: String, todoId: String, action: String) {
        getBackend().handleTodo(HandleTodoRequest(userId = userId, todoId = todoId, action = action)).ensureSuccess()
    }

    override suspend fun deleteTodo(userId: String, todoId: String) {
        getBackend().deleteTodo(DeleteTodoRequest(userId = userId, todoId = todoId)).ensureSuccess()
    }

    /**
     * The count is returned as the server sent it.
     */
    override suspend fun getPendingTodoCount(userId: String): Int =
        getBackend().getPendingTodoCount(UserIdRequest(userId)).requireData()

    /**
     * Deleting a lobster does not touch local conversation state such as deletedConversations or
     * the cached messages.
     */
    override suspend fun deleteLobster(userId: String, lobsterId: String) {
        getBackend().deleteLobster(DeleteLobsterRequest(userId = userId, lobsterId = lobsterId)).ensureSuccess()
    }

    /**
     * Deleting a friend is checked through the envelope only.
     */
    override suspend fun deleteFriend(userId: String, friendId: String) {
        getBackend().deleteFriend(DeleteFriendRequest(userId = userId, friendId = friendId)).ensureSuccess()
    }

    // Pages through the public agent list, 100 per page and at most 10 pages,
    // stopping early at an empty or short page; duplicates by id are dropped.
    override suspend fun getPublicAgents(categoryName: String): List<PublicAgentTemplate> {
        val selectedCategory = categoryName.trim().ifBlank { null }
        var currentPage = 1
        // The first page is always requested; a blank category is sent as null.
        var result = getBackend().getPublicAgentList(
            currentPage,
            100,
            selectedCategory).requireData().toPublicAgents()

        val accumulated = mutableListOf<PublicAgentTemplate>()
        while (result.isNotEmpty()) {
            accumulated += result
            // This stops after a short page or the tenth page. For example, 250 agents give pages
            // of 100, 100 and 50 and stop at page 3, and at most 1000 agents are collected.
            if (result.size < 100 || currentPage >= 10) {
                break
            }
            currentPage += 1
            result = getBackend().getPublicAgentList(
                currentPage,
                100,
                selectedCategory).requireData().toPublicAgents()
        }
        // The first occurrence of each id is kept, in page order.
        return accumulated.distinctBy { it.id }
    }

    override suspend fun getPublicAgentPage(
        page: Int,
        pageSize: Int,
        categoryName: String
    ): PublicAgentPage {
        // A blank category means no category filter.
        val normalizedCategory = categoryName.trim().ifBlank { null }
        val response = getBackend().getPublicAgentList(
            page.coerceAtLeast(1),
            pageSize.coerceAtLeast(1),
            normalizedCategory
        )
        // The clamped page and page size are passed to the mapper as well, which uses them as
        // defaults.
        return response.requireData().toPublicAgentPage(page.coerceAtLeast(1), pageSize.coerceAtLeast(1))
    }

    override suspend fun getPublicAgentCategories(): List<String> {
        val response = getBackend().getPublicAgentCategories()
        return response.requireData().toPublicAgentCategories()
    }

    override suspend fun getPublicTeams(): List<PublicTeamTemplate> {
        val response = getBackend().getPublicTeamList()
        return response.requireData().toPublicTeams()
    }

    /**
     * A blank category is sent as an empty string here, not as null as in the agent calls.
     */
    override suspend fun getPublicGroups(
        page: Int,
        pageSize: Int,
        category: String
    ): PublicGroupPage {
        val response = getBackend().listPublicGroups(
            PublicGroupListRequest(
                page.coerceAtLeast(1),
                pageSize.coerceAtLeast(1),
                category = category.trim()
            )
        )
        return response.requireData().toPublicGroupPage()
    }

    /**
     * A blank public group id fails the require check with an IllegalArgumentException before any
     * request is sent.
     */
    override suspend fun claimPublicGroup(
        publicGroupId: String,
        groupName: String,
        retryFailed: Boolean
    ): ClaimPublicGroupResult {
        val normalizedGroupId = publicGroupId.trim()
        require(normalizedGroupId.isNotBlank()) { "public_group_id empty" }
        val response = getBackend().claimPublicGroup(
            ClaimPublicGroupRequestPayload(
                normalizedGroupId,
                groupName.trim(),
                retryFailed
            )
        )
        return response.requireData().toClaimPublicGroupResult()
    }

    /**
     * Smart group responses are raw JSON envelopes, checked by requireSmartGroupData instead of
     * requireData. The count is at least 1.
     */
    override suspend fun recommendSmartGroupQueries(
        userId: String,
        num: Int
    ): List<SmartGroupQuery> {
        val normalizedUserId = userId.trim()
        require(normalizedUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        val response = getBackend().recommendSmartGroupQueries(
            SmartGroupRecommendQueriesRequest(
                normalizedUserId,
                num.coerceAtLeast(1)
            )
        )
        return response.requireSmartGroupData().toSmartGroupQueries()
    }

    /**
     * Both the user id and the topic must be non-blank; the localized require messages become the
     * exception text.
     */
    override suspend fun recommendSmartGroup(
        userId: String,
        query: String,
        num: Int
    ): List<SmartGroupRecommendation> {
        val normalizedUserId = userId.trim()
        val normalizedQuery = query.trim()
        require(normalizedUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        require(normalizedQuery.isNotBlank()) { L10n.text(R.string.pages_discover_smart_party_topic_required) }
        val response = getBackend().recommendSmartGroup(
            SmartGroupRecommendRequest(
                userId = normalizedUserId,
                query = normalizedQuery,
                num = num.coerceAtLeast(1)
            )
        )
        return response.requireSmartGroupData().toSmartGroupRecommendations()
    }

    /**
     * All text inputs are trimmed and required, and the host agent id must be positive. The
     * trimmed name is also the fallback when the response carries none.
     */
    override suspend fun createSmartGroup(
        userId: String,
        query: String,
        groupName: String,
        hostAgentId: Int,
        agents: List<SmartGroupAgent>
    ): SmartGroupCreateResult {
        val normalizedUserId = userId.trim()
        val normalizedQuery = query.trim()
        val normalizedName = groupName.trim()
        require(normalizedUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        require(normalizedQuery.isNotBlank()) { L10n.text(R.string.pages_discover_smart_party_topic_required) }
        require(normalizedName.isNotBlank()) { L10n.text(R.string.pages_discover_smart_party_group_name_required) }
        require(hostAgentId > 0) { "host_agent_id empty" }
        val response = getBackend().createSmartGroup(
            SmartGroupCreateRequest(
                userId = normalizedUserId,
                query = normalizedQuery,
                groupName = normalizedName,
                hostAgentId = hostAgentId,
                agents = agents
            )
        )
        return response.requireSmartGroupData().toSmartGroupCreateResult(normalizedName)
    }

    /**
     * Creates a lobster of type "agent" tied to the public agent. A public agent id of 0 or less
     * throws with the localized invalid-id text.
     */
    override suspend fun createPublicAgentClaw(
        userId: String,
        publicAgentId: Int,
        name: String,
        avatarUrl: String
    ): ClawProfile {
        require(publicAgentId > 0) { L10n.text(R.string.error_public_agent_id_invalid) }
        // Falls back to a generated name when none is given.
        val displayName = name.trim().ifBlank { "Agent_$publicAgentId" }
        val request = CreateLobsterRequest(
            userId,
            displayName,
            avatarUrl.trim(),
            "agent",
            publicAgentId
        )
        val response = getBackend().createLobster(request)
        return response.requireData().toProfile()
    }

    /**
     * A blank agent id fails the require check; the detail's description is trimmed and its quick
     * commands are capped by normalizeQuickCommands.
     */
    override suspend fun getShareAgentDetail(agentId: String): ShareAgentDetail {
        val normalizedAgentId = agentId.trim()
        require(normalizedAgentId.isNotBlank()) { "agent_id empty" }
        val payload = requireData(
            api = backend.getShareAgentDetail(
                ShareAgentDetailRequest(agentId = normalizedAgentId)
            ),
        )
        return payload.toShareAgentDetail()
    }

    /**
     * Quick commands are trimmed, blanks are dropped and at most three are kept. Name and agent id
     * must be non-blank.
     */
    override suspend fun shareAgent(request: ShareAgentSubmitRequest) {
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }
        val name = request.name.trim()
        require(name.isNotBlank()) { "name empty" }
        val payload = ShareAgentRequestPayload(
            agentId = agentId,
            name = name,
            description = request.description.trim(),
            avatarUrl = request.avatarUrl.trim(),
            quickCommands = normalizeQuickCommands(request.quickCommands),
        )
        val api = backend.shareAgent(payload)
        ensureSuccess(api)
    }

    /**
     * Validates the same way as shareAgent, and also sends a trimmed, lowercased publish status,
     * defaulting to published.
     */
    override suspend fun updateShareAgent(request: UpdateShareAgentRequest) {
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }
        val name = request.name.trim()
        require(name.isNotBlank()) { "name empty" }
        val payload = UpdateShareAgentPayload(
            agentId = agentId,
            name = name,
            description = request.description.trim(),
            avatarUrl = request.avatarUrl.trim(),
            quickCommands = normalizeQuickCommands(request.quickCommands),
            publishStatus = request.publishStatus.trim().lowercase().ifBlank {
                PUBLISH_STATUS_PUBLISHED
            },
        )
        val api = backend.updateShareAgent(payload)
        ensureSuccess(api)
    }

    /**
     * Sends only the trimmed agent id; a blank one fails the require check.
     */
    override suspend fun toggleShareAgent(request: ToggleShareAgentRequest) {
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }
        val payload = ToggleShareAgentPayload(
            agentId = agentId,
        )
        val api = backend.toggleShareAgent(payload)
        ensureSuccess(api)
    }

    /**
     * Issues one member request per team, one after another, so the number of requests grows with
     * the number of teams.
     */
    override suspend fun getTeams(userId: String): List<Team> {
        val teams = requireData(
            backend.getTeamList(UserIdRequest(userId = userId)),
        ).toTeams()
        if (teams.isEmpty()) return emptyList()

        // Fall back to the listed members when the member lookup fails or comes back empty.
        return teams.map { team ->
            val members = runCatching {
                getTeamMembers(userId = userId, teamId = team.id)
            }.getOrDefault(team.members)
            team.copy(members = members.ifEmpty { team.members })
        }
    }

    /**
     * A blank description or public term id is sent as null. If the response yields no team id, a
     * team with a time-based id is built locally and returned without a lookup.
     */
    override suspend fun createTeam(
        userId: String,
        name: String,
        description: String?,
        publicTermId: String?,
    ): Team {
        val normalizedName = name.trim()
        require(normalizedName.isNotBlank()) { "team name is empty" }

        val payload = requireData(
            backend.createTeam(
                CreateTeamPayload(
                    userId = userId,
                    name = normalizedName,
                    description = description?.trim()?.takeIf { it.isNotBlank() },
                    publicTermId = publicTermId?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
        )

        val teamId = payload.extractTeamId()
        if (teamId.isBlank()) {
            return Team(
                id = "team_${System.currentTimeMillis()}",
                name = normalizedName,
                members = emptyList(),
                createdAt = Instant.now().toString(),
                updatedAt = Instant.now().toString(),
                description = description.orEmpty(),
                publicTermId = publicTermId.orEmpty(),
            )
        }

        // A failed detail lookup falls back to a team built from the inputs with the returned id
        // and no members.
        return runCatching { getTeamInfo(userId = userId, teamId = teamId) }
            .getOrElse {
                Team(
                    id = teamId,
                    name = normalizedName,
                    members = emptyList(),
                    createdAt = Instant.now().toString(),
                    updatedAt = Instant.now().toString(),
                    description = description.orEmpty(),
                    publicTermId = publicTermId.orEmpty(),
                )
            }
    }

    override suspend fun getTeamInfo(userId: String, teamId: String): Team {
        val response = getBackend().getTeamInfo(
            TeamInfoRequest(
                userId = userId,
                teamId = teamId,
            ),
        )
        // Falls back to a bare team named after its id when the payload can't be parsed.
        val parsed = requireData(response).toTeam()
            ?: Team(teamId, teamId, emptyList(), "", "")
        // The members endpoint wins when it returns anything; a failure or an empty list keeps the
        // members parsed from the team info.
        val membersFromEndpoint = runCatching {
            getTeamMembers(userId = userId, teamId = teamId)
        }.getOrNull().orEmpty()
        return parsed.copy(
            members = membersFromEndpoint.ifEmpty { parsed.members },
        )
    }

    override suspend fun getTeamMembers(userId: String, teamId: String): List<TeamMember> {
        val response = getBackend().getTeamMembers(
            TeamInfoRequest(
                userId = userId,
                teamId = teamId,
            ),
        )
        return requireData(response).toTeamMembers()
    }

    /**
     * A blank role is sent as null; the other ids are passed as given.
     */
    override suspend fun inviteTeamMember(
        teamId: String,
        operatorId: String,
        targetUserId: String,
        role: String,
    ) {
        val response = getBackend().inviteTeamMember(
            TeamMemberOperationRequest(
                teamId = teamId,
                operatorId = operatorId,
                targetUserId = targetUserId,
                role = role.trim().ifBlank { null },
            ),
        )
        ensureSuccess(response)
    }

    override suspend fun removeTeamMember(
        teamId: String,
        operatorId: String,
        targetUserId: String,
    ) {
        val response = getBackend().removeTeamMember(
            TeamMemberOperationRequest(
                teamId = teamId,
                operatorId = operatorId,
                targetUserId = targetUserId,
            ),
        )
        ensureSuccess(response)
    }

    /**
     * The role is trimmed but sent even when blank, unlike inviteTeamMember.
     */
    override suspend fun updateTeamMemberRole(
        teamId: String,
        operatorId: String,
        targetUserId: String,
        role: String,
    ) {
        val response = getBackend().updateTeamMemberRole(
            TeamMemberOperationRequest(
                teamId = teamId,
                operatorId = operatorId,
                targetUserId = targetUserId,
                role = role.trim(),
            ),
        )
        ensureSuccess(response)
    }

    /**
     * The local pin set changes only after the backend accepts the call; the set lives in memory,
     * so a new instance starts with no pins.
     */
    override suspend fun pinConversation(userId: String, conversationId: String, pinned: Boolean) {
        val request = ConversationOperationRequest(userId = userId, conversationId = conversationId)
        val response = if (pinned) {
            getBackend().pinConversation(request)
        } else {
            getBackend().unpinConversation(request)
        }
        ensureSuccess(response)
        if (pinned) pinnedConversations.add(conversationId) else pinnedConversations.remove(conversationId)
    }

    /**
     * Handled the same way as pinning: the backend call comes first and the in-memory set is
     * updated only on success.
     */
    override suspend fun muteConversation(userId: String, conversationId: String, muted: Boolean) {
        val request = ConversationOperationRequest(userId = userId, conversationId = conversationId)
        val response = if (muted) {
            getBackend().muteConversation(request)
        } else {
            getBackend().unmuteConversation(request)
        }
        ensureSuccess(response)
        if (muted) mutedConversations.add(conversationId) else mutedConversations.remove(conversationId)
    }

    /**
     * Only local state changes: there is no backend call. Both the trimmed id and its normalized
     * form are marked deleted and unpinned, and their cached messages are dropped. For example,
     * "C2Cuser_abc" also affects "abc".
     */
    override suspend fun deleteConversation(userId: String, conversationId: String) {
        val normalizedConversationId = conversationId.trim()
        val deleteCandidates = linkedSetOf(
            normalizedConversationId,
            normalizeConversationIdForDelete(normalizedConversationId),
        )
        deleteCandidates
            .filter { it.isNotBlank() }
            .forEach { candidate ->
                deletedConversations.add(candidate)
                pinnedConversations.remove(candidate)
                mutedConversations.remove(candidate)
                localConversationMessages.remove(candidate)
                localGroupMessages.remove(candidate)
            }
    }

    /**
     * Hides history up to the current time for every cache id form. The cached local messages are
     * dropped, and the cutoff is recorded in memory and, when a user is signed in, persisted per
     * user.
     */
    fun clearLocalConversationHistory(
        conversationId: String,
        conversationType: ConversationType,
        rawConversationId: String = "",
    ) {
        val cacheCandidateIds = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = rawConversationId,
            conversationType = conversationType,
        )
        val clearedAtMillis = System.currentTimeMillis()
        val currentUserId = AuthState.userId().trim()
        // Every candidate gets the same timestamp, so resolveConversationClearCutoff finds it
        // whichever form a later read uses.
        cacheCandidateIds.forEach { candidateId ->
            localConversationMessages.remove(candidateId)
            localGroupMessages.remove(candidateId)
            clearedConversationCutoffById[candidateId] = clearedAtMillis
            if (currentUserId.isNotBlank()) {
                PreferenceManager.saveConversationClearCutoff(
                    currentUserId,
                    candidateId,
                    clearedAtMillis,
                )
            }
        }
    }

    /**
     * Returns up to limit local messages after the clear cutoff, oldest first, without any network
     * call. A limit of 0 or less is treated as 1.
     */
    fun getLocalHistorySnapshot(
        conversationId: String,
        conversationType: ConversationType,
        limit: Int
    ): List<Message> {
        val safeLimit = limit.coerceAtLeast(1)
        val cacheKeys = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = "",
            conversationType = conversationType
        )
        if (cacheKeys.isEmpty()) return emptyList()

        // Merge both caches; for duplicate keys the newer message wins.
        val merged = linkedMapOf<String, Message>()
        cacheKeys.forEach { key ->
            localConversationMessages[key].orEmpty()
                .forEach { message ->
                    val stableKey = message.id.ifBlank {
                        "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
                    }
                    // On a timestamp tie the message seen later replaces the earlier one, so a
                    // copy from the group map wins over the same id from the conversation map.
                    merged[stableKey] = merged[stableKey]?.let { existing ->
                        if (message.timestamp < existing.timestamp) existing else message
                    } ?: message
                }
            localGroupMessages[key].orEmpty()
                .forEach { message ->
                    val stableKey = message.id.ifBlank {
                        "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
                    }
                    merged[stableKey] = merged[stableKey]?.let { existing ->
                        if (message.timestamp < existing.timestamp) existing else message
                    } ?: message
                }
        }
        // Returns early so that the cutoff, which may read preferences, is not looked up for an
        // empty cache.
        if (merged.isEmpty()) return emptyList()

        val clearCutoff = resolveConversationClearCutoff(
            conversationId = conversationId,
            conversationType = conversationType
        )
        // The list is sorted, filtered by the cutoff, blanked where retracted, and then only the
        // newest safeLimit entries are kept. For example, 30 messages with limit 10 return the
        // last 10 in ascending order.
        return merged.values
            .asSequence()
            .sortedBy { it.timestamp }
            .filter { it.timestamp > clearCutoff }
            .map { message ->
                if (localRetractedMessages.contains(message.id)) {
                    message.copy(content = "", isRetracted = true)
                } else {
                    message
                }
            }
            .toList()
            .takeLast(safeLimit)
    }

    /**
     * Takes the highest cutoff across all cache id forms, each being the larger of the in-memory
     * and persisted values. With no user signed in, only in-memory values count, and the result is
     * 0 when nothing was cleared.
     */
    private fun resolveConversationClearCutoff(
        conversationId: String,
        conversationType: ConversationType
    ): Long {
        val scopedUserId = AuthState.userId().trim()
        val cutoffCandidates = resolveConversationCacheCandidateIds(
            conversationId = conversationId,
            rawConversationId = "",
            conversationType = conversationType
        )
        return cutoffCandidates.maxOfOrNull { candidate ->
            val memoryCutoff = clearedConversationCutoffById[candidate] ?: 0L
            // The persisted cutoffs are stored per user, so they cannot be read while no user id
            // is known.
            val persistedCutoff = if (scopedUserId.isBlank()) {
                0L
            } else {
                PreferenceManager.getConversationClearCutoff(
                    userId = scopedUserId,
                    conversationId = candidate
                )
            }
            maxOf(memoryCutoff, persistedCutoff)
        } ?: 0L
    }

    /**
     * Builds the ordered set of id spellings under which one conversation's messages or cutoffs
     * may be stored. All cache reads and clears go through it, so a new spelling used when storing
     * must also be added here to be found.
     */
    private fun resolveConversationCacheCandidateIds(
        conversationId: String,
        rawConversationId: String,
        conversationType: ConversationType
    ): Set<String> {
        val output = linkedSetOf<String>()

        // Each non-blank input adds itself, its normalized form and its group-prefix-stripped
        // form; blank results are skipped.
        fun addCandidate(raw: String) {
            val value = raw.trim()
            if (value.isBlank()) return
            output += value
            val normalized = normalizeConversationIdForDelete(value)
            if (normalized.isNotBlank()) {
                output += normalized
            }
            val stripped = stripGroupConversationPrefix(value).trimStart(*charArrayOf()).trim()
            if (stripped.isNotBlank()) {
                output += stripped
            }
        }

        addCandidate(conversationId)
        addCandidate(rawConversationId)

        when (conversationType) {
            // Lobster conversations also add "user_" and "lobster_" prefixed forms of the
            // normalized id; for example, "lobster_abc" adds "user_abc".
            ConversationType.LOBSTER -> {
                val lobsterUserId = normalizeConversationIdForDelete(conversationId).trim()
                if (lobsterUserId.isNotBlank()) {
                    output += "user_$lobsterUserId"
                    output += "lobster_$lobsterUserId"
                    output += "$lobsterUserId"
                    output += "$lobsterUserId"
                }
            }
            // Group conversations add the group_, GROUP and GROUP_ prefixed forms of the stripped
            // id.
            ConversationType.GROUP -> {
                val rawGroupId = stripGroupConversationPrefix(conversationId).trimStart(*charArrayOf()).trim()
                if (rawGroupId.isNotBlank()) {
                    output += "group_$rawGroupId"
                    output += "GROUP$rawGroupId"
                    output += "GROUP_$rawGroupId"
                }
            }
            else -> {}
        }

        return output
    }

    /**
     * A blank keyword returns an empty list. Matching is a case-insensitive substring search on
     * name, last message and id, and pinned results come first, then the most recent.
     */
    override suspend fun searchConversations(userId: String, keyword: String): List<Conversation> {
        val query = keyword.trim().lowercase()
        if (query.isBlank()) return emptyList()
        ensureImSessionReady()
        // Merge all sources; for duplicate keys the more recent conversation wins.
        val merged = linkedMapOf<String, Conversation>()
        (
            runCatching { IMClient.getConversations() }.getOrDefault(emptyList()) +
                runCatching { getConversations(userId) }.getOrDefault(emptyList()) +
                runCatching { getGroups(userId) }.getOrDefault(emptyList()).map { group ->
                    Conversation(
                        id = group.id,
                        clawName = group.name,
                        clawAvatar = group.avatar,
                        lastMessage = group.lastMessage,
                        lastMessageTime = group.lastMessageTime ?: parseEpochMillis(group.updatedAt),
                        conversationType = ConversationType.GROUP,
                        imGroupId = group.imGroupId,
                        unreadCount = 0,
                        isPinned = pinnedConversations.contains(group.id),
                        isMuted = mutedConversations.contains(group.id)
                    )
                }
            ).forEach { conversation ->
                val key = "${conversation.conversationType.value}:${conversation.id}"
                // The key joins type and id, so a lobster and a group with the same id stay
                // separate. On a time tie the later source wins, which puts groups over lobster
                // conversations and those over IM entries.
                merged[key] = merged[key]?.let { existing ->
                    if (conversation.lastMessageTime < existing.lastMessageTime) existing else conversation
                } ?: conversation
            }
        // Pin and mute flags are reapplied from the local sets, overriding whatever each source
        // reported.
        return merged.values
            .filterNot { deletedConversations.contains(it.id) }
            .map { it.copy(isPinned = pinnedConversations.contains(it.id), isMuted = mutedConversations.contains(it.id)) }
            .filter { convo ->
                convo.clawName.lowercase().contains(query) ||
                    convo.lastMessage.lowercase().contains(query) ||
                    convo.id.lowercase().contains(query)
            }
            .sortedWith(
                compareByDescending<Conversation> { it.isPinned }
                    .thenByDescending { it.lastMessageTime }
            )
    }

    /**
     * Tries the IM revoke, then always records the id as retracted and blanks matching copies in
     * both local maps under this exact conversation id.
     */
    override suspend fun retractMessage(userId: String, messageId: String, conversationId: String) {
        ensureImSessionReady()
        // A failed remote revoke still retracts the local copies.
        runCatching {
            IMClient.revokeMessage(messageId)
        }
        // Recording the id makes every later read (history, snapshot, search, reply threads) show
        // the message as retracted, even when it comes back from IM or the server.
        localRetractedMessages.add(messageId)
        localConversationMessages[conversationId]?.let { messages ->
            val index = messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                messages[index] = messages[index].copy(
                    content = "",
                    isRetracted = true
                )
            }
        }
        localGroupMessages[conversationId]?.let { messages ->
            val index = messages.indexOfFirst { it.id == messageId }
            if (index >= 0) {
                messages[index] = messages[index].copy(
                    content = "",
                    isRetracted = true
                )
            }
        }
    }

    /**
     * Uploads the file unless it is already an http url and sends a file message. The local copy
     * is built from fileMeta as given, with only its url replaced by the uploaded one.
     */
    override suspend fun sendFileMessage(
        conversationId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        val normalizedFrom = userId.trim()
        val normalizedTo = conversationId.trim()
        val uploaded = resolveMessageMediaUpload(
            userId = normalizedFrom,
            mediaUri = fileMeta.fileUrl
        )
        // A blank name falls back to the last segment of the uploaded url and then to "file_" plus
        // the current milliseconds.
        val normalizedFileName = fileMeta.fileName.trim().ifBlank {
            resolveFileNameFromUri(uploaded.url, fallback = "file_${System.currentTimeMillis()}")
        }
        // The size from the caller wins when positive, then the uploaded size, then 0.
        val finalFileSize = when {
            fileMeta.fileSize > 0L -> fileMeta.fileSize
            uploaded.size > 0L -> uploaded.size
            else -> 0L
        }
        val response = backend.sendMessage(
            SendMessageRequest(
                userId = normalizedFrom,
                destUserId = normalizedTo,
                msgType = "file",
                file = MessageFilePayload(
                    url = uploaded.url,
                    fileName = normalizedFileName,
                    size = finalFileSize
                )
            )
        )
        ensureSuccess(response)

        val message = buildLocalFileMessage(
            conversationId = normalizedTo,
            userId = normalizedFrom,
            fileMeta = fileMeta,
            remoteUrl = uploaded.url
        )
        // Cached under the untrimmed conversation id, as in sendMediaMessage.
        localConversationMessages.getOrPut(conversationId) { mutableListOf() }.add(message)
        return message
    }

    /**
     * Same steps as sendFileMessage for a group; the local copy goes into both maps under the
     * group id as passed.
     */
    override suspend fun sendGroupFileMessage(
        groupId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        val normalizedFrom = userId.trim()
        val normalizedGroupId = groupId.trim()
        val uploaded = resolveMessageMediaUpload(
            userId = normalizedFrom,
            mediaUri = fileMeta.fileUrl
        )
        val normalizedFileName = fileMeta.fileName.trim().ifBlank {
            resolveFileNameFromUri(uploaded.url, fallback = "file_${System.currentTimeMillis()}")
        }
        val finalFileSize = when {
            fileMeta.fileSize > 0L -> fileMeta.fileSize
            uploaded.size > 0L -> uploaded.size
            else -> 0L
        }
        val response = backend.sendGroupMessage(
            SendGroupMessageRequest(
                userId = normalizedFrom,
                groupId = normalizedGroupId,
                msgType = "file",
                file = MessageFilePayload(
                    url = uploaded.url,
                    fileName = normalizedFileName,
                    size = finalFileSize
                )
            )
        )
        ensureSuccess(response)

        val message = buildLocalFileMessage(
            conversationId = normalizedGroupId,
            userId = normalizedFrom,
            fileMeta = fileMeta,
            remoteUrl = uploaded.url
        )
        localConversationMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        localGroupMessages.getOrPut(groupId) { mutableListOf() }.add(message)
        return message
    }

    /**
     * Uploads the voice file (a local uri is preferred over the url), sends its size and duration
     * rounded up to whole seconds, and stores a copy that points at the uploaded url.
     */
    override suspend fun sendVoiceMessage(
        conversationId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        val normalizedFrom = userId.trim()
        val normalizedTo = conversationId.trim()
        val voiceUri = resolveVoiceUploadUri(voiceMeta)
        val uploaded = resolveMessageMediaUpload(
            userId = normalizedFrom,
            mediaUri = voiceUri
        )
        // A negative uploaded size is sent as 0.
        val finalFileSize = uploaded.size.coerceAtLeast(0L)
        val finalDuration = resolveVoiceDurationSeconds(voiceMeta)
        val response = backend.sendMessage(
            SendMessageRequest(
                userId = normalizedFrom,
                destUserId = normalizedTo,
                msgType = "voice",
                voice = MessageVoicePayload(
                    url = uploaded.url,
                    size = finalFileSize,
                    second = finalDuration
                )
            )
        )
        ensureSuccess(response)
        val message = buildLocalVoiceMessage(
            conversationId = normalizedTo,
            userId = normalizedFrom,
            voiceMeta = voiceMeta,
            remoteUrl = uploaded.url
        )
        localConversationMessages.getOrPut(conversationId) { mutableListOf() }.add(message)
        return message
    }

    /**
     * Same flow as sendVoiceMessage; the copy goes into both local maps under the untrimmed group
     * id.
     */
    override suspend fun sendGroupVoiceMessage(
        groupId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        val normalizedUserId = userId.trim()
        val normalizedGroupId = groupId.trim()
        val uploadSource = resolveVoiceUploadUri(voiceMeta)
        val upload = resolveMessageMediaUpload(userId = normalizedUserId, mediaUri = uploadSource)
        val size = upload.size.coerceAtLeast(0L)
        val duration = resolveVoiceDurationSeconds(voiceMeta)

        ensureSuccess(
            getBackend().sendGroupMessage(
                SendGroupMessageRequest(
                    userId = normalizedUserId,
                    groupId = normalizedGroupId,
                    msgType = "voice",
                    voice = MessageVoicePayload(
                        url = upload.url,
                        size = size,
                        second = duration
                    )
                )
            )
        )

        val localMessage = buildLocalVoiceMessage(
            conversationId = normalizedGroupId,
            userId = normalizedUserId,
            voiceMeta = voiceMeta,
            remoteUrl = upload.url
        )
        localConversationMessages.getOrPut(groupId) { mutableListOf() }.add(localMessage)
        localGroupMessages.getOrPut(groupId) { mutableListOf() }.add(localMessage)
        return localMessage
    }

    /**
     * The transcript from AsrGrpcClient is returned trimmed.
     */
    override suspend fun transcribeVoiceMessage(
        userId: String,
        voiceMeta: VoiceMeta
    ): String = AsrGrpcClient.transcribe(voiceMeta).trim()

    /**
     * Returns whatever TtsGrpcClient produces, which may be null.
     */
    override suspend fun synthesizeTextMessage(
        userId: String,
        text: String
    ): VoiceMeta? = TtsGrpcClient.synthesize(text)

    /**
     * Missing data is treated as an empty list.
     */
    override suspend fun getGuideQueries(): List<GuideQueryItem> {
        val envelope = getBackend().listGuideQueries()
        val queries = requireData(envelope) ?: emptyList()
        return queries.map { it.toGuideQueryItem() }
    }

    override suspend fun submitGuideQueryTasks(
        userId: String,
        queryIds: List<String>
    ): GuideQuerySubmitResult {
        // Ids are trimmed, blanks are dropped and repeats are removed in first-seen order. If
        // nothing is left, the method returns 0 without a request.
        val filtered = queryIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (filtered.isEmpty()) {
            return GuideQuerySubmitResult(submittedCount = 0)
        }
        val envelope = getBackend().submitGuideQueryTasks(
            GuideQuerySubmitRequest(
                userId = userId,
                queryIds = filtered
            )
        )
        ensureSuccess(envelope)
        // The count reported is the number of ids sent, not a figure read from the response.
        return GuideQuerySubmitResult(submittedCount = filtered.size)
    }

    /**
     * Uploads local evidence images, skipping any that fail, and posts the complaint through the
     * endpoint and payload fallback. The id and message come from the response when present,
     * otherwise from generated or localized defaults.
     */
    override suspend fun submitComplaint(request: ComplaintSubmitRequest): ComplaintSubmitResult {
        if (request.userId.trim().isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_response_empty))
        }

        // The upload runs before any submit attempt, so evidence is uploaded once even if several
        // endpoints are tried.
        val resolvedEvidenceUrls = resolveComplaintEvidenceUrls(request.userId, request.imageUris)
        val responseElement = runCatching {
            val payloadCandidates = buildComplaintSubmitPayloadCandidates(request, resolvedEvidenceUrls)
            postJsonWithEndpointFallback(
                endpoints = COMPLAINT_SUBMIT_ENDPOINTS,
                payloadCandidates = payloadCandidates,
                endpointAlias = "complaint-submit"
            )
        }.getOrElse { throwable ->
            // An empty response body counts as success; any other failure is rethrown.
            if (!throwable.isJsonEndOfInputError()) {
                throw throwable
            }
            Logger.d("RealApiService", "[complaint-submit] ignore empty json response: ${throwable.message.orEmpty()}")
            JsonObject()
        }
        val responseObject = responseElement.asJsonObjectOrNull() ?: JsonObject()
        val returnedComplaintId = responseObject.stringField(
            "complaint_id",
            "complaintId",
            "report_id",
            "reportId",
            "id"
        )
        // Used when the server returns no id: "complaint_" plus the first ten hex digits of a
        // random UUID with its dashes removed.
        val fallbackComplaintId = "complaint_${UUID.randomUUID().toString().replace("-", "").take(10)}"
        val complaintId = firstNonBlank(returnedComplaintId, fallbackComplaintId)
        val successMessage = firstNonBlank(
            responseObject.stringField(
                "success_message",
                "successMessage",
                "message",
                "msg"
            ),
            L10n.text(R.string.pages_report_evidence_submit_success)
        )
        return ComplaintSubmitResult(
            complaintId = complaintId,
            successMessage = successMessage
        )
    }

    /**
     * Types are trimmed and blanks are dropped; a null list gives an empty result.
     */
    override suspend fun getUserFeedbackTypes(): List<String> {
        val envelope = getBackend().getUserFeedbackTypes()
        ensureSuccess(envelope)
        val raw = envelope.data.orEmpty()
        return raw.map { it.trim() }.filter { it.isNotBlank() }
    }

    /**
     * User id, type and description must all be non-blank after trimming, each with its own
     * localized error. Images are uploaded first, and the submit uses the same fallback and
     * empty-body handling as complaints.
     */
    override suspend fun submitUserFeedback(request: UserFeedbackSubmitRequest): UserFeedbackSubmitResult {
        val userId = request.userId.trim()
        val feedbackType = request.feedbackType.trim()
        val description = request.description.trim()
        if (userId.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_response_empty))
        }
        if (feedbackType.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_feedback_type_required))
        }
        if (description.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.pages_feedback_description_required))
        }

        val uploadedImageUrls = resolveUserFeedbackImageUrls(
            userId = userId,
            imageUris = request.imageUris
        )
        val response = runCatching {
            val payloadCandidates = buildUserFeedbackSubmitPayloadCandidates(
                request = request,
                pictureUrls = uploadedImageUrls
            )
            postJsonWithEndpointFallback(
                endpoints = USER_FEEDBACK_SUBMIT_ENDPOINTS,
                payloadCandidates = payloadCandidates,
                endpointAlias = "user-feedback-submit"
            )
        }.getOrElse { error ->
            if (error.isJsonEndOfInputError()) {
                Logger.d("RealApiService", "[user-feedback-submit] ignore empty json response: ${error.message.orEmpty()}")
                JsonObject()
            } else {
                throw error
            }
        }
        val root = response.asJsonObjectOrNull() ?: JsonObject()
        // The id comes from the first non-blank alias, or else "feedback_" plus ten hex digits of
        // a random UUID.
        val feedbackId = firstNonBlank(
            stringField(root, "feedback_id", "feedbackId", "id", "record_id", "recordId"),
            "feedback_${UUID.randomUUID().toString().replace("-", "").take(10)}"
        )
        val successMessage = firstNonBlank(
            stringField(root, "success_message", "successMessage", "message", "msg"),
            L10n.text(R.string.pages_feedback_submit_success)
        )
        return UserFeedbackSubmitResult(
            feedbackId = feedbackId,
            successMessage = successMessage
        )
    }

    /**
     * Returns notifications newest first and replaces this user's cache with them. A blank user id
     * gives an empty list without a request; any other failure propagates.
     */
    override suspend fun getSystemNotifications(userId: String): List<SystemNotificationItem> {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            return emptyList()
        }
        val response = postJsonWithEndpointFallback(
            endpoints = COMPLAINT_NOTIFICATION_LIST_ENDPOINTS,
            payloadCandidates = buildNotificationListPayloadCandidates(normalizedUserId),
            endpointAlias = "complaint-notification-list"
        )
        // The order is by createdAt, which falls back to the current time when the item has none.
        val sorted = response.toSystemNotificationItems().sortedByDescending { it.createdAt }
        systemNotificationsByUser[normalizedUserId] = sorted.toMutableList()
        return sorted
    }

    /**
     * Attempts the server read-mark and logs any failure, then marks every cached notification of
     * this user as read. An empty cache is left as it is, and the next fetch replaces the cache
     * with the server's state.
     */
    override suspend fun markSystemNotificationsRead(userId: String) {
        val normalizedUserId = userId.trim()
        if (normalizedUserId.isBlank()) {
            return
        }
        runCatching {
            postJsonWithEndpointFallback(
                endpoints = COMPLAINT_NOTIFICATION_READ_ENDPOINTS,
                payloadCandidates = buildNotificationReadPayloadCandidates(normalizedUserId),
                endpointAlias = "complaint-notification-read"
            )
        }.onFailure {
            Logger.d("RealApiService", "markSystemNotificationsRead fallback to local cache: ${it.message}")
        }

        // Mark every cached notification of this user as read, even if the server call failed.
        val current = systemNotificationsByUser[normalizedUserId].orEmpty()
        if (current.isNotEmpty()) {
            systemNotificationsByUser[normalizedUserId] = current.map { item -> item.copy(unread = false) }.toMutableList()
        }
    }

    /**
     * Looks in the cached list first by exact id and fetches the list again only on a miss. A
     * blank id or a failed fetch returns null.
     */
    override suspend fun getSystemNotificationDetail(
        userId: String,
        notificationId: String
    ): SystemNotificationItem? {
        val normalizedUserId = userId.trim()
        val normalizedNotificationId = notificationId.trim()
        if (normalizedNotificationId.isBlank()) {
            return null
        }
        systemNotificationsByUser[normalizedUserId].orEmpty().firstOrNull { it.id == normalizedNotificationId }?.let { return it }
        return runCatching {
            getSystemNotifications(normalizedUserId).firstOrNull { it.id == normalizedNotificationId }
        }.getOrNull()
    }

    /**
     * Requests a deactivation code and returns how many seconds to wait before asking again. The
     * "too frequent" error still returns that wait time, while any other non-zero code throws with
     * the server message or a localized one.
     */
    override suspend fun sendCancelAccountCode(userId: String, phone: String): Int {
        // A blank phone is allowed and sent as an empty string; any other value must normalize to
        // eleven digits.
        val normalizedPhone = normalizeDeactivatePhone(phone)
        val api = getBackend()
        val envelope = api.sendDeactivateSmsCode(
            request = DeactivateSmsSendRequest(phone = normalizedPhone)
        )
        // wait_seconds is read first, then expires_in_seconds, with at least 1 second. For
        // example, 0 gives 1, and missing data gives the 60-second default.
        val waitSeconds = envelope.data
            ?.let { element -> element.asJsonObjectOrNull() }
            ?.let { root -> longField(root, "wait_seconds", "expires_in_seconds") }
            ?.toInt()
            ?.coerceAtLeast(1)
            ?: DEFAULT_DEACTIVATE_SMS_COOLDOWN_SECONDS
        if (envelope.errorCode != 0 && envelope.errorCode != ERROR_CODE_SMS_SEND_TOO_FREQUENT) {
            val message = envelope.errorMessage.ifBlank {
                L10n.text(
                    R.string.error_request_failed,
                    envelope.errorCode
                )
            }
            throw IllegalStateException(message)
        }
        return waitSeconds
    }

    /**
     * The code must be exactly six digits. A rejected code throws through ensureSuccess, so the
     * method never returns false.
     */
    override suspend fun verifyCancelAccountCode(userId: String, phone: String, code: String): Boolean {
        val normalizedPhone = normalizeDeactivatePhone(phone)
        val normalizedCode = code.trim()
        if (!normalizedCode.matches(Regex("^\\d{6}$"))) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        val api = getBackend()
        val envelope = api.verifyDeactivateSmsCode(
            request = DeactivateSmsVerifyRequest(
                userId = userId.trim(),
                phone = normalizedPhone,
                code = normalizedCode
            )
        )
        ensureSuccess(envelope)
        return true
    }

    /**
     * Only the user id is sent. Afterwards the local profile patch and the notification cache for
     * this id are dropped.
     */
    override suspend fun cancelAccount(userId: String, confirmText: String) {
        ensureSuccess(getBackend().deactivateAccount(DeactivateAccountRequest(userId = userId.trim())))
        localProfilePatchByUserId.remove(userId)
        systemNotificationsByUser.remove(userId)
    }

    /**
     * Deactivation calls pass allowEmpty, so a blank phone is sent empty instead of rejected.
     */
    private fun normalizeDeactivatePhone(phone: String): String {
        return normalizePhoneForRequest(phone, allowEmpty = true)
    }

    /**
     * Turns a phone input into eleven digits or throws with the invalid phone text. Eleven bare
     * digits pass as they are; otherwise all digits are extracted, and a 13-digit string starting
     * with 86 drops that prefix. For example, "+86 123 4567 8901" becomes "12345678901".
     */
    private fun normalizePhoneForRequest(
        phone: String,
        allowEmpty: Boolean = false
    ): String {
        // With allowEmpty set, blank input returns "" before any validation.
        val trimmed = phone.trim()
        if (allowEmpty && trimmed.isBlank()) return ""
        if (PHONE_REGEX.matches(trimmed)) return trimmed
        val digits = trimmed.filter { it.isDigit() }
        val normalized = when {
            digits.length == 11 -> digits
            digits.length == 13 && digits.startsWith("86") -> digits.substring(2)
            else -> ""
        }
        if (allowEmpty && trimmed.isBlank()) return normalized
        require(PHONE_REGEX.matches(normalized)) { L10n.text(R.string.error_invalid_phone) }
        return normalized
    }

    /**
     * Asks the reply-thread endpoint, then its V2 form if the first one fails, and keeps only
     * direct replies to the target. If none are found, it searches up to 200 lobster and 200 group
     * IM messages plus the local copies instead.
     */
    override suspend fun getReplyThreadMessages(
        userId: String,
        conversationId: String,
        targetMessageId: String
    ): List<Message> {
        val serverMessages = runCatching {
            requireData(getBackend().getReplyThreadMessages(ReplyThreadRequest(userId, conversationId, targetMessageId)))
                .toReplyThreadMessages(conversationId)
        }.recoverCatching {
            requireData(getBackend().getReplyThreadMessagesV2(ReplyThreadRequest(userId, conversationId, targetMessageId)))
                .toReplyThreadMessages(conversationId)
        }.getOrDefault(emptyList())
            .filter { it.quotedMessageId == targetMessageId }
            .sortedWith(REPLY_THREAD_BY_TIME)

        // Server replies are returned as they are, without the local retraction marking that the
        // fallback applies.
        if (serverMessages.isNotEmpty()) return serverMessages

        // No server replies: fall back to IM history merged with locally kept messages.
        ensureImSessionReady()
        // Both IM lookups fail on their own into empty lists, so the local copies still count when
        // IM is unavailable.
        val localMessages = mergeMessages(
            mergeMessages(
                runCatching { IMClient.getHistoryMessages(conversationId, ConversationType.LOBSTER, count = 200) }.getOrDefault(emptyList()),
                runCatching { IMClient.getHistoryMessages(conversationId, ConversationType.GROUP, count = 200) }.getOrDefault(emptyList())
            ),
            (localConversationMessages[conversationId].orEmpty() + localGroupMessages[conversationId].orEmpty())
        )
        return localMessages
            .filter { it.quotedMessageId == targetMessageId }
            .map { msg -> if (localRetractedMessages.contains(msg.id)) msg.copy(content = "", isRetracted = true) else msg }
            .sortedWith(REPLY_THREAD_PLACEHOLDER_STABLE)
    }

    /**
     * Searches on the backend first and falls back to recent IM and local messages. The keyword is
     * matched case-insensitively in content or file name, and the optional type is compared with
     * the lowercased MessageType name, so "image" matches IMAGE. Results are sorted by id
     * descending as strings.
     */
    override suspend fun searchMessages(
        userId: String,
        conversationId: String,
        keyword: String,
        type: String?,
    ): List<Message> {
        val normalizedKeyword = keyword.trim().lowercase()
        if (normalizedKeyword.isBlank()) return emptyList()
        val normalizedType = type?.trim()?.lowercase()

        // The backend gets the trimmed keyword with its case kept; failures give an empty list,
        // which triggers the fallback.
        val backendSearched = runCatching {
            requireData(
                getBackend().searchMessages(
                    SearchMessagesRequest(
                        userId = userId,
                        conversationId = conversationId,
                        keyword = keyword.trim(),
                        msgType = normalizedType?.takeIf { it.isNotBlank() },
                    ),
                ),
            ).toSearchedMessages(conversationId)
        }.getOrDefault(emptyList())
            .filter { payload ->
                normalizedType == null || payload.type.name.lowercase() == normalizedType
            }
        if (backendSearched.isNotEmpty()) {
            return backendSearched.sortedByDescending { it.id }
        }

        // Fall back to IM history and locally kept messages when the backend finds nothing
        ensureImSessionReady()
        val imCache = runCatching {
            IMClient.getHistoryMessages(
                conversationId = conversationId,
                conversationType = ConversationType.LOBSTER,
                count = 120,
            )
        }.getOrDefault(emptyList())
        val groupImCache = runCatching {
            IMClient.getHistoryMessages(
                conversationId = conversationId,
                conversationType = ConversationType.GROUP,
                count = 120,
            )
        }.getOrDefault(emptyList())
        val localCache = buildList {
            addAll(localConversationMessages[conversationId].orEmpty())
            addAll(localGroupMessages[conversationId].orEmpty())
        }
        // Retracted messages have their content blanked before matching, so they can then only
        // match by file name.
        val merged = mergeMessages(
            mergeMessages(imCache, groupImCache),
            localCache,
        )
            .map { payload ->
                if (localRetractedMessages.contains(payload.id)) {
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
            val contentMatched = payload.content.lowercase().contains(normalizedKeyword) ||
                (payload.fileMeta?.fileName?.lowercase()?.contains(normalizedKeyword) == true)
            typeMatched && contentMatched
        }.sortedByDescending { it.id }
    }

    /**
     * On success the new role is recorded as "admin" or "member" for this group and user, and
     * group member lists then show that role even if the server or IM reports another one.
     */
    override suspend fun setGroupAdmin(
        userId: String,
        groupId: String,
        targetUserId: String,
        isAdmin: Boolean,
    ) {
        val response = if (isAdmin) {
            getBackend().setGroupAdmin(
                GroupAdminRequest(
                    operatorId = userId,
                    groupId = groupId,
                    memberId = targetUserId,
                ),
            )
        } else {
            getBackend().unsetGroupAdmin(
                GroupAdminRequest(
                    operatorId = userId,
                    groupId = groupId,
                    memberId = targetUserId,
                ),
            )
        }
        ensureSuccess(response)
        groupRoleOverrides.getOrPut(groupId) { mutableMapOf() }[targetUserId] = if (isAdmin) "admin" else "member"
    }

    /**
     * The avatar url is trimmed; no local cache is updated.
     */
    override suspend fun updateGroupAvatar(
        userId: String,
        groupId: String,
        avatarUrl: String,
    ) {
        val normalizedAvatarUrl = avatarUrl.trim()
        ensureSuccess(
            getBackend().updateGroupAvatar(
                UpdateGroupAvatarRequest(
                    userId = userId,
                    groupId = groupId,
                    avatar = normalizedAvatarUrl,
                ),
            ),
        )
    }

    /**
     * Sets the announcement through IM, truncated to 500 characters after trimming, and throws if
     * IM reports failure. On success it stores the text locally and posts a notice message in the
     * group.
     */
    override suspend fun updateGroupAnnouncement(
        userId: String,
        groupId: String,
        announcement: String
    ) {
        val normalizedGroupId = stripGroupConversationPrefix(groupId).trim()
        val normalizedAnnouncement = announcement.trim().take(500)
        ensureImSessionReady()
        val sent = com.peldavo.claw.common.network.im.IMClient.updateGroupAnnouncement(
            groupId = normalizedGroupId,
            announcement = normalizedAnnouncement
        )
        if (!sent) {
            throw IllegalStateException(L10n.text(R.string.common_error_unknown))
        }
        // Keep the latest announcement locally for this group.
        groupAnnouncementOverrides[normalizedGroupId] = normalizedAnnouncement
        runCatching {
            val announcementTitle = L10n.text(R.string.pages_chat_group_announcement)
            // The notice is the localized title followed by the text on a new line, or the title
            // alone when the announcement was cleared.
            val text = if (normalizedAnnouncement.isNotBlank()) {
                "$announcementTitle\n$normalizedAnnouncement"
            } else {
                announcementTitle
            }
            com.peldavo.claw.common.network.im.IMClient.sendTextMessage(
                conversationId = normalizedGroupId,
                conversationType = ConversationType.GROUP,
                content = text
            )
        }.onFailure { notifyError ->
            // Notification failure should not block success — the server has been updated.
            Logger.d("RealApiService", "updateGroupAnnouncement notify members failed: ${notifyError.message}")
        }
    }

    /**
     * The new code must match USER_CODE_REGEX. After the server accepts it, the local patch shows
     * the new code and the remaining change count, floored at 0, until the server profile catches
     * up.
     */
    override suspend fun updateUserId(userId: String, newUserId: String) {
        val normalized = newUserId.trim()
        if (!USER_CODE_REGEX.matches(normalized)) {
            throw IllegalArgumentException(L10n.text(R.string.pages_edit_userid_invalid))
        }
        val response = getBackend().updateUserCode(
            UpdateUserCodeRequest(userId = userId, userCode = normalized)
        )
        val resp = requireData(response)
        val remaining = resp.remainingModifyCount
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(
            displayUserCode = normalized,
            userIdChangesRemaining = remaining.coerceAtLeast(0)
        )
    }

    /**
     * Validates the format locally first; the remaining count is floored at 0 before it is
     * returned.
     */
    override suspend fun checkUserIdAvailability(
        userId: String,
        newUserId: String
    ): UserIdAvailabilityResult {
        val normalized = newUserId.trim()
        if (!USER_CODE_REGEX.matches(normalized)) {
            throw IllegalArgumentException(L10n.text(R.string.pages_edit_userid_invalid))
        }
        val response = getBackend().checkUserCode(
            CheckUserCodeRequest(userId = userId, userCode = normalized)
        )
        val resp = requireData(response)
        return UserIdAvailabilityResult(
            available = resp.available,
            remainingModifyCount = resp.remainingModifyCount.coerceAtLeast(0)
        )
    }

    /**
     * The phone must normalize to eleven digits and the code must be six digits. After success the
     * normalized phone is patched into the local profile.
     */
    override suspend fun bindPhone(userId: String, phone: String, code: String) {
        val normalizedPhone = normalizePhoneForRequest(phone)
        val normalizedCode = code.trim()
        if (!SMS_CODE_REGEX.matches(normalizedCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        val result = getBackend().bindPhone(
            BindPhoneRequest(
                userId = userId,
                phone = normalizedPhone,
                code = normalizedCode
            )
        )
        ensureSuccess(result)
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(phone = normalizedPhone)
    }

    /**
     * Beyond the format checks, validateRebindPhone makes its own backend request and must return
     * true before the rebind request is sent.
     */
    override suspend fun rebindPhone(userId: String, newPhone: String, newCode: String) {
        val normalizedPhone = normalizePhoneForRequest(newPhone)
        val normalizedCode = newCode.trim()
        if (!SMS_CODE_REGEX.matches(normalizedCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        if (!validateRebindPhone(userId = userId, newPhone = normalizedPhone)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_phone))
        }

        val result = getBackend().rebindPhone(
            RebindPhoneRequest(
                userId = userId,
                newPhone = normalizedPhone,
                newCode = normalizedCode
            )
        )
        ensureSuccess(result)
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(phone = normalizedPhone)
    }

    /**
     * The phone is normalized without allowEmpty, so an invalid number throws before the request.
     */
    override suspend fun validateRebindPhone(userId: String, newPhone: String): Boolean {
        val normalizedPhone = normalizePhoneForRequest(newPhone)
        val response = getBackend().validateRebindPhone(
            ValidateRebindPhoneRequest(
                userId = userId.trim(),
                newPhone = normalizedPhone
            )
        )
        return requireData(response).valid
    }


    /**
     * Email codes may be four to six digits, unlike the six-digit phone codes; the email format
     * check is a simple pattern on the trimmed text.
     */
    override suspend fun bindEmail(
        userId: String,
        email: String,
        code: String
    ) {
        require(email.trim().matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$"))) { L10n.text(R.string.error_invalid_email) }
        require(code.trim().matches(Regex("^\\d{4,6}$"))) { L10n.text(R.string.error_invalid_sms_code) }
        val response = getBackend().bindEmail(
            BindEmailRequest(
                userId = userId,
                email = email.trim(),
                code = code.trim()
            )
        )
        ensureSuccess(response)
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(email = email.trim())
    }

    /**
     * Nothing is validated locally here; the trimmed new email is patched into the profile after
     * success.
     */
    override suspend fun rebindEmail(
        userId: String,
        oldEmail: String,
        oldCode: String,
        newEmail: String,
        newCode: String
    ) {
        val response = getBackend().rebindEmail(
            RebindEmailRequest(
                userId = userId,
                oldEmail = oldEmail.trim(),
                oldCode = oldCode.trim(),
                newEmail = newEmail.trim(),
                newCode = newCode.trim()
            )
        )
        ensureSuccess(response)
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(email = newEmail.trim())
    }

    /**
     * Bind codes are sent through the login code endpoint, and the returned expiry is discarded.
     */
    override suspend fun sendBindPhoneCode(userId: String, phone: String) {
        val normalizedPhone = normalizePhoneForRequest(phone)
        sendLoginSmsCode(normalizedPhone)
    }

    /**
     * allowEmpty lets a blank phone through as an empty string.
     */
    override suspend fun sendRebindPhoneCode(userId: String, phone: String) {
        val response = getBackend().sendRebindPhoneCode(
            RebindPhoneCodeRequest(
                userId = userId.trim(),
                phone = normalizePhoneForRequest(phone, allowEmpty = true)
            )
        )
        ensureSuccess(response)
    }

    /**
     * The code must be six digits. A blank phone is allowed, as in sendRebindPhoneCode.
     */
    override suspend fun verifyRebindPhoneCode(
        userId: String,
        phone: String,
        code: String
    ) {
        val normalizedCode = code.trim()
        require(normalizedCode.matches(SMS_CODE_REGEX)) { L10n.text(R.string.error_invalid_sms_code) }
        val response = getBackend().verifyRebindPhoneCode(
            RebindPhoneVerifyRequest(
                userId = userId.trim(),
                phone = normalizePhoneForRequest(phone, allowEmpty = true),
                code = normalizedCode
            )
        )
        ensureSuccess(response)
    }

    /**
     * The validated email is routed through sendLoginSmsCode, which picks the email endpoint
     * because of the "@".
     */
    override suspend fun sendBindEmailCode(userId: String, email: String) {
        val normalizedEmail = email.trim()
        require(normalizedEmail.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$"))) { L10n.text(R.string.error_invalid_email) }
        sendLoginSmsCode(normalizedEmail)
    }

    /**
     * The comparison is exact and with letter case on user ids.
     */
    override suspend fun checkIsFriend(userId: String, targetUserId: String): Boolean {
        // A failed friend list lookup counts as "not a friend".
        return runCatching { getFriends(userId) }
            .getOrDefault(emptyList())
            .any { it.userId == targetUserId }
    }

    /**
     * A blank token throws with the invalid QR text; on success the device description from the
     * scan is returned.
     */
    override suspend fun scanQrLogin(userId: String, qrToken: String): String {
        val normalizedToken = qrToken.trim()
        if (normalizedToken.isBlank()) throw IllegalArgumentException(L10n.text(R.string.pages_scanlogin_invalid_qr))
        val scanData = requireData(
            getBackend().scanQrLogin(
                QrLoginTokenRequest(
                    qrToken = normalizedToken
                )
            )
        )
        return scanData.deviceInfo
    }

    /**
     * A blank token throws, as in scanQrLogin.
     */
    override suspend fun confirmQrLogin(userId: String, qrToken: String) {
        val normalizedToken = qrToken.trim()
        if (normalizedToken.isBlank()) throw IllegalArgumentException(L10n.text(R.string.pages_scanlogin_invalid_qr))
        val response = getBackend().confirmQrLogin(
            QrLoginTokenRequest(
                qrToken = normalizedToken
            )
        )
        ensureSuccess(response)
    }

    /**
     * Unlike scan and confirm, a blank token returns silently without a request.
     */
    override suspend fun cancelQrLogin(userId: String, qrToken: String) {
        val normalizedToken = qrToken.trim()
        if (normalizedToken.isBlank()) return
        val response = getBackend().cancelQrLogin(
            QrLoginTokenRequest(
                qrToken = normalizedToken
            )
        )
        ensureSuccess(response)
    }


    /**
     * Joins a four-digit face-to-face room and returns its members. If the open call gives members
     * that all have a real name and an avatar, they are returned; otherwise the legacy join and
     * list calls are tried and their members are merged in.
     */
    override suspend fun openFaceToFaceRoom(userId: String, code: String): List<FaceToFaceRoomMember> {
        // Non-digits are dropped and the first four digits kept. For example, "12-34" becomes
        // "1234", and "123" throws.
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        if (normalizedCode.length != 4) {
            throw IllegalArgumentException(L10n.text(R.string.pages_friendadd_face_code_invalid))
        }

        var openFailure: Throwable? = null
        // The open failure is remembered rather than thrown, so the legacy path can still be
        // tried.
        val openResponseMembers = runCatching {
            val response = getBackend().openFaceToFaceRoom(
                FaceToFaceCodeRequest(
                    userId = userId,
                    code = normalizedCode
                )
            )
            toFaceToFaceMembers(requireData(response))
        }.onFailure { error ->
            openFailure = error
        }.getOrElse { emptyList() }.distinctBy { it.userId }

        if (openResponseMembers.isNotEmpty() && openResponseMembers.none(::needsFaceToFaceProfile)) {
            return openResponseMembers
        }

        // Fall back to the legacy join + member listing when the open call gave no usable members.
        return runCatching {
            ensureSuccess(
                getBackend().joinFaceToFaceRoomLegacy(
                    FaceToFaceCodeRequest(
                        userId = userId,
                        code = normalizedCode
                    )
                )
            )
            val response = getBackend().getFaceToFaceRoomMembersLegacy(
                FaceToFaceCodeRequest(
                    userId = userId,
                    code = normalizedCode
                )
            )
            toFaceToFaceMembers(requireData(response)).distinctBy { it.userId }
        }.getOrElse { legacyFailure ->
            if (openResponseMembers.isNotEmpty()) {
                return openResponseMembers
            }
            openFailure?.let { throw it }
            throw legacyFailure
        }.let { legacyMembers ->
            val mergedMembers = mergeFaceToFaceMembers(openResponseMembers, legacyMembers)
            mergedMembers.takeIf { it.isNotEmpty() }
                ?: openFailure?.let { throw it }
                ?: emptyList()
        }
    }

    /**
     * The code is normalized and checked in the same way as in openFaceToFaceRoom.
     */
    override suspend fun closeFaceToFaceRoom(userId: String, code: String) {
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        if (normalizedCode.length != 4) {
            throw IllegalArgumentException(L10n.text(R.string.pages_friendadd_face_code_invalid))
        }
        ensureSuccess(
            getBackend().closeFaceToFaceRoom(
                FaceToFaceCodeRequest(
                    userId = userId,
                    code = normalizedCode
                )
            )
        )
    }

    /**
     * A blank group name is sent as null, and the fallback name is the localized face-to-face name
     * formatted with the code. A response without a group id throws.
     */
    override suspend fun createFaceToFaceGroup(
        userId: String,
        code: String,
        groupName: String
    ): GroupInfo {
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        if (normalizedCode.length != 4) {
            throw IllegalArgumentException(L10n.text(R.string.pages_friendadd_face_code_invalid))
        }
        val normalizedGroupName = groupName.trim().ifBlank { null }
        val response = getBackend().createFaceToFaceGroup(
            FaceToFaceCreateRequest(
                userId = userId,
                code = normalizedCode,
                groupName = normalizedGroupName
            )
        )
        return requireData(response).toFaceToFaceGroupInfo(
            fallbackName = normalizedGroupName ?: L10n.text(R.string.pages_friendadd_face_group_name, normalizedCode)
        ) ?: error(L10n.text(R.string.error_response_empty))
    }

    /**
     * Builds the local copy of a sent text message with a random UUID id and a per-conversation
     * increasing timestamp. A quoted message becomes a stub that holds only the preview text.
     */
    private fun buildLocalTextMessage(
        conversationId: String,
        userId: String,
        text: String,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?
    ): Message {
        val localMessageTimestamp = nextLocalMessageTimestamp(conversationId)
        return Message(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            content = text,
            sender = MessageSenderType.USER,
            timestamp = localMessageTimestamp,
            status = MessageStatus.SENT,
            senderUserId = userId,
            quotedMessageId = quotedMessageId?.trim()?.takeIf { it.isNotBlank() },
            quotedMessage = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let { quotedId ->
                Message(
                    id = quotedId,
                    conversationId = conversationId,
                    content = quotedPreview?.trim().orEmpty(),
                    sender = if (quotedSenderUserId == userId) {
                        MessageSenderType.USER
                    } else {
                        MessageSenderType.CLAW
                    },
                    timestamp = localMessageTimestamp,
                    status = MessageStatus.SENT,
                    type = MessageType.TEXT,
                    senderUserId = quotedSenderUserId?.trim().orEmpty().ifBlank {
                        L10n.text(R.string.pages_chat_group_member_fallback)
                    }
                )
            }
        )
    }

    /**
     * Returns the current time, or one more than the last value handed out for this conversation,
     * whichever is larger. For example, two sends within the same millisecond 5000 get 5000 and
     * 5001.
     */
    private fun nextLocalMessageTimestamp(conversationId: String): Long = synchronized(localMessageTimestampLock) {
        // The key is the trimmed id, or the raw id when trimming leaves nothing.
        val key = conversationId.trim().ifBlank { conversationId }
        val currentTime = System.currentTimeMillis()
        val lastTimestamp = lastLocalMessageTimestampByConversation[key] ?: 0L
        val localMessageTimestamp = maxOf(currentTime, lastTimestamp + 1L)
        lastLocalMessageTimestampByConversation[key] = localMessageTimestamp
        localMessageTimestamp
    }

    /**
     * The local copy keeps the draft's client message id so the caller can match it with its
     * draft. It uses the remote url when there is one and the local uri otherwise, and it reads
     * the plain clock rather than the per-conversation counter.
     */
    private fun buildLocalMediaMessage(
        conversationId: String,
        draft: LocalMediaDraft,
        remoteUrl: String? = null
    ): Message {
        val remoteText = remoteUrl?.trim().orEmpty()
        return Message(
            id = draft.clientMessageId,
            conversationId = conversationId,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = draft.type,
            media = MediaAttachment(
                resourceId = "local_${UUID.randomUUID().toString().take(8)}",
                url = remoteText.takeIf { it.isNotBlank() } ?: draft.localUri,
                localUri = draft.localUri,
                mimeType = draft.mimeType,
                fileName = draft.fileName,
                width = draft.width,
                height = draft.height,
                sizeBytes = draft.sizeBytes,
                durationSec = draft.durationSec,
                transcodingStatus = if (draft.type == MessageType.VIDEO) "success" else null
            )
        )
    }

    /**
     * The local file message shows the file name as its content and takes the remote url when one
     * is non-blank.
     */
    private fun buildLocalFileMessage(
        conversationId: String,
        userId: String,
        fileMeta: FileMeta,
        remoteUrl: String?
    ): Message {
        return Message(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            content = fileMeta.fileName,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = MessageType.FILE,
            senderUserId = userId,
            fileMeta = fileMeta.copy(
                fileUrl = remoteUrl?.trim().orEmpty().ifBlank { fileMeta.fileUrl }
            )
        )
    }

    /**
     * The remote url replaces the voice url when it is non-blank; the duration and the rest of the
     * metadata are copied unchanged.
     */
    private fun buildLocalVoiceMessage(
        conversationId: String,
        userId: String,
        voiceMeta: VoiceMeta,
        remoteUrl: String? = null
    ): Message {
        val resolvedUrl = remoteUrl?.trim().orEmpty().ifBlank { voiceMeta.url }
        return Message(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = MessageType.VOICE,
            senderUserId = userId,
            voiceMeta = voiceMeta.copy(url = resolvedUrl)
        )
    }

    /**
     * A blank uri throws. An http or https uri is reused without uploading, and anything else is
     * uploaded with type "message".
     */
    private suspend fun resolveMessageMediaUpload(userId: String, mediaUri: String): MediaUploadResult {
        val trimmedUri = mediaUri.trim()
        if (trimmedUri.isBlank()) {
            throw IllegalArgumentException(L10n.text(R.string.error_response_empty))
        }
        val keep = isHttpUrl(trimmedUri)
        if (keep) return MediaUploadResult(url = trimmedUri)
        return uploadMedia(userId.trim(), trimmedUri, "message")
    }

    /**
     * The uuid is 16 hex characters taken from a random UUID without dashes; negative sizes and
     * dimensions are sent as 0.
     */
    private fun buildImagePayload(
        mediaUrl: String,
        mimeType: String,
        sizeBytes: Long,
        width: Int,
        height: Int
    ): MessageImagePayload {
        return MessageImagePayload(
            uuid = UUID.randomUUID().toString().replace("-", "").take(16),
            format = resolveImageFormat(mimeType),
            url = mediaUrl,
            size = sizeBytes.coerceAtLeast(0L),
            width = width.coerceAtLeast(0),
            height = height.coerceAtLeast(0)
        )
    }

    /**
     * Unlike images, the draft size comes before the uploaded size. The duration is clamped at 0
     * and the trailing positional fields are sent empty or zero.
     */
    private fun buildVideoPayload(
        mediaUrl: String,
        draft: LocalMediaDraft,
        uploadedSize: Long
    ): MessageVideoPayload {
        val videoSize = draft.sizeBytes?.takeIf { it > 0L } ?: uploadedSize.takeIf { it > 0L } ?: 0L
        return MessageVideoPayload(
            mediaUrl,
            videoSize,
            (draft.durationSec ?: 0L).coerceAtLeast(0L).toInt(),
            resolveVideoFormat(draft),
            "",
            0L,
            0,
            0,
            "",
        )
    }

    /**
     * The local uri is preferred over the url, and both blank throws.
     */
    private fun resolveVoiceUploadUri(voiceMeta: VoiceMeta): String =
        voiceMeta.localUri?.trim().orEmpty().ifBlank { voiceMeta.url.trim() }
            .ifBlank { throw IllegalArgumentException(L10n.text(R.string.error_response_empty)) }

    /**
     * The duration is rounded up to whole seconds with a minimum of 1. For example, 1500 ms gives
     * 2, 1000 ms gives 1, and 0 ms gives 1.
     */
    private fun resolveVoiceDurationSeconds(voiceMeta: VoiceMeta): Int {
        val durationMs = voiceMeta.durationMs.coerceAtLeast(0L)
        if (durationMs <= 0L) return 1
        return ((durationMs + 999L) / 1000L).toInt().coerceAtLeast(1)
    }

    /**
     * Takes the last path segment of the uri. For example, a url whose path ends in
     * /docs/report.pdf gives "report.pdf", and a uri without a path gives the fallback.
     */
    private fun resolveFileNameFromUri(rawUri: String, fallback: String): String {
        val trimmedUri = rawUri.trim()
        if (trimmedUri.isBlank()) return fallback
        val fileName = Uri.parse(trimmedUri).lastPathSegment
            ?.substringAfterLast('/')
            ?.trim()
            .orEmpty()
        val isNameAvailable = fileName.isNotBlank()
        if (isNameAvailable) return fileName
        return fallback
    }

    /**
     * The lowercased file extension is used first; for example, "clip.MP4" gives "mp4". Otherwise
     * the mime subtype is used, so "video/quicktime" gives "quicktime".
     */
    private fun resolveVideoFormat(draft: LocalMediaDraft): String {
        val fromName = draft.fileName.substringAfterLast('.', "").trim().lowercase(Locale.ROOT)
        val isNameFormatAvailable = fromName.isNotBlank()
        if (isNameFormatAvailable) return fromName
        return draft.mimeType.substringAfter('/', "").trim().lowercase(Locale.ROOT)
    }

    /**
     * Maps the mime type to the integer format code sent in the image payload; anything other than
     * png, gif and bmp, including jpeg and blank, maps to 1.
     */
    private fun resolveImageFormat(mimeType: String): Int =
        when (mimeType.trim().lowercase(Locale.ROOT)) {
            "image/png" -> 3
            "image/gif" -> 2
            "image/bmp" -> 4
            else -> 1
        }

    /**
     * Case-insensitive prefix check, used to decide whether media needs uploading.
     */
    private fun isHttpUrl(value: String): Boolean =
        value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)

    private fun shouldUseImDirectC2C(conversationId: String): Boolean {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return false
        val isSystemConversation = AuthState.clawId().trim().let { it.isNotBlank() && normalizedConversationId == it }
        if (isSystemConversation) return false
        if (normalizedConversationId.startsWith("lobster_", ignoreCase = true)) return false
        return !normalizedConversationId.startsWith("", ignoreCase = true)
    }

    /**
     * Only non-blank patch strings replace profile fields; the remaining change count replaces the
     * profile value whenever it is non-null, even when it is 0.
     */
    private fun applyProfilePatch(profile: UserProfile, patch: LocalProfilePatch?): UserProfile {
        if (patch == null) return profile
        return profile.copy(
            userCode = patch.displayUserCode?.takeIf { it.isNotBlank() } ?: profile.userCode,
            phone = patch.phone?.takeIf { it.isNotBlank() } ?: profile.phone,
            email = patch.email?.takeIf { it.isNotBlank() } ?: profile.email,
            userIdChangesRemaining = patch.userIdChangesRemaining ?: profile.userIdChangesRemaining
        )
    }

    private fun buildComplaintImageArray(urls: List<String>): JsonArray =
        JsonArray().apply {
            urls.forEach { url ->
                add(url)
            }
        }

    /**
     * Builds three payload shapes that the fallback tries in order at each endpoint. The first
     * uses chat_type and chat_id, the second conversation fields, the third target fields, and all
     * three carry the chat data.
     */
    private fun buildComplaintSubmitPayloadCandidates(
        request: ComplaintSubmitRequest,
        evidenceUrls: List<String>
    ): List<JsonObject> {
        val normalizedUserId = request.userId.trim()
        val normalizedConversationId = request.conversationId.trim()
        val normalizedConversationType = request.conversationType.value.trim()
        val normalizedReason = request.reason.trim()
        val normalizedDescription = request.description.trim()
        val chatId = complaintChatId(
            rawConversationId = normalizedConversationId,
            conversationType = request.conversationType
        )
        return listOf(
            JsonObject().apply {
                addProperty("chat_type", complaintChatType(request.conversationType))
                addProperty("chat_id", chatId)
                addProperty("complaint_type", normalizedReason)
                addProperty("description", normalizedDescription)
                add("chat_data", buildComplaintChatDataArray(request.chatData))
                add("picture_url", buildComplaintImageArray(evidenceUrls))
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("conversation_id", normalizedConversationId)
                addProperty("conversation_type", normalizedConversationType)
                addProperty("reason", normalizedReason)
                addProperty("description", normalizedDescription)
                add("image_urls", buildComplaintImageArray(evidenceUrls))
                add("chat_data", buildComplaintChatDataArray(request.chatData))
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("target_id", normalizedConversationId)
                addProperty("target_type", normalizedConversationType)
                addProperty("reason", normalizedReason)
                addProperty("content", normalizedDescription)
                add("images", buildComplaintImageArray(evidenceUrls))
                add("chat_data", buildComplaintChatDataArray(request.chatData))
            }
        )
    }

    private fun complaintChatType(conversationType: ConversationType): String =
        when (conversationType) {
            ConversationType.LOBSTER -> ""
            ConversationType.GROUP -> "Group"
        }

    /**
     * Group ids lose their GROUP prefix; lobster ids go through normalizeComplaintC2CChatId.
     */
    private fun complaintChatId(rawConversationId: String, conversationType: ConversationType): String =
        when (conversationType) {
            ConversationType.LOBSTER -> normalizeComplaintC2CChatId(rawConversationId)
            ConversationType.GROUP -> normalizeComplaintGroupChatId(rawConversationId)
        }

    /**
     * GROUP_ is checked before GROUP so that "GROUP_abc" gives "abc" rather than "_abc". The match
     * ignores case, so "group_x" also gives "x".
     */
    private fun normalizeComplaintGroupChatId(raw: String): String {
        val value = raw.trim()
        return when {
            value.startsWith("GROUP_", ignoreCase = true) -> value.substring(6).trim()
            value.startsWith("GROUP", ignoreCase = true) -> value.substring(5).trimStart(*charArrayOf()).trim()
            else -> value
        }
    }

    private fun normalizeComplaintC2CChatId(raw: String): String {
        val value = raw.trim()
        val stripped = when {
            value.startsWith("", ignoreCase = true) -> value.substring(4).trim()
            value.startsWith("", ignoreCase = true) -> value.substring(3).trimStart(*charArrayOf()).trim()
            else -> value
        }
        return stripTencentConversationId(stripped)
    }

    /**
     * Each chat record becomes an object with capitalized IM-style keys; each body's content map
     * is converted by toJsonObject.
     */
    private fun buildComplaintChatDataArray(items: List<ComplaintChatDataItem>): JsonArray =
        JsonArray().apply {
            items.forEach { item ->
                add(
                    JsonObject().apply {
                        addProperty("From_Account", item.fromAccount)
                        addProperty("Nickname", item.nickname)
                        addProperty("MsgSeq", item.msgSeq)
                        addProperty("MsgRandom", item.msgRandom)
                        addProperty("MsgTimeStamp", item.msgTimeStamp)
                        add(
                            "MsgBody",
                            JsonArray().apply {
                                item.msgBody.forEach { body ->
                                    add(
                                        JsonObject().apply {
                                            addProperty("MsgType", body.msgType)
                                            add("MsgContent", body.msgContent.toJsonObject())
                                        }
                                    )
                                }
                            }
                        )
                    }
                )
            }
        }

    /**
     * Numbers, booleans and strings keep their JSON type and null becomes JSON null. Any other
     * value, including a nested map or list, is written as its toString text.
     */
    private fun Map<String, Any?>.toJsonObject(): JsonObject =
        JsonObject().apply {
            forEach { (key, rawValue) ->
                when (rawValue) {
                    null -> add(key, JsonNull.INSTANCE)
                    is Number -> addProperty(key, rawValue)
                    is Boolean -> addProperty(key, rawValue)
                    is String -> addProperty(key, rawValue)
                    else -> addProperty(key, rawValue.toString())
                }
            }
        }

    /**
     * Four payload shapes, tried in order: the first leaves out the user id, and the others use
     * camelCase, snake_case and short keys, each marked as coming from android.
     */
    private fun buildUserFeedbackSubmitPayloadCandidates(
        request: UserFeedbackSubmitRequest,
        pictureUrls: List<String>
    ): List<JsonObject> {
        val normalizedUserId = request.userId.trim()
        val normalizedFeedbackType = request.feedbackType.trim()
        val normalizedDescription = request.description.trim()
        return listOf(
            JsonObject().apply {
                addProperty("feedback_type", normalizedFeedbackType)
                addProperty("description", normalizedDescription)
                add("picture_url", buildFeedbackImageArray(pictureUrls))
            },
            JsonObject().apply {
                addProperty("userId", normalizedUserId)
                addProperty("feedbackType", normalizedFeedbackType)
                addProperty("description", normalizedDescription)
                add("pictureUrl", buildFeedbackImageArray(pictureUrls))
                addProperty("platform", "android")
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("feedback_type", normalizedFeedbackType)
                addProperty("feedback_content", normalizedDescription)
                add("image_urls", buildFeedbackImageArray(pictureUrls))
                addProperty("source", "android")
            },
            JsonObject().apply {
                addProperty("uid", normalizedUserId)
                addProperty("suggestion", normalizedDescription)
                addProperty("category", normalizedFeedbackType)
                add("images", buildFeedbackImageArray(pictureUrls))
                addProperty("source", "android")
            }
        )
    }

    private fun buildFeedbackImageArray(urls: List<String>): JsonArray =
        JsonArray().apply {
            urls.forEach { url ->
                add(url)
            }
        }

    /**
     * The first payload also filters by the report_result type; the later ones send only the user
     * id in snake_case and then camelCase.
     */
    private fun buildNotificationListPayloadCandidates(userId: String): List<JsonObject> {
        val normalizedUserId = userId.trim()
        return listOf(
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("notification_type", "report_result")
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
            },
            JsonObject().apply {
                addProperty("userId", normalizedUserId)
            }
        )
    }

    /**
     * Same three shapes as the list payloads, posted to the read endpoints.
     */
    private fun buildNotificationReadPayloadCandidates(userId: String): List<JsonObject> {
        val normalizedUserId = userId.trim()
        return listOf(
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
                addProperty("notification_type", "report_result")
            },
            JsonObject().apply {
                addProperty("user_id", normalizedUserId)
            },
            JsonObject().apply {
                addProperty("userId", normalizedUserId)
            }
        )
    }

    // Remote URLs are kept as they are; local images are uploaded first and replaced by their URL.
    private suspend fun resolveComplaintEvidenceUrls(userId: String, imageUris: List<String>): List<String> {
        val output = mutableListOf<String>()
        imageUris.forEach { raw ->
            val target = raw.trim()
            if (target.isEmpty()) return@forEach
            if (target.startsWith("http://", true) || target.startsWith("https://", true)) {
                output += target
                return@forEach
            }
            // A failed upload is logged and the image is left out, so the complaint still goes
            // through with the remaining evidence.
            runCatching {
                val uploaded = uploadMedia(userId, target, "complaint")
                uploaded.url.trim()
            }.onFailure { err ->
                Logger.d("RealApiService", "upload complaint evidence failed: ${err.message}")
            }.getOrNull()?.takeIf { it.isNotBlank() }?.let(output::add)
        }
        return output
    }

    /**
     * Same as the complaint evidence upload, with type "feedback"; failed images are skipped.
     */
    private suspend fun resolveUserFeedbackImageUrls(userId: String, imageUris: List<String>): List<String> {
        val output = mutableListOf<String>()
        imageUris.forEach { raw ->
            val target = raw.trim()
            if (target.isEmpty()) return@forEach
            if (target.startsWith("http://", true) || target.startsWith("https://", true)) {
                output += target
                return@forEach
            }
            runCatching {
                val uploaded = uploadMedia(userId, target, "feedback")
                uploaded.url.trim()
            }.onFailure { err ->
                Logger.d("RealApiService", "upload feedback image failed: ${err.message}")
            }.getOrNull()?.takeIf { it.isNotBlank() }?.let(output::add)
        }
        return output
    }

    // Tries every endpoint with every payload until one succeeds; rethrows the last failure otherwise.
    private suspend fun postJsonWithEndpointFallback(
        endpoints: List<String>,
        payloadCandidates: List<JsonObject>,
        endpointAlias: String,
    ): JsonElement {
        // Endpoints are trimmed, leading slashes removed, blanks and repeats dropped. If none are
        // left it throws before any request.
        val orderedEndpoints = endpoints.mapNotNull { endpoint ->
            endpoint.trim().trimStart('/').ifBlank { null }
        }.distinct()
        check(orderedEndpoints.isNotEmpty()) {
            L10n.text(R.string.error_response_empty)
        }
        // With no candidates, a single empty object is sent.
        val orderedPayloads = payloadCandidates.ifEmpty { listOf(JsonObject()) }
        var lastError: Throwable? = null
        // Every endpoint and payload pair is tried in order, and an error-code envelope counts as
        // a failure just like a network error. For example, six endpoints with three payloads make
        // up to eighteen requests.
        for (endpoint in orderedEndpoints) {
            for (payload in orderedPayloads) {
                try {
                    return resolveCommonApiPayload(
                        getBackend().postDynamic(endpoint, payload)
                    )
                } catch (err: Throwable) {
                    lastError = err
                    Logger.d(
                        "RealApiService",
                        "[$endpointAlias] endpoint=$endpoint failed: ${err.message}",
                    )
                }
            }
        }
        throw lastError ?: IllegalStateException(L10n.text(R.string.error_response_empty))
    }

    /**
     * A response that is not an object is returned as it is. A non-zero error code or success
     * false throws with the server message or a localized one. Otherwise a non-null data field is
     * returned, or the whole object when data is absent or null.
     */
    private fun resolveCommonApiPayload(raw: JsonElement): JsonElement {
        val root = raw.asJsonObjectOrNull() ?: return raw
        val errorCode = root.longField("error_code", "errorCode")
        if (errorCode != null && errorCode != 0L) {
            val errorMessage = root.stringField("error_message", "message").firstNonBlank(
                L10n.text(R.string.error_request_failed, errorCode.toInt())
            )
            error(errorMessage)
        }
        val success = root.boolField("success")
        if (success == false) {
            error(root.stringField("message", "error_message").firstNonBlank(
                L10n.text(R.string.error_response_empty)
            ))
        }
        return root.get("data")?.takeIf { !it.isJsonNull } ?: root
    }

    private fun JsonElement.toSystemNotificationItems(): List<SystemNotificationItem> {
        // 系统通知列表响应可能是顶层数组，也可能包在 `items/list/...` 这层包装里，这里统一解包。
        val candidates = when {
            isJsonNull -> emptyList()
            isJsonArray -> asJsonArray.toList()
            isJsonObject -> {
                val body = asJsonObject
                // Once any list key is present, an empty or non-array list means there are no
                // notifications, and the wrapper itself is never read as a notification.
                val hasExplicitEnvelope = listOf("items", "list", "notifications", "records", "rows").any { body.has(it) }
                val items = body.arrayField("items")
                    .ifEmpty { body.arrayField("list") }
                    .ifEmpty { body.arrayField("notifications") }
                    .ifEmpty { body.arrayField("records") }
                    .ifEmpty { body.arrayField("rows") }

                when {
                    items.isNotEmpty() -> items
                    hasExplicitEnvelope -> emptyList()
                    else -> {
                        // Without list keys, an object under notification, item or notice, tried
                        // in that order, is taken as a single notification; otherwise the body
                        // itself is.
                        val objectItem = body.objectField("notification")
                            .ifEmptyAs(body.objectField("item"))
                            .ifEmptyAs(body.objectField("notice"))
                        when {
                            objectItem.entrySet().isNotEmpty() -> listOf(objectItem)
                            else -> listOf(body)
                        }
                    }
                }
            }

            else -> emptyList()
        }

        // Rows that are not objects or yield no item are dropped, and the first item per id is
        // kept.
        return candidates.mapNotNull { it.asJsonObjectOrNull()?.toSystemNotificationItem() }
            .distinctBy { it.id }
    }

    private fun JsonObject.toSystemNotificationItem(): SystemNotificationItem? {
        // 系统通知字段名存在多种别名，这里统一吸收后再交给 UI。
        val notificationPayload = objectField("notification")
        val itemPayload = objectField("item")
        // 优先读取 notification，其次 item，两者都为空时读取自身字段。
        val nestedPayload = when {
            notificationPayload.entrySet().isNotEmpty() -> notificationPayload
            itemPayload.entrySet().isNotEmpty() -> itemPayload
            else -> this
        }
        // Ids are looked for in the nested payload first and then on the outer object.
        val explicitId = firstNonBlank(
            nestedPayload.stringField("id", "notification_id", "notificationId", "notice_id", "noticeId"),
            stringField("id", "notification_id", "notificationId", "notice_id", "noticeId"),
        )
        // A notification with no type is reported as report_result.
        val type = firstNonBlank(
            nestedPayload.stringField("type", "notification_type", "notificationType"),
            stringField("type", "notification_type", "notificationType"),
            "report_result",
        )
        val title = firstNonBlank(
            nestedPayload.stringField("title", "notification_title", "notificationTitle"),
            stringField("title", "notification_title", "notificationTitle"),
        )
        // The nested processed_status aliases come first, then the nested status field, then the
        // same fields on the outer object.
        val processedStatus = firstNonBlank(
            nestedPayload.stringField("processed_status", "processedStatus", "process_status"),
            nestedPayload.stringField("status"),
            stringField("processed_status", "processedStatus", "process_status", "status"),
        )
        // The result text falls back to the processed status when no explicit result is present.
        val resultText = firstNonBlank(
            nestedPayload.stringField("result_text", "resultText", "result", "result_status"),
            stringField("result_text", "resultText", "result", "result_status"),
            processedStatus,
        )
        val remark = firstNonBlank(
            nestedPayload.stringField("remark", "description", "content", "message", "detail"),
            stringField("remark", "description", "content", "message", "detail"),
        )
        val targetName = firstNonBlank(
            nestedPayload.stringField("target_name", "targetName", "conversation_title", "conversationTitle"),
            nestedPayload.stringField("conversation_id", "conversationId"),
            stringField("target_name", "targetName", "conversation_title", "conversationTitle", "conversation_id", "conversationId"),
        )
        val reason = firstNonBlank(
            nestedPayload.stringField("reason", "complaint_reason", "report_reason"),
            stringField("reason", "complaint_reason", "report_reason"),
        )
        // A numeric time is normalized to milliseconds first. Otherwise the string forms are
        // parsed, and failing both the current time is used, so such items sort as newest.
        val epochFallback = normalizeEpochTimestamp(
            nestedPayload.longField("created_at", "createdAt", "timestamp", "time", "notified_at", "notifiedAt")
                ?: longField("created_at", "createdAt", "timestamp", "time", "notified_at", "notifiedAt"),
        )
        val createdAt = epochFallback
            ?: parseEpochMillis(
                firstNonBlank(
                    nestedPayload.stringField("created_at", "createdAt", "notified_at", "notifiedAt", "time"),
                    stringField("created_at", "createdAt", "notified_at", "notifiedAt", "time"),
                ),
            ).takeIf { it > 0L }
            ?: System.currentTimeMillis()
        val processedAtEpoch = normalizeEpochTimestamp(
            nestedPayload.longField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt")
                ?: longField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt"),
        )
        // The processed time falls back to the creation time.
        val processedAt = processedAtEpoch
            ?: parseEpochMillis(
                firstNonBlank(
                    nestedPayload.stringField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt"),
                    stringField("processed_at", "processedAt", "handled_at", "handledAt", "updated_at", "updatedAt"),
                ),
            ).takeIf { it > 0L }
            ?: createdAt
        // An explicit boolean wins. Otherwise read_status 0, or the strings "unread", "0" or
        // "false", mean unread. Any other value, including none at all, counts as read.
        val unreadFlag = nestedPayload.boolField("unread", "is_unread", "isUnread")
            ?: boolField("unread", "is_unread", "isUnread")
            ?: nestedPayload.longField("read_status", "readStatus")?.let { it == 0L }
            ?: longField("read_status", "readStatus")?.let { it == 0L }
            ?: firstNonBlank(
                nestedPayload.stringField("read_status", "readStatus"),
                stringField("read_status", "readStatus"),
            )
                .lowercase()
                .let { status -> status == "unread" || status == "0" || status == "false" }

        // Rows with no id and no visible text at all are skipped rather than shown as empty
        // notifications.
        if (
            explicitId.isBlank() &&
            title.isBlank() &&
            remark.isBlank() &&
            resultText.isBlank() &&
            reason.isBlank() &&
            targetName.isBlank()
        ) {
            return null
        }

        val resolvedTitle = title.ifBlank { L10n.text(R.string.pages_system_notifications_title) }
        // For example, a notification with reason "spam" created at 5000 gets the id "notice_"
        // plus the hash of "spam", then "_5000". The same reason and time always give the same id.
        val id = explicitId.ifBlank {
            // 缺少 id 时，由原因、目标、正文、标题或时间派生一个 id。
            "notice_${
                firstNonBlank(reason, targetName, remark, resolvedTitle, createdAt.toString()).hashCode()
            }_$createdAt"
        }

        return SystemNotificationItem(
            id = id,
            type = type,
            title = resolvedTitle,
            resultText = resultText,
            remark = remark,
            targetName = targetName,
            reason = reason,
            processedStatus = processedStatus,
            processedAt = processedAt,
            createdAt = createdAt,
            unread = unreadFlag,
        )
    }

    /**
     * For example, 1000 is read as seconds and returned as 1_000_000; zero or negative values give
     * null.
     */
    private fun normalizeEpochTimestamp(raw: Long?): Long? {
        val value = raw ?: return null
        if (value <= 0L) {
            return null
        }
        // 小于 10^12 的值视为秒级时间戳，换算为毫秒。
        return if (value < 1_000_000_000_000L) {
            value * 1000L
        } else {
            value
        }
    }

    // Logs in to IM with the saved session, fetching a new user sig when none is stored
    // or when the stored one is rejected as illegal.
    private suspend fun ensureImSessionReady() {
        // Returns quietly when there is no session or no user id, so callers go ahead and their IM
        // calls fail on their own.
        if (!AuthState.hasSession()) return

        val userId = AuthState.userId().trim()
        if (userId.isBlank()) return

        var userSig = AuthState.userSig().trim()
        // A missing sig is fetched and saved with the current token; if none can be fetched, no
        // login is tried.
        if (userSig.isBlank()) {
            userSig = runCatching { getUserSig(userId) }.getOrDefault("")
            if (userSig.isNotBlank()) {
                AuthState.saveSession(AuthState.token(), userId, userSig)
            }
        }
        if (userSig.isBlank()) return

        // A login error other than an illegal sig is ignored. An illegal sig gets exactly one
        // refetch and one more login attempt, whose failure is also ignored.
        val firstAttempt = runCatching { IMClient.login(userId, userSig) }
        val firstError = firstAttempt.exceptionOrNull() ?: return
        if (!firstError.isIllegalUserSigError()) return

        val refreshedUserSig = runCatching { getUserSig(userId) }.getOrDefault("")
        if (refreshedUserSig.isBlank()) return
        AuthState.saveSession(AuthState.token(), userId, refreshedUserSig)
        runCatching { IMClient.login(userId, refreshedUserSig) }
    }

    /**
     * Local overrides on top of a fetched profile; a null field means no override.
     */
    private data class LocalProfilePatch(
        val displayUserCode: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val userIdChangesRemaining: Int? = null
    )
}

// This file shows one part of the RealApiService class: the token billing lookup, which
// fetches billing data and derives the log, daily, model and quota figures from it.
// Used here, declared in other parts:
//   private fun getBackend(): ClawBackendApi

// Group-management suspend calls: each one builds a request, calls the backend
// and checks the returned envelope.



// Retracts messages and sends file, group file and voice messages, keeping local copies of what was sent.

// ApiService backed by the real backend: chat, voice, guide query, complaint and feedback calls.

// Converts JSON payloads into friend lists and user search results.
internal fun JsonElement.toFriendList(): List<Friend> {
    // The rows are either a top-level array or the first of friends, list or items that is an
    // array; any other shape gives no friends.
    val rows = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            val nested = listOf("friends", "list", "items")
                .firstOrNull { obj.get(it)?.isJsonArray == true }
            if (nested != null) obj.getAsJsonArray(nested).toList() else emptyList()
        }
        else -> emptyList()
    }
    return rows.mapNotNull { element ->
        val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        // A row may wrap the friend in a friend object, which may in turn hold a user object; each
        // field is looked for on the row, then the wrapper, then the nested user.
        val friendWrapper = obj.get("friend")?.takeIf { it.isJsonObject }?.asJsonObject
        val nestedFriend = friendWrapper
            ?.get("user")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
        // friend_id on the row comes before the row's own id, since the row id may be the relation
        // record rather than the user.
        val userId = firstNonBlank(
            obj.stringField("friend_id", "friendId"),
            obj.stringField("id", "user_id", "userId"),
            friendWrapper?.stringField("id", "user_id", "userId", "friend_id", "friendId").orEmpty(),
            nestedFriend?.stringField("id", "user_id", "userId").orEmpty()
        )
        // Rows without any user id are dropped.
        if (userId.isBlank()) return@mapNotNull null
        val serverRemark = firstNonBlank(
            obj.stringField("remark"),
            obj.stringField("friend_remark")
        )
        // The code falls back to the user id so it is never blank for a kept row.
        val userCode = firstNonBlank(
            obj.stringField("user_code", "userCode", "custom_user_id", "customUserId"),
            friendWrapper?.stringField("user_code", "userCode", "custom_user_id", "customUserId").orEmpty(),
            nestedFriend?.stringField("user_code", "userCode", "custom_user_id", "customUserId").orEmpty(),
            userId
        )
        // The remark outranks every nickname. Nicknames are cleaned by DisplayNameResolver, and
        // the code and then the id are the last fallbacks.
        val nickname = firstNonBlank(
            serverRemark,
            DisplayNameResolver.sanitizeNickname(obj.stringField("nickname", "name")),
            DisplayNameResolver.sanitizeNickname(friendWrapper?.stringField("nickname", "name").orEmpty()),
            DisplayNameResolver.sanitizeNickname(nestedFriend?.stringField("nickname", "name").orEmpty()),
            userCode,
            userId
        )
        // Falls back to the first letter of the name when no avatar is given.
        val avatarUrl = firstNonBlank(
            obj.stringField("avatar", "avatar_url"),
            friendWrapper?.stringField("avatar", "avatar_url").orEmpty(),
            nestedFriend?.stringField("avatar", "avatar_url").orEmpty(),
            nickname.take(1)
        )
        val userType = firstNonBlank(
            obj.stringField("type", "user_type", "userType"),
            friendWrapper?.stringField("type", "user_type", "userType").orEmpty(),
            nestedFriend?.stringField("type", "user_type", "userType").orEmpty()
        )
        val lobsterType = firstNonBlank(
            obj.stringField("lobster_type", "lobsterType"),
            friendWrapper?.stringField("lobster_type", "lobsterType").orEmpty(),
            nestedFriend?.stringField("lobster_type", "lobsterType").orEmpty()
        )
        // A friend counts as a lobster when its type mentions lobster, claw or bot, when it has a
        // lobster type, or when its id starts with lobster_. Ordinary users get a blank status.
        val lobsterStatus = if (
            userType.contains("lobster", ignoreCase = true) ||
            userType.contains("claw", ignoreCase = true) ||
            userType.contains("bot", ignoreCase = true) ||
            lobsterType.isNotBlank() ||
            userId.startsWith("lobster_", ignoreCase = true)
        ) {
            val statusValue = firstNonBlank(
                obj.stringField("lobster_status", "lobsterStatus"),
                friendWrapper?.stringField("lobster_status", "lobsterStatus", "status").orEmpty(),
                nestedFriend?.stringField("lobster_status", "lobsterStatus", "status").orEmpty(),
                obj.stringField("status")
            )
            // Statuses are normalized, "error" is reported as failed, and any unknown or missing
            // status is shown as completed.
            when (LobsterStatus.normalize(statusValue)) {
                "creating" -> "creating"
                "completed" -> "completed"
                "failed", "error" -> "failed"
                "inactive" -> "inactive"
                "deleted" -> "deleted"
                else -> "completed"
            }
        } else ""
        // The friend id is the row id or "friend_" plus the user id. The public agent id and the
        // shareable flag are looked up on the row, the wrapper and the nested user in that order.
        Friend(
            firstNonBlank(obj.stringField("id"), "friend_$userId"),
            userId,
            userCode,
            nickname,
            avatarUrl,
            userType,
            lobsterType,
            lobsterStatus,
            firstLongField(
                obj,
                friendWrapper,
                nestedFriend,
                "public_agent_id",
                "publicAgentId"
            )?.toInt(),
            firstBoolField(
                obj,
                friendWrapper,
                nestedFriend,
                "is_shareable",
                "isShareable"
            ),
            serverRemark
        )
    }
}

/**
 * Returns the first parsed result, or null when nothing usable was found.
 */
internal fun JsonElement.toUserSearchResult(currentUserId: String?): UserSearchResult? =
    toUserSearchResults(currentUserId).firstOrNull()

internal fun JsonElement.toUserSearchResults(
    currentUserId: String?
): List<UserSearchResult> {
    // Known list keys are checked in order; an object without any of them is read as a single user
    // row.
    val rows = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val obj = asJsonObject
            val nested = listOf("data", "list", "items", "users", "results")
                .firstOrNull { obj.get(it)?.isJsonArray == true }
            if (nested != null) obj.getAsJsonArray(nested).toList() else listOf(this)
        }
        else -> emptyList()
    }
    // User ids are de-duplicated ignoring case, so only the first row for each user is kept.
    val seen = linkedSetOf<String>()
    return rows.mapNotNull { element ->
        val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        // A row with found false is skipped, while a missing flag is accepted.
        if (obj.boolField("found") == false) return@mapNotNull null
        val user = obj.get("user")?.takeIf { it.isJsonObject }?.asJsonObject ?: obj
        val userId = firstNonBlank(
            user.stringField("id", "user_id", "userId"),
            obj.stringField("user_id", "userId"),
            obj.stringField("id")
        )
        if (userId.isBlank() || !seen.add(userId.lowercase())) return@mapNotNull null

        // An explicit relation wins. Otherwise a row for the current user is marked self and
        // everyone else stranger.
        val relationStatus = firstNonBlank(
            obj.stringField("relation", "relation_status"),
            user.stringField("relation", "relation_status"),
            if (userId.equals(currentUserId, ignoreCase = true)) "self" else ""
        ).ifBlank { "stranger" }
        val userCode = firstNonBlank(
            user.stringField("user_code", "userCode", "custom_user_id", "customUserId"),
            obj.stringField("user_code", "userCode", "custom_user_id", "customUserId"),
            userId
        )
        // The nickname falls back to the release name, then the code, then the id.
        val nickname = firstNonBlank(user.stringField("nickname", "name"), obj.stringField("nickname", "name"))
            .trim()
            .ifBlank {
                firstNonBlank(
                    user.stringField("release_name", "releaseName"),
                    obj.stringField("release_name", "releaseName")
                ).trim()
            }
            .ifBlank { userCode }
            .ifBlank { userId }

        UserSearchResult(
            userId,
            userCode,
            nickname,
            firstNonBlank(user.stringField("avatar"), obj.stringField("avatar")),
            firstNonBlank(user.stringField("phone"), obj.stringField("phone")),
            relationStatus
        )
    }
}

// Helpers that turn JSON payloads into chat messages and face-to-face room members, merge
// duplicate members, and decide whether a member profile is useful.

@JvmName("toSearchedMessagesOf")
internal fun JsonElement.toSearchedMessages(defaultConversationId: String): List<Message> = toSearchedMessages(this, defaultConversationId)

/**
 * Messages are read from the first array found among the known keys, checking data one level
 * deeper when it is an object. Rows that are not objects are dropped, and toMessage fills in the
 * default conversation id.
 */
internal fun toSearchedMessages(element: JsonElement, defaultConversationId: String): List<Message> {
    val raw = when {
        element.isJsonArray -> element.asJsonArray.toList()
        element.isJsonObject -> {
            val obj = element.asJsonObject
            when {
                obj["messages"]?.isJsonArray == true -> obj.getAsJsonArray("messages").toList()
                obj["list"]?.isJsonArray == true -> obj.getAsJsonArray("list").toList()
                obj["items"]?.isJsonArray == true -> obj.getAsJsonArray("items").toList()
                obj["records"]?.isJsonArray == true -> obj.getAsJsonArray("records").toList()
                obj["history"]?.isJsonArray == true -> obj.getAsJsonArray("history").toList()
                obj["rows"]?.isJsonArray == true -> obj.getAsJsonArray("rows").toList()
                obj["message_list"]?.isJsonArray == true -> obj.getAsJsonArray("message_list").toList()
                obj["msg_list"]?.isJsonArray == true -> obj.getAsJsonArray("msg_list").toList()
                obj["data"]?.isJsonArray == true -> obj.getAsJsonArray("data").toList()
                obj["data"]?.isJsonObject == true -> {
                    val dataObj = obj.getAsJsonObject("data")
                    when {
                        dataObj["messages"]?.isJsonArray == true -> dataObj.getAsJsonArray("messages").toList()
                        dataObj["list"]?.isJsonArray == true -> dataObj.getAsJsonArray("list").toList()
                        dataObj["items"]?.isJsonArray == true -> dataObj.getAsJsonArray("items").toList()
                        dataObj["records"]?.isJsonArray == true -> dataObj.getAsJsonArray("records").toList()
                        dataObj["history"]?.isJsonArray == true -> dataObj.getAsJsonArray("history").toList()
                        dataObj["rows"]?.isJsonArray == true -> dataObj.getAsJsonArray("rows").toList()
                        dataObj["message_list"]?.isJsonArray == true -> dataObj.getAsJsonArray("message_list").toList()
                        dataObj["msg_list"]?.isJsonArray == true -> dataObj.getAsJsonArray("msg_list").toList()
                        else -> emptyList()
                    }
                }
                else -> emptyList()
            }
        }
        else -> emptyList()
    }

    return raw.mapNotNull { row ->
        if (!row.isJsonObject) return@mapNotNull null
        row.asJsonObject.toMessage(defaultConversationId)
    }
}

/**
 * Returns the first key whose value is a JSON object.
 */
private fun memberObjectField(obj: JsonObject, vararg keys: String): JsonObject? {
    keys.forEach { key ->
        obj[key]?.takeIf { it.isJsonObject }?.asJsonObject?.let { return it }
    }
    return null
}

/**
 * Returns the first key whose value is a JSON array, as a list.
 */
private fun memberArrayField(obj: JsonObject, vararg keys: String): List<JsonElement> {
    keys.forEach { key ->
        obj[key]?.takeIf { it.isJsonArray }?.asJsonArray?.let { return it.toList() }
    }
    return emptyList()
}

/**
 * Looks for member rows in the known list keys. If none are found it searches a nested value, room
 * or data object, and as a last resort uses member_ids when some of its entries are objects.
 */
private fun extractMemberRows(obj: JsonObject?): List<JsonElement> {
    obj ?: return emptyList()
    memberArrayField(
        obj,
        "members",
        "member_list",
        "memberList",
        "member_infos",
        "memberInfos",
        "users",
        "user_list",
        "userList",
        "list",
        "items",
    ).takeIf { it.isNotEmpty() }?.let { return it }

    memberObjectField(obj, "value", "room", "data")?.let { nested ->
        if (nested !== obj) {
            extractMemberRows(nested).takeIf { it.isNotEmpty() }?.let { return it }
        }
    }

    val memberIds = memberArrayField(obj, "member_ids", "memberIds")
    if (memberIds.any { it.isJsonObject }) return memberIds
    return emptyList()
}

/**
 * Collects plain member ids from member_ids, either as strings or as objects carrying an id,
 * searching nested value, room or data objects when the array is missing.
 */
private fun extractMemberIds(obj: JsonObject?): List<String> {
    obj ?: return emptyList()
    memberArrayField(obj, "member_ids", "memberIds")
        .takeIf { it.isNotEmpty() }
        ?.let { return it.mapNotNull { id -> if (id.isJsonPrimitive) id.asString.trim() else if (id.isJsonObject) stringField(id.asJsonObject, "user_id", "userId", "id", "member_id", "memberId").trim() else null }.filter { it.isNotBlank() } }

    memberObjectField(obj, "value", "room", "data")?.let { nested ->
        if (nested !== obj) {
            return extractMemberIds(nested)
        }
    }
    return emptyList()
}

/**
 * A row without a user id, on itself or on its nested user, member, profile or identity object, is
 * dropped; the nickname falls back to the id.
 */
private fun parseMemberRow(obj: JsonObject): FaceToFaceRoomMember? {
    val userObj = memberObjectField(obj, "user", "member", "profile", "identity")
    val userId = firstNonBlank(
        stringField(obj, "user_id", "userId", "id", "member_id", "memberId"),
        userObj?.let { stringField(it, "id", "user_id", "userId", "member_id", "memberId") }.orEmpty(),
    )
    if (userId.isBlank()) return null
    val nickname = firstNonBlank(
        stringField(obj, "nickname", "name", "user_name", "userName", "display_name", "displayName"),
        userObj?.let { stringField(it, "nickname", "name", "user_name", "userName", "display_name", "displayName") }.orEmpty(),
        userId,
    )
    val avatar = firstNonBlank(
        stringField(obj, "avatar", "avatar_url", "avatarUrl", "face_url", "faceUrl", "icon", "icon_url", "iconUrl"),
        userObj?.let { stringField(it, "avatar", "avatar_url", "avatarUrl", "face_url", "faceUrl", "icon", "icon_url", "iconUrl") }.orEmpty(),
    )
    return FaceToFaceRoomMember(
        userId = userId,
        nickname = nickname,
        avatar = avatar,
    )
}

/**
 * Object rows are parsed in full and primitive rows become members named by their id. When nothing
 * is parsed, bare member_ids are used the same way.
 */
internal fun toFaceToFaceMembers(element: JsonElement): List<FaceToFaceRoomMember> {
    val rows = when {
        element.isJsonArray -> element.asJsonArray.toList()
        element.isJsonObject -> extractMemberRows(element.asJsonObject)
        else -> emptyList()
    }
    val parsed = rows.mapNotNull { row ->
        when {
            row.isJsonObject -> parseMemberRow(row.asJsonObject)
            row.isJsonPrimitive -> row.asString.trim().takeIf { it.isNotBlank() }?.let { id ->
                FaceToFaceRoomMember(userId = id, nickname = id, avatar = "")
            }
            else -> null
        }
    }
    if (parsed.isNotEmpty()) return parsed
    if (element.isJsonObject) {
        val fallbackIds = extractMemberIds(element.asJsonObject)
        if (fallbackIds.isNotEmpty()) {
            return fallbackIds.map { id ->
                FaceToFaceRoomMember(userId = id, nickname = id, avatar = "")
            }
        }
    }
    return emptyList()
}

/**
 * Merges by trimmed, lowercased user id. Primary members keep their order and new fallback members
 * are appended. For a duplicate id, the fields are combined by mergeFaceToFaceProfile with the
 * earlier entry as self.
 */
internal fun mergeFaceToFaceMembers(
    primaryMembers: List<FaceToFaceRoomMember>,
    fallbackMembers: List<FaceToFaceRoomMember>,
): List<FaceToFaceRoomMember> {
    val merged = linkedMapOf<String, FaceToFaceRoomMember>()

    fun putMember(member: FaceToFaceRoomMember) {
        val userId = member.userId.trim()
        if (userId.isBlank()) return
        val key = userId.lowercase()
        val existing = merged[key]
        merged[key] = if (existing == null) {
            member
        } else {
            mergeFaceToFaceProfile(self = existing, profile = member)
        }
    }

    primaryMembers.forEach(::putMember)
    fallbackMembers.forEach(::putMember)
    return merged.values.toList()
}

/**
 * A real nickname, non-blank and not just the id, is preferred from self and then from profile.
 * For example, self "u1" with id "u1" and profile "Ann" gives "Ann". The avatar prefers self's
 * non-blank value.
 */
private fun mergeFaceToFaceProfile(
    self: FaceToFaceRoomMember,
    profile: FaceToFaceRoomMember,
): FaceToFaceRoomMember {
    val nicknameCandidates = listOfNotNull(
        self.nickname.trim().takeIf { isUsefulFaceToFaceProfileName(it, self.userId) },
        profile.nickname.trim().takeIf { isUsefulFaceToFaceProfileName(it, profile.userId) },
        self.nickname.trim(),
        profile.nickname.trim(),
    )
    return self.copy(
        nickname = firstNonBlank(*nicknameCandidates.toTypedArray()),
        avatar = firstNonBlank(self.avatar.trim(), profile.avatar.trim()),
    )
}

/**
 * True when the nickname is missing or just repeats the id, or when the avatar is blank.
 */
internal fun needsFaceToFaceProfile(member: FaceToFaceRoomMember): Boolean =
    !isUsefulFaceToFaceProfileName(member.nickname, member.userId) || member.avatar.trim().isBlank()

/**
 * A blank user id makes any non-blank name count as useful.
 */
private fun isUsefulFaceToFaceProfileName(name: String, userId: String): Boolean {
    val trimmedName = name.trim()
    if (trimmedName.isBlank()) return false
    val trimmedUserId = userId.trim()
    if (trimmedUserId.isBlank()) return true
    return !trimmedName.equals(trimmedUserId, ignoreCase = true)
}

// Converts JSON payloads for groups, group invites and public team templates into model
// objects, reading each field from several possible key names.
internal fun JsonElement.toFaceToFaceGroupInfo(fallbackName: String): GroupInfo? {
    // Reads a nested group object when present and the root otherwise. Without a group id the
    // result is null, which the caller turns into an error.
    if (!isJsonObject) return null
    val root = asJsonObject
    val payload = root["group"]?.takeIf { it.isJsonObject }?.asJsonObject ?: root
    val id = firstNonBlank(payload.stringField("id", "group_id", "groupId"), root.stringField("group_id", "groupId"))
    if (id.isBlank()) return null
    val avatar = firstNonBlank(
        payload.stringField("avatar", "group_avatar", "avatar_url", "group_avatar_url"),
        root.stringField("avatar", "group_avatar", "avatar_url", "group_avatar_url")
    )
    // The group type is always PRIVATE, the IM id defaults to the group id, and updatedAt is set
    // to the time of parsing.
    return GroupInfo(
        id = id,
        name = firstNonBlank(payload.stringField("name", "group_name", "groupName"), root.stringField("name", "group_name"), fallbackName),
        avatar = avatar,
        ownerId = firstNonBlank(payload.stringField("owner_id", "ownerId"), root.stringField("owner_id", "ownerId")),
        memberCount = (payload.longField("member_count", "memberCount") ?: root.longField("member_count", "memberCount") ?: 0L).toInt().coerceAtLeast(0),
        groupType = GroupType.PRIVATE,
        "",
        null,
        imGroupId = firstNonBlank(payload.stringField("im_group_id", "imGroupId"), root.stringField("im_group_id", "imGroupId"), id),
        "",
        updatedAt = Instant.now().toString(),
        emptyList()
    )
}

/**
 * A response that is not an object gives an invite with empty fields. Group fields are read from
 * group_info, groupInfo or group, and inviter fields from user_info, userInfo or inviter.
 */
internal fun JsonElement.toGroupInviteInfo(): GroupInviteInfo {
    if (!isJsonObject) return GroupInviteInfo(name = "", avatar = "")
    val root = asJsonObject
    val payload = root["group_info"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["groupInfo"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["group"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root
    val inviter = root["user_info"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["userInfo"]?.takeIf { it.isJsonObject }?.asJsonObject
        ?: root["inviter"]?.takeIf { it.isJsonObject }?.asJsonObject
    return GroupInviteInfo(
        name = firstNonBlank(payload.stringField("nickname", "name", "group_name", "groupName"), root.stringField("nickname", "name", "group_name", "groupName")),
        avatar = firstNonBlank(
            payload.stringField("avatar", "group_avatar", "avatar_url", "avatarUrl", "group_avatar_url", "groupAvatarUrl"),
            root.stringField("avatar", "group_avatar", "avatar_url", "avatarUrl", "group_avatar_url", "groupAvatarUrl")
        ),
        inviterName = firstNonBlank(inviter?.stringField("nickname", "name", "inviter_name", "inviterName").orEmpty(), root.stringField("inviter_name", "inviterName")),
        inviterAvatar = firstNonBlank(
            inviter?.stringField("avatar", "avatar_url", "avatarUrl", "inviter_avatar", "inviterAvatar").orEmpty(),
            root.stringField("inviter_avatar", "inviterAvatar")
        )
    )
}

/**
 * A primitive is taken as the id itself; an object is searched at the top level and then under
 * team.
 */
internal fun JsonElement.extractTeamId(): String {
    if (isJsonPrimitive) return asString.trim()
    if (!isJsonObject) return ""
    val root = asJsonObject
    val nested = root.get("team")?.takeIf { it.isJsonObject }?.asJsonObject
    return firstNonBlank(
        root.stringField("team_id", "teamId", "id"),
        nested?.stringField("id", "team_id").orEmpty()
    )
}

/**
 * Each template needs an id. A missing name falls back to the id, and a template counts as enabled
 * unless enabled is explicitly false.
 */
internal fun JsonElement.toPublicTeams(): List<PublicTeamTemplate> {
    val arr = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val root = asJsonObject
            when {
                root["teams"]?.isJsonArray == true -> root.getAsJsonArray("teams").toList()
                root["list"]?.isJsonArray == true -> root.getAsJsonArray("list").toList()
                root["items"]?.isJsonArray == true -> root.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return arr.mapNotNull { el ->
        val o = if (el.isJsonObject) el.asJsonObject else null
        val id = firstNonBlank(o?.stringField("id", "team_id", "teamId").orEmpty())
        if (id.isBlank()) return@mapNotNull null
        PublicTeamTemplate(
            id = id,
            name = firstNonBlank(o?.stringField("name", "team_name").orEmpty(), id),
            description = o?.stringField("description", "desc").orEmpty(),
            enabled = o?.boolField("enabled") != false,
            avatar = firstNonBlank(
                o?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl").orEmpty(),
                o?.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl")
                    .orEmpty()
            ),
            memberAgents = (o?.get("member_agents")?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList())
                .mapNotNull { row ->
                    val member = if (row.isJsonObject) row.asJsonObject else null
                    val identity = member?.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
                    // A member needs at least a name, which falls back to the agent id. Its id
                    // falls back to the name, and its avatar may fall back to the identity emoji.
                    val agentId = firstNonBlank(member?.stringField("id", "agent_id", "agentId").orEmpty(), identity?.stringField("id", "agent_id").orEmpty())
                    val name = firstNonBlank(
                        member?.stringField("name").orEmpty(),
                        identity?.stringField("name").orEmpty(),
                        agentId
                    )
                    if (name.isBlank()) {
                        null
                    } else {
                        PublicTeamTemplateMember(
                            id = agentId.ifBlank { name },
                            name = name,
                            avatar = firstNonBlank(
                                member?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl").orEmpty(),
                                identity?.stringField("avatar", "avatar_url", "avatarUrl", "icon", "icon_url", "iconUrl").orEmpty(),
                                identity?.stringField("emoji").orEmpty()
                            )
                        )
                    }
                }
        )
    }
}

// Converts raw JSON payloads from the real API into the app's public group, claim, and smart group models.
private fun JsonElement.toPublicGroupPage(): PublicGroupPage {
    // An array response has no page metadata, so an empty object stands in as the root for total
    // and page.
    val root = when {
        isJsonObject -> asJsonObject
        else -> JsonObject()
    }
    val rawGroups = when {
        isJsonArray -> asJsonArray.toList()
        root.has("items") && root["items"].isJsonArray -> root.getAsJsonArray("items").toList()
        root.has("list") && root["list"].isJsonArray -> root.getAsJsonArray("list").toList()
        root.has("groups") && root["groups"].isJsonArray -> root.getAsJsonArray("groups").toList()
        else -> emptyList()
    }
    val groups = rawGroups.mapNotNull { element ->
        val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        // A numeric id is tried first so that numbers and strings end up in the same text form.
        val id = firstNonBlank(
            item.longField("id")?.toString().orEmpty(),
            item.stringField("id"),
            item.stringField("public_group_id", "publicGroupId"),
            item.stringField("group_id", "groupId")
        ).takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // Member agents are read only from the camelCase memberAgents key, and agents without a
        // name are dropped.
        val memberAgents = item.get("memberAgents")?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.toList()
            .orEmpty()
            .mapNotNull { memberElement ->
                val member = memberElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val identity = member.get("identity")?.takeIf { it.isJsonObject }?.asJsonObject
                val name = firstNonBlank(member.stringField("name"), identity?.stringField("name").orEmpty())
                    .takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                PublicGroupAgentTemplate(
                    id = member.longField("id")?.toInt() ?: 0,
                    agentId = member.stringField("agentId", "agent_id"),
                    name = name,
                    description = firstNonBlank(member.stringField("description"), identity?.stringField("description").orEmpty()),
                    avatarUrl = firstNonBlank(
                        member.stringField("avatarUrl", "avatar_url", "avatar"),
                        identity?.stringField("avatarUrl", "avatar_url", "avatar", "emoji").orEmpty()
                    ),
                    isGroupChatHost = member.boolField("isGroupChatHost", "is_group_chat_host") == true
                )
            }
        PublicGroupTemplate(
            id = id,
            name = firstNonBlank(item.stringField("name", "group_name"), id),
            description = item.stringField("description", "desc"),
            category = item.stringField("category", "categoryName", "category_name"),
            icon = item.stringField("icon"),
            avatarUrl = item.stringField("avatarUrl", "avatar_url", "avatar"),
            enabled = item.boolField("enabled") ?: true,
            isRecommended = item.boolField("isRecommended", "is_recommended") == true,
            joinCount = (item.longField("joinCount", "join_count") ?: 0L).toInt().coerceAtLeast(0),
            memberAgents = memberAgents,
            isJoined = item.boolField("is_joined", "isJoined") == true,
            joinedGroupId = item.stringField("joined_group_id", "joinedGroupId")
        )
    }
    // The total is never smaller than the number of groups returned, the page is at least 1, and
    // the page size defaults to that number.
    val total = (root.longField("total")?.toInt() ?: groups.size).coerceAtLeast(groups.size)
    val page = (root.longField("page")?.toInt() ?: 1).coerceAtLeast(1)
    val pageSize = (root.longField("pageSize", "page_size")?.toInt() ?: groups.size).coerceAtLeast(0)
    return PublicGroupPage(
        items = groups,
        total = total,
        page = page,
        pageSize = pageSize
    )
}

/**
 * A response that is not an object gives a result with empty fields and alreadyClaimed false.
 */
private fun JsonElement.toClaimPublicGroupResult(): ClaimPublicGroupResult {
    val root = asJsonObjectOrNull() ?: JsonObject()
    return ClaimPublicGroupResult(
        groupId = root.stringField("group_id", "groupId"),
        groupName = root.stringField("name", "group_name", "groupName"),
        publicGroupId = root.stringField("public_group_id", "publicGroupId"),
        alreadyClaimed = root.boolField("already_claimed", "alreadyClaimed") == true,
        groupStatus = root.stringField("group_status", "groupStatus"),
        imGroupId = root.stringField("im_group_id", "imGroupId")
    )
}

/**
 * Checks a raw smart-group envelope: a non-object or a non-zero error code throws. The data field
 * is returned, or JSON null when it is absent, which the mappers below turn into empty results.
 */
private fun JsonElement.requireSmartGroupData(): JsonElement {
    val root = asJsonObjectOrNull()
        ?: throw IllegalStateException(L10n.text(R.string.error_response_empty))
    val errorCode = root.longField("error_code", "errorCode")?.toInt() ?: 0
    if (errorCode != 0) {
        throw IllegalStateException(
            firstNonBlank(
                root.stringField("error_message", "errorMessage", "message"),
                L10n.text(R.string.error_request_failed, errorCode)
            )
        )
    }
    return root["data"] ?: JsonNull.INSTANCE
}

/**
 * Plain strings and objects with a query field are both accepted; blank entries are dropped.
 */
private fun JsonElement.toSmartGroupQueries(): List<SmartGroupQuery> {
    val rawQueries = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val root = asJsonObject
            when {
                root.has("items") && root["items"].isJsonArray -> root.getAsJsonArray("items").toList()
                root.has("queries") && root["queries"].isJsonArray -> root.getAsJsonArray("queries").toList()
                root.has("list") && root["list"].isJsonArray -> root.getAsJsonArray("list").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return rawQueries.mapNotNull { element ->
        when {
            element.isJsonPrimitive -> element.asString.trim()
            element.isJsonObject -> element.asJsonObject.stringField("query")
            else -> ""
        }.takeIf { it.isNotBlank() }?.let(::SmartGroupQuery)
    }
}

/**
 * Without a known list key, the object itself is treated as one plan. A plan is kept only with a
 * name, a positive host agent id and at least one agent that has a positive id and a name.
 */
private fun JsonElement.toSmartGroupRecommendations(): List<SmartGroupRecommendation> {
    val rawPlans = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val root = asJsonObject
            when {
                root.has("items") && root["items"].isJsonArray -> root.getAsJsonArray("items").toList()
                root.has("plans") && root["plans"].isJsonArray -> root.getAsJsonArray("plans").toList()
                root.has("list") && root["list"].isJsonArray -> root.getAsJsonArray("list").toList()
                else -> listOf(this)
            }
        }
        else -> emptyList()
    }
    return rawPlans.mapNotNull { element ->
        val root = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
        val groupName = root.stringField("group_name", "groupName")
        val hostAgentId = root.longField("host_agent_id", "hostAgentId")?.toInt() ?: 0
        val agents = root.get("agents")?.takeIf { it.isJsonArray }
            ?.asJsonArray
            ?.toList()
            .orEmpty()
            .mapNotNull { agentElement ->
                val agent = agentElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val agentId = agent.longField("id")?.toInt() ?: 0
                val name = agent.stringField("name")
                if (agentId <= 0 || name.isBlank()) return@mapNotNull null
                SmartGroupAgent(
                    id = agentId,
                    name = name,
                    description = agent.stringField("description"),
                    avatarUrl = agent.stringField("avatar_url", "avatarUrl", "avatar"),
                    role = agent.stringField("role"),
                    tag = agent.stringField("tag"),
                    removable = agent.boolField("removable") == true
                )
            }
        if (groupName.isBlank() || hostAgentId <= 0 || agents.isEmpty()) {
            null
        } else {
            SmartGroupRecommendation(
                groupName = groupName,
                recommendation = root.stringField("recommendation"),
                hostAgentId = hostAgentId,
                agents = agents
            )
        }
    }
}

/**
 * The requested name is used when the response gives none.
 */
private fun JsonElement.toSmartGroupCreateResult(fallbackGroupName: String): SmartGroupCreateResult {
    val root = asJsonObjectOrNull() ?: JsonObject()
    return SmartGroupCreateResult(
        groupId = root.stringField("group_id", "groupId"),
        groupName = root.stringField("group_name", "groupName", "name").ifBlank { fallbackGroupName },
        imGroupId = root.stringField("im_group_id", "imGroupId")
    )
}

/**
 * Returns "" for objects, arrays and null, and for primitives that cannot be read as a string.
 */
internal fun JsonElement.trimmedString(): String {
    if (!isJsonPrimitive) return ""
    return runCatching { asString.trim() }.getOrDefault("")
}

/**
 * Only messages that name a replied-to message are kept. A missing id is built from conversation,
 * time and sender, and the sender counts as the user only when it equals the signed-in id exactly.
 */
internal fun JsonElement.toReplyThreadMessages(conversationId: String): List<Message> {
    val rawArray = when {
        isJsonArray -> asJsonArray.toList()
        isJsonObject -> {
            val container = asJsonObject
            when {
                container.get("messages")?.isJsonArray == true -> container.getAsJsonArray("messages").toList()
                container.get("list")?.isJsonArray == true -> container.getAsJsonArray("list").toList()
                container.get("items")?.isJsonArray == true -> container.getAsJsonArray("items").toList()
                else -> emptyList()
            }
        }
        else -> emptyList()
    }
    return rawArray.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        // Text stored in the message content takes priority over the plain content, body and
        // summary fields.
        val stored = obj.parseStoredMsgContent()
        val messageId = stringField(obj, "id", "message_id", "msg_id")
        val messageTimestamp = longField(obj, "timestamp", "time", "created_at")
        val messageSenderId = stringField(obj, "sender_user_id", "sender_id", "from_user_id")
        val stableMessageId = firstNonBlank(
            messageId,
            "${conversationId}_${messageTimestamp}_${messageSenderId}"
        )
        val parsedSenderId = firstNonBlank(
            stringField(obj, "sender_user_id", "sender_id", "from_user_id"),
            stringField(obj, "user_id")
        )
        // A positive numeric time wins, then the parsed created or updated time, and the current
        // time is used when both are missing.
        val parsedCreatedAt = (longField(obj, "timestamp", "time")?.takeIf { it > 0L })
            ?: parseEpochMillis(stringField(obj, "created_at", "updated_at"))
        val parsedMessageType = messageTypeFromApi(
            stringField(obj, "msg_type", "type", "message_type")
        )
        val parsedText = normalizeMessageLineBreaks(
            firstNonBlank(
                stored.text,
                stringField(obj, "content", "text"),
                stringField(obj, "body"),
                stringField(obj, "summary")
            )
        )
        val parsedReplyToMessageId = firstNonBlank(
            stringField(obj, "quoted_message_id", "reply_to_message_id", "source_message_id"),
            stringField(obj, "target_message_id")
        )
        if (parsedReplyToMessageId.isBlank()) return@mapNotNull null
        Message(
            id = stableMessageId,
            conversationId = firstNonBlank(stringField(obj, "conversation_id"), conversationId),
            content = parsedText,
            sender = if (parsedSenderId == AuthState.userId()) MessageSenderType.USER else MessageSenderType.CLAW,
            timestamp = parsedCreatedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = parsedMessageType,
            senderUserId = parsedSenderId,
            senderDisplayName = firstNonBlank(
                stringField(
                    obj,
                    "sender_display_name",
                    "sender_name",
                    "sender_nickname",
                    "nickname",
                    "from_user_name",
                    "from_nickname"
                )
            ).trim(),
            senderAvatar = firstNonBlank(
                stringField(
                    obj,
                    "sender_avatar",
                    "sender_avatar_url",
                    "sender_face_url",
                    "from_user_avatar",
                    "from_avatar",
                    "avatar",
                    "face_url"
                )
            ).trim(),
            quotedMessageId = parsedReplyToMessageId,
            isRetracted = stringField(obj, "status", "message_status")
                .lowercase()
                .contains("retract"),
        )
    }
}

// Receiver forms of the field readers, as RealApiServiceKt calls them: obj.stringField("a", "b").
@JvmName("stringFieldOf")
internal fun JsonObject.stringField(vararg keys: String): String = stringField(this, *keys)

/**
 * Receiver forms of the number and boolean readers, with the same rules as the two-argument
 * functions below.
 */
@JvmName("longFieldOf")
internal fun JsonObject.longField(vararg keys: String): Long? = longField(this, *keys)

@JvmName("boolFieldOf")
internal fun JsonObject.boolField(vararg keys: String): Boolean? = boolField(this, *keys)

/**
 * Returns the first non-blank primitive value among the keys, trimmed; objects and arrays are
 * skipped. A number is returned as its text, so {"id": 12} gives "12".
 */
internal fun stringField(obj: JsonObject, vararg keys: String): String {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val text = value.asString.trim()
        if (text.isNotBlank()) return text
    }
    return ""
}

/**
 * The first key holding a number or a non-blank string decides the result. A string that is not a
 * whole number returns null without trying later keys; for example, keys a and b with a:"x" and
 * b:5 give null.
 */
internal fun longField(obj: JsonObject, vararg keys: String): Long? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val primitive = value.asJsonPrimitive
        when {
            primitive.isNumber -> return runCatching { primitive.asLong }.getOrNull()
            primitive.isString -> {
                val text = primitive.asString.trim()
                if (text.isNotBlank()) return text.toLongOrNull()
            }
        }
    }
    return null
}

@JvmName("doubleFieldOf")
internal fun JsonObject.doubleField(vararg keys: String): Double? = doubleField(this, *keys)

/**
 * Follows the same rules as longField: the first usable number or non-blank string decides, and
 * unparseable text gives null.
 */
internal fun doubleField(obj: JsonObject, vararg keys: String): Double? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val primitive = value.asJsonPrimitive
        when {
            primitive.isNumber -> return runCatching { primitive.asDouble }.getOrNull()
            primitive.isString -> {
                val text = primitive.asString.trim()
                if (text.isNotBlank()) return text.toDoubleOrNull()
            }
        }
    }
    return null
}

/**
 * Booleans are read directly and numbers are true when non-zero. Strings count only as 1/yes/true
 * or 0/no/false, so a string such as "2" moves on to the next key.
 */
internal fun boolField(obj: JsonObject, vararg keys: String): Boolean? {
    keys.forEach { key ->
        val value = obj.get(key)
        if (value == null || value.isJsonNull || !value.isJsonPrimitive) return@forEach
        val primitive = value.asJsonPrimitive
        when {
            primitive.isBoolean -> return primitive.asBoolean
            primitive.isString -> {
                when (primitive.asString.trim().lowercase()) {
                    "1", "yes", "true" -> return true
                    "0", "no", "false" -> return false
                }
            }
            primitive.isNumber -> return primitive.asInt != 0
        }
    }
    return null
}

/**
 * String arguments are the keys and JSON object arguments are the objects, searched in argument
 * order; nulls and other types are ignored.
 */
private fun firstLongField(vararg objectsAndKeys: Any?): Long? {
    val keys = objectsAndKeys.filterIsInstance<String>().toTypedArray()
    if (keys.isEmpty()) return null
    objectsAndKeys.filterIsInstance<JsonObject>().forEach { obj ->
        longField(obj, *keys)?.let { return it }
    }
    return null
}

private fun firstBoolField(vararg objectsAndKeys: Any?): Boolean? {
    val keys = objectsAndKeys.filterIsInstance<String>().toTypedArray()
    if (keys.isEmpty()) return null
    objectsAndKeys.filterIsInstance<JsonObject>().forEach { obj ->
        boolField(obj, *keys)?.let { return it }
    }
    return null
}

@JvmName("firstNonBlankOf")
internal fun String.firstNonBlank(vararg others: String): String = firstNonBlank(this, *others)

/**
 * Returns the first non-blank value exactly as given, without trimming, or "" when every value is
 * blank.
 */
internal fun firstNonBlank(vararg values: String): String {
    values.forEach { value ->
        if (value.isNotBlank()) return value
    }
    return ""
}

@JvmName("normalizeMessageLineBreaksOf")
internal fun String.normalizeMessageLineBreaks(): String = normalizeMessageLineBreaks(this)

/**
 * Windows and old Mac line endings and the Unicode line and paragraph separators all become \n
 * before escaped breaks are considered.
 */
internal fun normalizeMessageLineBreaks(text: String): String {
    if (text.isEmpty()) return text
    val unicodeNormalized = text
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace('\u2028', '\n')
        .replace('\u2029', '\n')
    return decodeEscapedLineBreaksIfNeeded(unicodeNormalized)
}

/**
 * Escaped \n and \r sequences are decoded only when the text has no real line break and does not
 * look like a single Windows path. For example, a\nb written with a literal backslash becomes two
 * lines.
 */
private fun decodeEscapedLineBreaksIfNeeded(text: String): String {
    if (text.isEmpty()) return text
    val hasRealLineBreak = text.contains('\n') || text.contains('\r')
    if (hasRealLineBreak) return text
    val hasEscapedLineBreak = text.contains("\\n") || text.contains("\\r")
    if (!hasEscapedLineBreak) return text
    // Windows single-path like C:\new_folder must not be turned into newlines.
    if (looksLikeSingleWindowsPath(text)) return text
    return text
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\\r", "\n")
}

/**
 * A drive letter, a colon, a backslash and no whitespace make a path. For example, C:\new_folder
 * counts as one, while C:\a b does not because of the space.
 */
private fun looksLikeSingleWindowsPath(text: String): Boolean {
    val value = text.trim()
    if (value.length < 4) return false
    if (!value[0].isLetter()) return false
    if (!(value[1] == ':' && value[2] == '\\')) return false
    return value.none { it.isWhitespace() }
}

/**
 * Each primary message takes over the timestamp of the first unused secondary message that looks
 * like its echo, and that secondary copy is dropped. The remaining secondary messages are then
 * de-duplicated with the primary ones by id, and everything is returned oldest first.
 */
internal fun mergeMessages(primary: List<Message>, secondary: List<Message>): List<Message> {
    // With nothing to merge, the primary list is only sorted; repeated ids inside it are kept.
    if (secondary.isEmpty()) return primary.sortedBy { it.timestamp }

    val consumedSecondary = mutableSetOf<Int>()
    val merged = primary.map { local ->
        val index = secondary.indices
            .filter { it !in consumedSecondary }
            .firstOrNull { isLikelyLocalEcho(local, secondary[it]) }
        if (index != null) {
            consumedSecondary += index
            local.copy(timestamp = secondary[index].timestamp)
        } else {
            local
        }
    }
    // With no leftover secondary messages, the id-based de-duplication below is skipped.
    val extraSecondary = secondary.filterIndexed { index, _ -> index !in consumedSecondary }
    if (extraSecondary.isEmpty()) return merged.sortedBy { it.timestamp }

    // Deduplicate by id (or a composite key), keeping the entry with the later timestamp.
    val byKey = LinkedHashMap<String, Message>()
    (merged + extraSecondary).forEach { message ->
        val key = message.id.ifBlank {
            "${message.conversationId}:${message.timestamp}:${message.senderUserId}:${message.content}"
        }
        // On a timestamp tie the message seen later wins, which is the secondary one when it
        // shares an id with a primary message.
        val existing = byKey[key]
        byKey[key] = if (existing != null && message.timestamp < existing.timestamp) existing else message
    }
    return byKey.values.sortedBy { it.timestamp }
}

// A server copy of the user's own message counts as the echo of a local one when sender,
// conversation, type and content match and the timestamps are at most two minutes apart.
private fun isLikelyLocalEcho(remote: Message, local: Message): Boolean {
    // Messages with the same id are left to the id-based merge instead of being paired here.
    if (remote.id == local.id) return false
    if (remote.sender != MessageSenderType.USER || local.sender != MessageSenderType.USER) return false
    if (!remote.conversationId.trim().equals(local.conversationId.trim(), ignoreCase = true)) return false
    if (remote.type != local.type) return false
    val remoteUser = remote.senderUserId.trim()
    val localUser = local.senderUserId.trim()
    // Both copies must be the user's own, in the same conversation (case and spaces ignored), of
    // the same type and from the same non-blank sender.
    if (remoteUser.isBlank() || localUser.isBlank()) return false
    if (!remoteUser.equals(localUser, ignoreCase = true)) return false

    val remoteSemanticKey = messageSemanticKey(remote)
    val localSemanticKey = messageSemanticKey(local)
    if (remoteSemanticKey.isBlank() || localSemanticKey.isBlank()) return false
    if (remoteSemanticKey != localSemanticKey) return false

    val timeGap = abs(remote.timestamp - local.timestamp)
    // For example, copies 90 seconds apart match, while copies three minutes apart stay separate.
    return timeGap <= 120_000L
}

/**
 * The key compares what two messages carry rather than their ids: normalized text, the media url
 * or local uri, the file url, or for voice the url and otherwise the duration.
 */
private fun messageSemanticKey(message: Message): String {
    return when (message.type) {
        MessageType.TEXT,
        MessageType.SYSTEM -> normalizeMessageLineBreaks(message.content).trim()

        MessageType.IMAGE,
        MessageType.VIDEO -> {
            firstNonBlank(
                message.media?.url.orEmpty(),
                message.media?.localUri.orEmpty(),
                message.content
            ).trim()
        }

        MessageType.FILE -> {
            val meta = message.fileMeta
            // Without a file url the key is "name:size", which is never blank (an empty file gives
            // ":0"), so the content fallback is never reached.
            firstNonBlank(
                meta?.fileUrl.orEmpty(),
                "${meta?.fileName.orEmpty()}:${meta?.fileSize ?: 0L}",
                message.content
            ).trim()
        }

        MessageType.VOICE -> {
            val voice = message.voiceMeta
            firstNonBlank(
                voice?.url.orEmpty(),
                (voice?.durationMs ?: 0L).toString(),
                message.content
            ).trim()
        }
    }
}

@JvmName("toProfileOf")
internal fun LobsterData.toProfile(): ClawProfile = toProfile(this)

/**
 * The creation time is parsed to epoch millis (0 if unparseable), the status is normalized, and
 * isShared is true only for an explicit true.
 */
internal fun toProfile(lobster: LobsterData): ClawProfile {
    return ClawProfile(
        id = lobster.id,
        name = lobster.nickname,
        avatarUrl = lobster.avatar,
        createdAt = parseEpochMillis(lobster.createdAt),
        status = LobsterStatus.normalize(lobster.lobsterStatus),
        botId = lobster.botId,
        pipelineId = lobster.pipelineId,
        lobsterType = lobster.lobsterType.trim(),
        publicAgentId = lobster.publicAgentId,
        isShareable = lobster.isShareable,
        isShared = lobster.isShared == true,
        ownerPublicAgentId = toSafeIdString(lobster.ownerPublicAgentId),
        description = lobster.description.orEmpty()
    )
}

@JvmName("toShareAgentDetailOf")
internal fun ShareAgentDetailData.toShareAgentDetail(): ShareAgentDetail = toShareAgentDetail(this)

/**
 * The description is trimmed and the quick commands are capped at three non-blank entries.
 */
internal fun toShareAgentDetail(detail: ShareAgentDetailData): ShareAgentDetail {
    return ShareAgentDetail(
        description = detail.description.orEmpty().trim(),
        quickCommands = normalizeQuickCommands(detail.quickCommands.orEmpty())
    )
}

/**
 * String ids are trimmed and numeric ids are written as whole numbers, so 42.0 gives "42". Null,
 * objects and arrays give "".
 */
private fun toSafeIdString(element: JsonElement?): String {
    if (element == null || element.isJsonNull) return ""
    return runCatching {
        val primitive = element.asJsonPrimitive
        when {
            primitive.isString -> primitive.asString.trim()
            primitive.isNumber -> primitive.asNumber.toLong().toString()
            else -> ""
        }
    }.getOrDefault("")
}

/**
 * For example, [" a ", "", "b", "c", "d"] gives ["a", "b", "c"].
 */
internal fun normalizeQuickCommands(commands: List<String>): List<String> {
    return commands
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .take(3)
}

@JvmName("toLobsterClawStatusItemOf")
internal fun LobsterClawStatusData.toLobsterClawStatusItem(): LobsterClawStatusItem = toLobsterClawStatusItem(this)

/**
 * Every text field is trimmed; the isClaw flag is copied as is.
 */
internal fun toLobsterClawStatusItem(status: LobsterClawStatusData): LobsterClawStatusItem {
    return LobsterClawStatusItem(
        lobsterId = status.lobsterId.trim(),
        botId = status.botId.trim(),
        lobsterType = status.lobsterType.trim(),
        serverStatus = status.serverStatus.trim(),
        isClaw = status.isClaw,
        releaseName = status.releaseName.trim()
    )
}

@JvmName("toGuideQueryItemOf")
internal fun GuideQueryData.toGuideQueryItem(): GuideQueryItem = toGuideQueryItem(this)

/**
 * Missing agent lists become empty lists.
 */
internal fun toGuideQueryItem(data: GuideQueryData): GuideQueryItem {
    return GuideQueryItem(
        id = data.id,
        query = data.query,
        defaultGroupName = data.defaultGroupName,
        avatar = data.avatar,
        agentIds = data.agentIds.orEmpty(),
        atAgentIds = data.atAgentIds.orEmpty()
    )
}

@JvmName("toGroupInfoOf")
internal fun GroupData.toGroupInfo(): GroupInfo = toGroupInfo(this)

/**
 * A member count of 0 or less falls back to the number of members included in the response.
 */
internal fun toGroupInfo(data: GroupData): GroupInfo {
    val mappedMembers = data.members.orEmpty().map { toGroupMember(it) }
    return GroupInfo(
        id = data.id,
        name = data.name,
        avatar = data.avatar,
        ownerId = data.ownerId,
        memberCount = data.memberCount.takeIf { it > 0 } ?: mappedMembers.size,
        groupType = GroupType.from(data.type),
        imGroupId = data.imGroupId,
        description = data.description,
        updatedAt = data.updatedAt,
        members = mappedMembers
    )
}

@JvmName("toGroupMemberOf")
internal fun GroupMemberData.toGroupMember(): GroupMember = toGroupMember(this)

/**
 * The nickname prefers the cleaned nicknames of the member and then the nested user, then the user
 * code, then the id. The avatar falls back to the nested user's avatar when blank.
 */
internal fun toGroupMember(data: GroupMemberData): GroupMember {
    val nestedUser = data.user
    val sender = firstNonBlank(
        data.userCode.orEmpty(),
        nestedUser?.userCode.orEmpty(),
        data.userId
    )
    return GroupMember(
        id = data.id,
        userId = data.userId,
        groupId = data.groupId,
        nickname = firstNonBlank(
            DisplayNameResolver.sanitizeNickname(data.nickname),
            DisplayNameResolver.sanitizeNickname(nestedUser?.nickname.orEmpty()),
            sender,
            data.userId
        ),
        avatar = data.avatar.trim().ifBlank { nestedUser?.avatar.orEmpty() },
        role = data.role,
        userType = nestedUser?.type.orEmpty(),
        joinedAt = data.joinedAt
    )
}

@JvmName("toTodoItemOf")
internal fun TodoData.toTodoItem(): TodoItem = toTodoItem(this)

/**
 * The related user's nickname falls back to their user code and then their id.
 */
internal fun toTodoItem(data: TodoData): TodoItem {
    val id = firstNonBlank(
        data.relatedUser?.userCode.orEmpty(),
        data.relatedUser?.id.orEmpty()
    )
    return TodoItem(
        id = data.id,
        title = data.title,
        description = data.content,
        type = TodoType.from(data.type),
        status = TodoStatus.from(data.status),
        userId = data.userId,
        relatedId = data.relatedId,
        relatedUserId = data.relatedUser?.id.orEmpty(),
        relatedUserNickname = firstNonBlank(data.relatedUser?.nickname.orEmpty(), id),
        content = data.content,
        relatedUserAvatar = data.relatedUser?.avatar.orEmpty(),
        createdAt = data.createdAt,
        expiresAt = data.expiresAt,
        priority = data.priority,
        actions = data.actions.orEmpty().map { action ->
            TodoAction(
                action = action.action,
                label = action.label,
                style = action.style
            )
        }
    )
}

@JvmName("parseEpochMillisOf")
internal fun String?.parseEpochMillis(): Long = parseEpochMillis(this)

/**
 * ISO instants with a zone are tried first. The patterns after that are parsed with the device's
 * default locale and zone, so a time without an offset is read as local time. Blank or unparseable
 * text gives 0.
 */
internal fun parseEpochMillis(raw: String?): Long {
    if (raw.isNullOrBlank()) return 0L
    val text = raw.trim()
    runCatching {
        return Instant.parse(text).toEpochMilli()
    }
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    )
    for (pattern in patterns) {
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.getDefault()).parse(text)?.time
        }.getOrNull()
        if (parsed != null) return parsed
    }
    return 0L
}

/**
 * A C2C prefix is removed and the rest stripped of user, lobster or c2c prefixes; a GROUP prefix
 * is simply cut. For example, "C2Cuser_abc" gives "abc" and "GROUPabc" gives "abc".
 */
internal fun normalizeConversationIdForDelete(raw: String): String {
    val value = raw.trim()
    if (value.isBlank()) return ""
    return when {
        value.startsWith("C2C", ignoreCase = true) -> stripTencentConversationId(value.substring(3))
        value.startsWith("GROUP", ignoreCase = true) -> value.substring(5).trim()
        else -> stripTencentConversationId(value)
    }
}

/**
 * Removes at most one leading c2c_, user_ or lobster_ prefix, ignoring case; for example,
 * "lobster_user_x" gives "user_x".
 */
internal fun stripTencentConversationId(raw: String): String {
    var value = raw.trim()
    when {
        value.startsWith("c2c_", ignoreCase = true) -> value = value.substring(4).trim()
        value.startsWith("user_", ignoreCase = true) -> value = value.substring(5).trim()
        value.startsWith("lobster_", ignoreCase = true) -> value = value.substring(8).trim()
    }
    return value
}

/**
 * Both plain names and the IM element names are accepted, ignoring case; any unknown type,
 * including blank, becomes TEXT.
 */
internal fun messageTypeFromApi(rawType: String): MessageType {
    return when (rawType.trim().lowercase()) {
        "image", "timimageelem" -> MessageType.IMAGE
        "video", "timvideofileelem" -> MessageType.VIDEO
        "file", "timfileelem" -> MessageType.FILE
        "voice", "sound", "timsoundelem" -> MessageType.VOICE
        "system" -> MessageType.SYSTEM
        else -> MessageType.TEXT
    }
}
