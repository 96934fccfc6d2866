package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.network.api.UpdateShareAgentRequest
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.LoginRequest
import com.peldavo.claw.pages.login.model.LoginResponse
import com.peldavo.claw.pages.login.model.User
import com.peldavo.claw.pages.tasks.model.TodoItem
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.network.api.ClaimPublicGroupResult
import com.peldavo.claw.common.network.api.ComplaintSubmitRequest
import com.peldavo.claw.common.network.api.ComplaintSubmitResult
import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.common.network.api.GroupInviteInfo
import com.peldavo.claw.common.network.api.GroupInviteJoinResult
import com.peldavo.claw.common.network.api.GuideQuerySubmitResult
import com.peldavo.claw.common.network.api.LobsterClawStatusItem
import com.peldavo.claw.common.network.api.MediaUploadResult
import com.peldavo.claw.common.network.api.PipelineStatusResult
import com.peldavo.claw.common.network.api.PublicAgentIdentity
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
import com.peldavo.claw.common.network.api.UserFeedbackSubmitRequest
import com.peldavo.claw.common.network.api.UserFeedbackSubmitResult
import com.peldavo.claw.common.network.api.UserIdAvailabilityResult
import com.peldavo.claw.common.network.api.UserSearchResult
import com.peldavo.claw.common.storage.FeatureMockRepository
import com.peldavo.claw.common.storage.PreferenceManager
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.MediaAttachment
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.VoiceMeta
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupType
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.discover.model.MarketAgent
import com.peldavo.claw.pages.profile.model.InviteDetails
import com.peldavo.claw.pages.profile.model.InviteRecord
import com.peldavo.claw.pages.profile.model.UserProfile
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.recharge.model.TokenDailyUsage
import com.peldavo.claw.pages.recharge.model.TokenModelUsage
import com.peldavo.claw.pages.recharge.model.TokenStats
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import com.peldavo.claw.pages.tasks.model.TodoAction
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.model.TodoType
import com.peldavo.claw.pages.teams.model.Team
import com.peldavo.claw.pages.teams.model.TeamMember
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * As a Kotlin object there is exactly one instance, so every caller reaching it through ApiService
 * shares the same maps; the internal members are also read and written by other code in this
 * module.
 */
object MockApiService : ApiService {
    /**
     * Stored as the pending code by sendLoginSmsCode; isValidMockLoginCode accepts it whatever
     * code is stored.
     */
    private const val MOCK_LOGIN_CODE = "000000"
    /**
     * Also accepted by isValidMockLoginCode for any stored code, next to MOCK_LOGIN_CODE.
     */
    private const val LEGACY_MOCK_LOGIN_CODE = "123456"
    private const val MOCK_MAIN_CLAW_NAME = "主Agent"
    private const val MOCK_MAIN_CLAW_ID = "claw_338"
    private const val MOCK_MAIN_CLAW_PIPELINE_ID = "mock_pipe_main_338"
    private const val MOCK_PUBLIC_AGENT_PIPELINE_PREFIX = "mock_pipe_public_"
    /**
     * Serves as both the resend cooldown and the lifetime of the stored code, so a new code
     * becomes available at the same moment the old one stops being accepted.
     */
    private const val LOGIN_CODE_EXPIRE_MS = 60_000L
    private const val MOCK_MAIN_DEPLOY_PREPARE_MS = 60_000L

    /**
     * Keyed by user id; login derives the id from the account string, and ensureSeedData adds a
     * bare entry for any id it has not seen.
     */
    private val users = mutableMapOf<String, User>()
    /**
     * Claws per user id. getLobsters and getConversations overwrite each list with a
     * status-resolved copy sorted newest first, so list positions change after those calls.
     */
    internal val claws = mutableMapOf<String, MutableList<ClawProfile>>()
    /**
     * Messages per conversation id, where the id is a claw id or a group id. Send methods pass the
     * list object itself to their reply coroutines, so a reply lands in whatever list was stored
     * when the message was sent.
     */
    internal val messages = mutableMapOf<String, MutableList<Message>>()
    /**
     * Groups by group id. A user's groups are found by scanning each group's members, not through
     * a per-user index.
     */
    internal val groupsById = mutableMapOf<String, GroupInfo>()
    /**
     * Ids hidden from getConversations. deleteConversation fills it with the raw id and with a
     * prefix-stripped variant.
     */
    internal val deletedConversations = mutableSetOf<String>()

    /**
     * Per trimmed account, the epoch millisecond until which sendLoginSmsCode refuses to issue
     * another code.
     */
    private val smsCooldownUntil = mutableMapOf<String, Long>()
    /**
     * Pending code per account. It is removed on a successful login or rebind verification, or
     * when a lookup finds it expired.
     */
    private val loginCodeByIdentifier = mutableMapOf<String, MockLoginCodeState>()
    /**
     * Index into the four deploy scenarios. It wraps modulo four and is shared by all users, so
     * scenarios rotate across every public-agent claw created.
     */
    private var publicAgentDeployScenarioCursor = 0

    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    private val todosByUser = mutableMapOf<String, MutableList<TodoItem>>()
    private val pinnedConversations = mutableSetOf<String>()
    private val mutedConversations = mutableSetOf<String>()
    /**
     * Profile fields that User does not carry (email, display user code, remaining id changes),
     * plus a phone override. applyProfilePatch lays them over the values built from User.
     */
    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()
    /**
     * Room code each user last opened. openFaceToFaceRoom overwrites it, and closeFaceToFaceRoom
     * removes it.
     */
    private val faceToFaceRoomByUser = mutableMapOf<String, String>()
    /**
     * Users per four-digit room code. The entry is dropped once its last member closes the room.
     */
    private val faceToFaceMembersByCode = mutableMapOf<String, MutableSet<String>>()
    private val systemNotificationsByUser = mutableMapOf<String, MutableList<SystemNotificationItem>>()
    /**
     * Account-cancellation code per user, written by sendCancelAccountCode and compared by
     * verifyCancelAccountCode.
     */
    private val cancelPhoneVerifyCodeByUser = mutableMapOf<String, String>()
    /**
     * Coroutines launched by the user's latest guide submission; the next submission cancels them
     * before starting its own.
     */
    private val guideTaskJobsByUser = mutableMapOf<String, MutableList<Job>>()
    /**
     * Deploy simulation per pipeline id. Entries are created on first status lookup or by
     * createPublicAgentClaw, and get resolvedStatus once they settle.
     */
    private val pipelineRuntimeStateById = mutableMapOf<String, MockPipelineRuntimeState>()
    /**
     * Cached unread counts keyed by user, conversation type and conversation id, so a conversation
     * keeps its random count across list reloads.
     */
    private val mockUnreadByConversationKey = mutableMapOf<String, Int>()
    /**
     * Device label per scanned QR token; confirming or cancelling the login removes the entry.
     */
    private val qrLoginDeviceByToken = mutableMapOf<String, String>()

    /**
     * Exactly eleven ASCII digits with no prefix, spaces or dashes; "13800000000" matches, while
     * "+8613800000000" and "138 0000 0000" do not.
     */
    internal val phoneRegex = Regex("^\\d{11}$")
    // 短信验证码规则：6 位数字。
    private val smsCodeRegex = Regex("^\\d{6}$")
    // 邮箱格式规则。
    private val emailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")
    /**
     * Four to twenty letters, digits or underscores: "ab_12" passes, while "abc" is too short and
     * "a-b-c-d" fails on the dash.
     */
    private val userCodeRegex = Regex("^[A-Za-z0-9_]{4,20}$")

    /**
     * Ten fixed guide scenes. Their ids are the keys submitGuideQueryTasks accepts and are also
     * part of the group ids built by createGuideSceneGroup.
     */
    private val guideTaskScenes = listOf(
        GuideQueryItem("scene_trip", "帮我做一份三天旅行计划", "旅游规划"),
        GuideQueryItem("scene_report", "把会议纪要整理成周报", "周报整理"),
        GuideQueryItem("scene_study", "制定本周英语学习清单", "学习安排"),
        GuideQueryItem("scene_finance", "整理本月支出并给出建议", "账单分析"),
        GuideQueryItem("scene_event", "生成活动流程和分工建议", "活动筹备"),
        GuideQueryItem("scene_health", "创建7天运动和饮食计划", "健康计划"),
        GuideQueryItem("scene_meeting", "协调多方时间并生成议程", "会议安排"),
        GuideQueryItem("scene_document", "帮我润色这份项目方案", "文档优化"),
        GuideQueryItem("scene_research", "收集某主题的公开资料", "资料调研"),
        GuideQueryItem("scene_daily", "按优先级安排今天待办", "日程管理")
    )

    /**
     * Accepts a phone number or an email, starts a cooldown and stores the mock code. The returned
     * 60 is the cooldown in seconds and matches LOGIN_CODE_EXPIRE_MS.
     */
    override suspend fun sendLoginSmsCode(phone: String): Int {
        delay(220)
        val account = phone.trim()
        val validPhone = phoneRegex.matches(account)
        val validEmail = emailRegex.matches(account)
        // require throws IllegalArgumentException. The message depends only on whether the input
        // contains '@', so "abc" is reported as a bad phone and "a@" as a bad email.
        require(validPhone || validEmail) {
            if (account.contains('@')) {
                L10n.text(R.string.error_invalid_email)
            } else {
                L10n.text(R.string.error_invalid_phone)
            }
        }

        val now = System.currentTimeMillis()
        val cooldownUntil = smsCooldownUntil[account] ?: 0L
        // A missing entry reads as 0 and so always passes. Because the test is <=, a request
        // landing exactly on the expiry millisecond already gets a new code.
        if (cooldownUntil <= now) {
            val expiresAt = now + LOGIN_CODE_EXPIRE_MS
            // The same timestamp ends both the cooldown and the code's validity, so a later
            // request replaces the stored code only once the old one has expired.
            smsCooldownUntil[account] = expiresAt
            loginCodeByIdentifier[account] = MockLoginCodeState(
                code = MOCK_LOGIN_CODE,
                expiresAtMillis = expiresAt
            )
            return 60
        }
        // 剩余冷却秒数，向上取整
        val wait = (cooldownUntil - now + 999) / 1000
        // error throws IllegalStateException, unlike the IllegalArgumentException from the format
        // check above, so callers can tell a cooldown from bad input.
        error(L10n.text(R.string.error_sms_cooldown, wait))
    }

    /**
     * Checks the account and code, consumes the stored code, derives a stable user id from the
     * account, then creates the user or refreshes its token before seeding demo data.
     */
    override suspend fun login(request: LoginRequest): LoginResponse {
        delay(280)
        val account = request.phone.trim()
        val smsCode = request.code.trim()
        val validPhone = phoneRegex.matches(account)
        val validEmail = emailRegex.matches(account)
        require(validPhone || validEmail) {
            if (account.contains('@')) {
                L10n.text(R.string.error_invalid_email)
            } else {
                L10n.text(R.string.error_invalid_phone)
            }
        }
        // Only the format is checked here, four to six digits. The stored code is compared further
        // down, so "1234" passes this step and then fails as a mismatch.
        require(smsCode.matches(Regex("^\\d{4,6}$"))) { L10n.text(R.string.error_invalid_sms_code) }
        val now = System.currentTimeMillis()
        val stored = loginCodeByIdentifier[account]
        // Logging in without calling sendLoginSmsCode first, or after the sixty seconds have run
        // out, fails here, and an expired entry is removed along the way.
        if (stored == null || stored.expiresAtMillis <= now) {
            loginCodeByIdentifier.remove(account)
            error(L10n.text(R.string.error_sms_expired))
        }
        // check throws IllegalStateException. A wrong code leaves the stored entry in place, so
        // the user can retry until it expires.
        check(isValidMockLoginCode(stored.code, smsCode)) { L10n.text(R.string.error_sms_mismatch) }
        // The code is single-use: a second login with the same code finds no entry and reports it
        // as expired.
        loginCodeByIdentifier.remove(account)

        val userId = "user_${account.replace("@", "_").replace(".", "_")}"
        val patch = localProfilePatchByUserId[userId]
        // The first email login records the address in the profile patch, so getProfile reports
        // it. A later login with another email leaves the first address in place.
        if (validEmail && patch?.email.isNullOrBlank()) {
            localProfilePatchByUserId[userId] = (patch ?: LocalProfilePatch()).copy(email = account)
        }
        // An email login has no phone of its own, so the phone comes from a bound phone in the
        // patch, or is empty.
        val phoneNumber = if (validPhone) account else patch?.phone.orEmpty()
        val token = "mock_token_${UUID.randomUUID()}"
        // Sorting by createdAt, newest first, makes clawProfile the most recently created claw,
        // whatever its lobsterType.
        val ownedClaws = claws[userId].orEmpty().sortedByDescending { it.createdAt }
        val main = ownedClaws.firstOrNull()
        // getOrPut builds nickname and avatar only for a new user. The copy after it overwrites
        // phone, token and claw on every login, so nickname edits survive re-login.
        val user = users.getOrPut(userId) {
            User(
                id = userId,
                phone = phoneNumber,
                token = token,
                nickname = when {
                    // A phone account's nickname comes from a localized pattern filled with the
                    // number's last four digits.
                    validPhone -> L10n.text(R.string.mock_user_nickname, account.takeLast(4))
                    else -> account.substringBefore("@").ifBlank { "UniUser" }
                },
                avatar = when {
                    // Example: "13800000001" gets the avatar text "1"; every email account gets
                    // "U".
                    validPhone -> account.takeLast(1)
                    else -> "U"
                },
                clawProfile = main
            )
        }.copy(phone = phoneNumber, token = token, clawProfile = main)
        // Needed because copy produced a new value; without this store the fresh token would not
        // be kept.
        users[userId] = user

        // Runs after the user entry exists, so ensureSeedData keeps this User instead of inserting
        // its bare default.
        ensureSeedData(userId)
        return LoginResponse(
            token = token,
            user = user,
            isNewUser = ownedClaws.isEmpty(),
            userSig = "mock_usersig_$userId"
        )
    }

    /**
     * Returns true when the input equals the stored code after trimming, or when it equals either
     * mock constant, whatever code is stored.
     */
    private fun isValidMockLoginCode(expected: String, input: String): Boolean {
        val expectedNormalized = expected.trim()
        val inputNormalized = input.trim()
        if (expectedNormalized == inputNormalized) return true

        return inputNormalized == LEGACY_MOCK_LOGIN_CODE || inputNormalized == MOCK_LOGIN_CODE
    }

    /**
     * Shared by shareAgent (createIfNeeded = true) and updateShareAgent (false). It edits the
     * logged-in user's claw in place and assigns a public id on first publish.
     */
    private fun updateMockSharedAgent(
        request: UpdateShareAgentRequest,
        createIfNeeded: Boolean
    ) {
        // The owner comes from AuthState, not from the request, so only the current session's
        // claws can be edited.
        val userId = AuthState.userId().trim()
        require(userId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }

        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }

        val name = request.name.trim()
        require(name.isNotBlank()) { "name empty" }

        val clawsList = claws.getOrPut(userId) { mutableListOf() }

        // Both sides are compared trimmed and ignoring case, so "Lobster_ABC" finds a claw stored
        // as "lobster_abc".
        val targetIndex = clawsList.indexOfFirst {
            it.id.trim().equals(agentId, ignoreCase = true)
        }

        // A missing claw is reported with the user-not-found message.
        if (targetIndex < 0) {
            error(L10n.text(R.string.error_user_not_found))
        }

        val existingClaw = clawsList[targetIndex]

        val description = request.description.trim()
        // Example: [" a ", "", "b", "c", "d"] becomes ["a", "b", "c"]; blanks are dropped before
        // the limit of three is applied.
        val quickCommands = request.quickCommands
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(3) // 最多保留3条快捷命令

        // The first publish derives a six-digit id from the agent id's hash, from 100000 to
        // 999999. For example, an absolute hash of 1,234,567 gives 1,234,567 % 900,000 = 334,567,
        // plus 100,000 = 434,567.
        val ownerId = existingClaw.ownerPublicAgentId.ifBlank {
            if (createIfNeeded) {
                (100000 + (kotlin.math.abs(agentId.hashCode()) % 900000)).toString()
            } else {
                ""
            }
        }

        // An update for a claw that was never published fails here instead of getting a new public
        // id.
        if (!createIfNeeded && ownerId.isBlank()) {
            error("未发布过，无法更新")
        }

        // Only "published", trimmed and in any case, sets isShared; any other status clears it on
        // this write.
        val isPublished = request.publishStatus.trim().lowercase() == "published"

        // A blank avatar keeps the current one; isShared follows the published status.
        val updatedClaw = existingClaw.copy(
            name = name,
            avatarUrl = request.avatarUrl.trim().ifBlank { existingClaw.avatarUrl },
            isShared = isPublished,
            ownerPublicAgentId = ownerId,
            // 描述为空时用第一条快捷命令代替
            description = description.ifBlank { quickCommands.firstOrNull().orEmpty() }
        )

        // Only name, avatar, sharing state, public id and description change; copy keeps every
        // other field of the stored claw.
        clawsList[targetIndex] = updatedClaw
    }

    /**
     * Uses the same pattern login puts in LoginResponse, so both paths give a user the same
     * signature.
     */
    override suspend fun getUserSig(userId: String): String {
        delay(120)
        return "mock_usersig_$userId"
    }

    /**
     * Throws for an unknown user and does not seed one, so it works only after login or another
     * seeding call has created the entry.
     */
    override suspend fun getProfile(userId: String): UserProfile {
        delay(120)
        val user = users[userId] ?: error(L10n.text(R.string.error_user_not_found))
        val base = UserProfile(
            id = user.id,
            phone = user.phone,
            nickname = user.nickname,
            avatar = user.avatar
        )
        return applyProfilePatch(userId, base)
    }

    /**
     * Returns the same two records for any page. The page and page size are only clamped (page at
     * least 1, size 1 to 100) and echoed back.
     */
    override suspend fun getInviteDetails(page: Int, pageSize: Int): InviteDetails {
        delay(120)
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceIn(1, 100)
        val records = listOf(
            InviteRecord(
                id = "invite_1",
                phone = "138****8000",
                registeredAt = "2026-05-14T18:00:00+08:00",
                rewardToken = 10_000L,
                status = "issued",
                noRewardReason = ""
            ),
            InviteRecord(
                id = "invite_2",
                phone = "139****9000",
                registeredAt = "2026-05-13T18:00:00+08:00",
                rewardToken = 0L,
                status = "unissued",
                noRewardReason = "尚未发放"
            )
        )
        // total counts both records and totalRewardToken sums to 10,000 + 0 = 10,000, whatever
        // paging was asked for.
        return InviteDetails(
            total = records.size,
            totalRewardToken = records.sumOf { it.rewardToken },
            page = safePage,
            pageSize = safePageSize,
            items = records
        )
    }

    /**
     * Blank arguments keep the current nickname or avatar. The result passes through
     * applyProfilePatch, so patched phone, email and user code show in the response.
     */
    override suspend fun updateProfile(userId: String, nickname: String, avatar: String): UserProfile {
        delay(160)
        val current = users[userId] ?: error(L10n.text(R.string.error_user_not_found))
        val nextNickname = nickname.trim().ifBlank { current.nickname }
        val nextAvatar = avatar.trim().ifBlank { current.avatar }
        val nextUser = current.copy(
            nickname = nextNickname,
            avatar = nextAvatar
        )
        users[userId] = nextUser
        val base = UserProfile(
            id = nextUser.id,
            phone = nextUser.phone,
            nickname = nextUser.nickname,
            avatar = nextUser.avatar
        )
        return applyProfilePatch(userId, base)
    }

    /**
     * Produces a fake object key and URL without reading the file. size is reported as 0, and the
     * content type is guessed from the extension.
     */
    override suspend fun uploadMedia(
        userId: String,
        fileUri: String,
        type: String,
        lobsterId: String?
    ): MediaUploadResult {
        delay(120)
        // A blank type falls back to "avatar", which becomes the first path segment of the key.
        val normalizedType = type.trim().ifBlank { "avatar" }
        // The owner segment prefers a non-blank lobster id, then the user id, then "anonymous".
        val normalizedOwner = lobsterId?.trim().orEmpty().ifBlank {
            userId.trim().ifBlank { "anonymous" }
        }
        // Extension from the path without query; falls back to "jpg" unless 1..8 characters long
        val ext = fileUri.trim().substringBefore('?').substringAfterLast('.', missingDelimiterValue = "")
            .lowercase()
            .let { if (it.length in 1..8) it else "jpg" }
        // The UUID loses its dashes, giving keys like "avatar/user_1/<32 hex chars>.png".
        val objectKey = "$normalizedType/$normalizedOwner/${UUID.randomUUID().toString().replace("-", "")}.$ext"
        return MediaUploadResult(
            url = "https://mock-upload.example/$objectKey",
            path = objectKey,
            size = 0L,
            contentType = when (ext) {
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                else -> "application/octet-stream"
            }
        )
    }

    /**
     * Builds a deterministic log set for the user and date range, sums it into stats, daily and
     * per-model aggregates, and returns one page of logs when includeLogs is set.
     */
    override suspend fun getTokenBilling(
        userId: String,
        startDate: String,
        endDate: String,
        includeLogs: Boolean,
        logsPage: Int,
        logsPerPage: Int
    ): TokenBillingData {
        delay(150)
        // Each day in the range gets one to three logs, sorted newest first. The same user and
        // range length always give the same numbers.
        val allLogs = buildMockBillingLogs(userId, startDate, endDate)
        val safePage = logsPage.coerceAtLeast(1)
        val safePerPage = logsPerPage.coerceAtLeast(1)
        val pagedLogs = if (includeLogs) {
            // Example: page 3 with 10 per page drops 20 logs and takes the next 10. A page past
            // the end yields an empty list.
            allLogs.drop((safePage - 1) * safePerPage).take(safePerPage)
        } else {
            emptyList()
        }
        // These totals cover the whole range, not just the returned page.
        val usedTotal = allLogs.sumOf { it.totalTokens }
        val usedPrompt = allLogs.sumOf { it.promptTokens }
        val usedCompletion = allLogs.sumOf { it.completionTokens }
        val usedQuota = allLogs.sumOf { it.quotaUsed }
        val usedAmount = allLogs.sumOf { it.amountUsd }
        // The quota total is twice the used quota, with a floor of 120,000: 80,000 used gives
        // 160,000, and 30,000 used gives 120,000.
        val remainQuota = maxOf(usedQuota * 2L, 120_000L)
        // Uses the same 500,000-per-unit rate as the per-log cost, so 120,000 quota converts to
        // 0.24.
        val remainAmount = remainQuota / 500_000.0
        val totalRequests = allLogs.size.toLong()
        // "Today" uses the device's default time zone, while log timestamps carry a Z suffix;
        // matching is done only on the "yyyy-MM-dd" prefix.
        val today = LocalDate.now().toString()
        val todayLogs = allLogs.filter { it.createdAt.startsWith(today) }
        // The first ten characters of createdAt are the date. Every day in the range gets at least
        // one log, so every day appears here, in ascending order.
        val dailyUsageInRange = allLogs
            .groupBy { it.createdAt.take(10) }
            .map { (date, logs) ->
                TokenDailyUsage(
                    date = date,
                    totalTokens = logs.sumOf { it.totalTokens },
                    quotaUsed = logs.sumOf { it.quotaUsed },
                    amountUsd = logs.sumOf { it.amountUsd },
                    requestCount = logs.size.toLong()
                )
            }
            .sortedBy { it.date }
        // Logs with a blank model alias are grouped under "unknown". Models are ordered by token
        // total, largest first.
        val modelUsage = allLogs
            .groupBy { it.modelAlias.ifBlank { "unknown" } }
            .map { (model, logs) ->
                TokenModelUsage(
                    modelAlias = model,
                    totalTokens = logs.sumOf { it.totalTokens },
                    quotaUsed = logs.sumOf { it.quotaUsed },
                    amountUsd = logs.sumOf { it.amountUsd }
                )
            }
            .sortedByDescending { it.totalTokens }
        val stats = TokenStats(
            tokenTotal = remainQuota,
            tokenRemaining = maxOf(remainQuota - usedQuota, 0L),
            todayTokens = todayLogs.sumOf { it.totalTokens },
            total = usedTotal,
            upstream = usedPrompt,
            downstream = usedCompletion,
            dailyAvg = if (dailyUsageInRange.isNotEmpty()) {
                (usedTotal / dailyUsageInRange.size).coerceAtLeast(0L)
            } else {
                0L
            },
            peakDay = dailyUsageInRange.maxByOrNull { it.totalTokens }?.date.orEmpty(),
            amountTotalUsd = remainAmount,
            amountUsedUsd = usedAmount,
            amountRemainingUsd = (remainAmount - usedAmount).coerceAtLeast(0.0),
            quotaTotal = remainQuota,
            quotaUsed = usedQuota,
            quotaRemaining = maxOf(remainQuota - usedQuota, 0L),
            todayAmountUsd = todayLogs.sumOf { it.amountUsd },
            todayQuotaUsed = todayLogs.sumOf { it.quotaUsed },
            todayRequestCount = todayLogs.size.toLong(),
            requestCount = totalRequests,
            periodStartDate = dailyUsageInRange.firstOrNull()?.date.orEmpty(),
            periodEndDate = dailyUsageInRange.lastOrNull()?.date.orEmpty()
        )
        return TokenBillingData(
            stats = stats,
            logs = pagedLogs,
            dailyTrend = dailyUsageInRange,
            modelUsage = modelUsage,
            logsTotal = if (includeLogs) allLogs.size else 0,
            logsPage = safePage,
            logsPerPage = safePerPage
        )
    }


    /**
     * Maps a claw to its status row. The status is normalized by LobsterStatus, and only
     * "completed" sets isClaw.
     */
    private fun ClawProfile.toLobsterClawStatusItem(userId: String): LobsterClawStatusItem {
        val normalizedStatus = LobsterStatus.normalize(status)
        // A blank botId becomes "main" for a claw of type main (trimmed, any case) and the claw's
        // own id otherwise; for example, an agent "lobster_x" gets "lobster_x".
        val resolvedBotId = botId.trim().ifBlank {
            if (lobsterType.trim().equals("main", ignoreCase = true)) "main" else id
        }
        val resolvedLobsterType = lobsterType.trim().ifBlank { "agent" }
        // Only a completed status is reported as a claw (isClaw).
        return LobsterClawStatusItem(
            lobsterId = id,
            botId = resolvedBotId,
            lobsterType = resolvedLobsterType,
            serverStatus = normalizedStatus,
            isClaw = normalizedStatus == "completed",
            releaseName = "",
        )
    }

    /**
     * Ids with a runtime state, the main claw's pipeline and ids with the public prefix are
     * resolved through resolveMockPipelineStatus. Any other id reports "completed" without
     * creating state.
     */
    override suspend fun getPipelineStatus(pipelineId: String): PipelineStatusResult {
        delay(120L)
        val normalizedPipelineId = pipelineId.trim()
        val hasRuntimeState = pipelineRuntimeStateById.containsKey(normalizedPipelineId)
        val status = when {
            // For the main claw's pipeline, the first lookup creates a sixty-second state whose
            // final status is randomly "completed" or "failed".
            normalizedPipelineId == "mock_pipe_main_338" -> resolveMockPipelineStatus(normalizedPipelineId)
            hasRuntimeState -> resolveMockPipelineStatus(normalizedPipelineId)
            // A public-prefixed id with no stored state gets the default state, which is already
            // settled as "completed".
            normalizedPipelineId.startsWith("mock_pipe_public_") -> resolveMockPipelineStatus(normalizedPipelineId)
            else -> "completed"
        }
        // The id is echoed as given, untrimmed, while the status was looked up with the trimmed
        // id.
        return PipelineStatusResult(
            pipelineId = pipelineId,
            status = status,
            errorMessage = "",
        )
    }

    /**
     * The user comes from PreferenceManager, not AuthState, and nothing is seeded. Statuses are
     * resolved but not written back into claws.
     */
    override suspend fun getLobsterClawStatus(): List<LobsterClawStatusItem> {
        delay(120L)
        val userId = currentMockUserId()
        if (userId.isBlank()) return emptyList()
        return claws[userId].orEmpty()
            .map(::applyMockLobsterStatus)
            .map { it.toLobsterClawStatusItem(userId) }
    }

    /**
     * Fails for an unknown user, because getProfile throws, and for an account that has an email
     * but no phone.
     */
    override suspend fun createClaw(userId: String, request: AdoptClawRequest): ClawProfile {
        delay(320L)
        val profile = getProfile(userId)
        if (profile.email.trim().isNotBlank() && profile.phone.trim().isBlank()) {
            error(L10n.text(R.string.error_phone_not_bound))
        }
        val resolvedName = request.name.trim()
        require(resolvedName.isNotBlank()) { L10n.text(R.string.error_claw_name_required) }
        // Length is counted after trimming, so "  abc  " counts as 3. The main agent's automatic
        // title ("<nickname> 的 Agent") is not a typed name and is not capped.
        require(resolvedName.length <= 12 || request.lobsterType.trim().ifBlank { "main" } == "main") {
            L10n.text(R.string.error_claw_name_too_long)
        }

        // The new claw is born "completed" and has no runtime state, so applyMockLobsterStatus
        // leaves it unchanged. A blank lobsterType is stored as "main", matching the name check
        // above.
        val newClaw = ClawProfile(
            id = "lobster_${UUID.randomUUID().toString().replace("-", "").take(12)}",
            name = resolvedName,
            avatarUrl = request.avatarUrl,
            createdAt = System.currentTimeMillis(),
            status = "completed",
            botId = "mock_bot_${resolvedName}",
            pipelineId = "mock_pipe_${UUID.randomUUID().toString().take(8)}",
            lobsterType = request.lobsterType.trim().ifBlank { "main" },
        )
        // Appended to the end. Readers such as getLobsters re-sort by createdAt, so the claw still
        // shows first there.
        claws.getOrPut(userId) { mutableListOf() }.add(newClaw)
        return newClaw
    }

    /**
     * Searches every user's claw list, not only the caller's, and updates the first claw whose id
     * matches, keeping old values for blank arguments.
     */
    override suspend fun updateClaw(clawId: String, nickname: String, avatar: String): ClawProfile {
        delay(120L)
        val targetId = clawId.trim()
        require(targetId.isNotBlank()) { L10n.text(R.string.error_response_empty) }
        claws.forEach { (_, items) ->
            val index = items.indexOfFirst { it.id.trim().equals(targetId, ignoreCase = true) }
            if (index >= 0) {
                val old = items[index]
                val updated = old.copy(
                    name = nickname.trim().ifBlank { old.name },
                    avatarUrl = avatar.trim().ifBlank { old.avatarUrl },
                )
                items[index] = updated
                return updated
            }
        }
        // When no claw matches, a new profile is returned but not stored, with the main-agent
        // status from MainAgentSupport.
        return ClawProfile(
            id = targetId,
            name = nickname.trim(),
            avatarUrl = avatar.trim(),
            createdAt = System.currentTimeMillis(),
            status = MainAgentSupport.currentMainAgentStatus(),
        )
    }

    /**
     * Matches a claw by id or by botId, ignoring case. A null or blank nickname or avatar keeps
     * the old value, and when nothing matches the call simply returns.
     */
    override suspend fun updateLobsterBasicInfo(lobsterId: String, nickname: String?, avatar: String?) {
        delay(120L)
        val targetId = lobsterId.trim()
        require(targetId.isNotBlank()) { L10n.text(R.string.error_response_empty) }
        val normalizedNickname = nickname?.trim()
        val normalizedAvatar = avatar?.trim()
        claws.forEach { (_, items) ->
            val index = items.indexOfFirst {
                it.id.trim().equals(targetId, ignoreCase = true) ||
                    it.botId.trim().equals(targetId, ignoreCase = true)
            }
            if (index >= 0) {
                val old = items[index]
                val updated = old.copy(
                    name = normalizedNickname?.takeIf { it.isNotBlank() } ?: old.name,
                    avatarUrl = normalizedAvatar?.takeIf { it.isNotBlank() } ?: old.avatarUrl,
                )
                items[index] = updated
                return
            }
        }
    }

    /**
     * Seeds the user, resolves pipeline-driven statuses and returns the claws newest first. The
     * demo pair is built only when the user's list is empty after seeding.
     */
    override suspend fun getLobsters(userId: String): List<ClawProfile> {
        delay(140L)
        ensureSeedData(userId)
        val persistedClaws = claws[userId].orEmpty()
        // Each claw still "creating", or having a runtime state, gets its current status from the
        // pipeline simulation.
        val visibleClaws = persistedClaws
            .map(::applyMockLobsterStatus)
            .sortedByDescending { it.createdAt }
        if (visibleClaws.isNotEmpty()) {
            // Writing the resolved copy back means a claw that has settled keeps its final status
            // in storage, even for readers that do not resolve statuses.
            claws[userId] = visibleClaws.toMutableList()
            return visibleClaws
        }

        // No stored lobsters for this user: hand back two demo entries without persisting them.
        val now = System.currentTimeMillis()
        val demoClaws = listOf(
            ClawProfile(
                id = "demo_lobster_1",
                name = L10n.text(R.string.mock_demo_lobster_name_1),
                avatarUrl = "",
                createdAt = now - 5 * 60_000L,
                status = "completed",
                lobsterType = "agent",
            ),
            ClawProfile(
                id = "demo_lobster_2",
                name = L10n.text(R.string.mock_demo_lobster_name_2),
                avatarUrl = "",
                createdAt = now - 32 * 60_000L,
                status = "completed",
                lobsterType = "agent",
            ),
        )
        return demoClaws
    }

    /**
     * Builds the conversation list from the user's claws, demo lobsters and groups the user
     * belongs to, hides deleted ids, sorts by last activity, and marks pin and mute state.
     */
    override suspend fun getConversations(userId: String): List<Conversation> {
        delay(200)
        ensureSeedData(userId)
        val seededClaws = (claws[userId] ?: emptyList())
            .map { applyMockLobsterStatus(it) }
            .sortedByDescending { it.createdAt }
        // Same write-back as getLobsters, so listing conversations also persists settled claw
        // statuses.
        claws[userId] = seededClaws.toMutableList()
        val lobsterConversations = seededClaws.map { claw ->
            val lastMessage = messages[claw.id]?.lastOrNull()
            val status = LobsterStatus.normalize(claw.status)
            Conversation(
                id = claw.id,
                clawName = if (AuthState.clawId().trim().equals(claw.id.trim(), ignoreCase = true)) {
                    MainAgentSupport.displayAgentTitle(claw.name, fallback = claw.name)
                } else {
                    claw.name
                },
                clawAvatar = claw.avatarUrl,
                lastMessage = when (status) {
                    "creating" -> L10n.text(R.string.pages_conversationlist_lobster_creating)
                    "inactive" -> L10n.text(R.string.pages_conversationlist_lobster_inactive)
                    "failed" -> L10n.text(R.string.pages_conversationlist_lobster_failed)
                    "deleted" -> L10n.text(R.string.pages_conversationlist_lobster_deleted)
                    else -> lastMessage?.summaryText ?: L10n.text(R.string.pages_conversationlist_lobster_default_message)
                },
                lastMessageTime = lastMessage?.timestamp ?: claw.createdAt,
                unreadCount = if (status == "completed") {
                    resolveMockUnreadCount(
                        userId = userId,
                        conversationId = claw.id,
                        conversationType = ConversationType.LOBSTER
                    )
                } else {
                    0
                },
                conversationType = ConversationType.LOBSTER,
                lobsterStatus = status
            )
        }.filterNot { it.id in deletedConversations }

        val merged = lobsterConversations.toMutableList()
        // Top up with demo lobsters so the list always shows at least two entries
        if (merged.size < 2) {
            val demoPool = demoLobsterConversations()
            val existingIds = merged.map { it.id }.toSet()
            val addCount = 2 - merged.size
            val extras = demoPool.filter { it.id !in existingIds }.take(addCount)
            merged += extras
            merged.removeAll { it.id in deletedConversations }
        }

        // Groups are included only when the user is in their member list. Each shows a fixed
        // "group chat" label as its last message.
        val groupConversations = groupsById.values
            .asSequence()
            .filter { group -> group.members.any { it.userId == userId } }
            .map { group ->
                Conversation(
                    id = group.id,
                    clawName = group.name,
                    clawAvatar = group.avatar,
                    lastMessage = "群聊",
                    lastMessageTime = runCatching { Instant.parse(group.updatedAt).toEpochMilli() }.getOrDefault(0L),
                    unreadCount = resolveMockUnreadCount(
                        userId = userId,
                        conversationId = group.id,
                        conversationType = ConversationType.GROUP
                    ),
                    conversationType = ConversationType.GROUP,
                    lobsterStatus = ""
                )
            }
            .filterNot { it.id in deletedConversations }
            .toList()

        // Lobster and group conversations are interleaved purely by timestamp, newest first. The pin
        // and mute states recorded by pinConversation/muteConversation are carried on each entry.
        return (merged + groupConversations).sortedByDescending { it.lastMessageTime }
            .map { it.copy(isPinned = it.id in pinnedConversations, isMuted = it.id in mutedConversations) }
    }

    /**
     * Seeds first so new users see their two demo groups. Ordering compares updatedAt as strings,
     * which for Instant.toString output follows time order.
     */
    override suspend fun getGroups(userId: String): List<GroupInfo> {
        delay(180)
        ensureSeedData(userId)
        return groupsById.values
            .filter { group -> group.members.any { it.userId == userId } }
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Creates a group owned by the user, with the user's friends from memberIds as members. Ids
     * that are not friends are skipped without an error.
     */
    override suspend fun createGroup(
        userId: String,
        name: String,
        memberIds: List<String>,
        type: GroupType
    ): GroupInfo {
        delay(260)
        ensureSeedData(userId)
        // ensureSeedData above has just created any missing user, so this lookup succeeds for
        // every id passed in.
        val owner = users[userId] ?: error(L10n.text(R.string.error_user_not_found))
        val friends = friendsByUser[userId] ?: emptyList()
        val groupId = "group_${UUID.randomUUID().toString().replace("-", "").take(10)}"
        val members = mutableListOf(
            GroupMember(
                id = "gm_${UUID.randomUUID().toString().take(8)}",
                userId = owner.id,
                userCode = owner.id,
                groupId = groupId,
                nickname = owner.nickname,
                avatar = owner.avatar,
                role = "owner",
                joinedAt = nowIso()
            )
        )

        // Only friends of the creator can be added as members
        memberIds.distinct().forEach { memberId ->
            val friend = friends.firstOrNull { it.userId == memberId } ?: return@forEach
            members += GroupMember(
                id = "gm_${UUID.randomUUID().toString().take(8)}",
                userId = friend.userId,
                userCode = friend.userCode.ifBlank { friend.userId },
                groupId = groupId,
                nickname = friend.nickname,
                avatar = friend.avatar,
                role = "member",
                joinedAt = nowIso()
            )
        }

        // The avatar is the first character of the trimmed name, so "Team" gets "T", and a blank
        // name uses the default name and a fixed avatar character.
        val group = GroupInfo(
            id = groupId,
            name = name.trim().ifBlank { "新群聊" },
            avatar = name.trim().take(1).ifBlank { "群" },
            ownerId = owner.id,
            memberCount = members.size,
            groupType = type,
            imGroupId = "im_$groupId",
            description = "",
            members = members
        )
        // Stored by id only; nothing ties the group to the owner apart from ownerId and the member
        // entry.
        groupsById[groupId] = group
        return group
    }

    /**
     * Returns any group by id without checking membership, and throws IllegalStateException when
     * the id is unknown.
     */
    override suspend fun getGroupInfo(userId: String, groupId: String): GroupInfo {
        delay(100)
        ensureSeedData(userId)
        return groupsById[groupId] ?: error("群不存在")
    }

    /**
     * An unknown group gives an empty list rather than an error.
     */
    override suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> {
        delay(100)
        ensureSeedData(userId)
        return groupsById[groupId]?.members ?: emptyList()
    }

    /**
     * The invite id is treated as the inviter's user id. Unknown or blank ids leave the inviter's
     * name and avatar empty instead of failing.
     */
    override suspend fun getGroupInviteInfo(groupId: String, inviteId: String): GroupInviteInfo {
        delay(100)
        val group = groupsById[groupId] ?: throw IllegalStateException("该群不存在")
        val inviter = inviteId.trim().takeIf { it.isNotBlank() }?.let { users[it] }
        return GroupInviteInfo(
            name = group.name,
            avatar = group.avatarUrl.ifBlank { group.avatar },
            inviterName = inviter?.nickname.orEmpty(),
            inviterAvatar = inviter?.avatar.orEmpty()
        )
    }

    /**
     * Joins the logged-in user to a group through an inviter who is already a member. The checks
     * run in order: login, group exists, inviter given, inviter is not self, inviter is a member,
     * user not yet in the group, user exists.
     */
    override suspend fun joinGroupByInvite(groupId: String, inviterId: String): GroupInviteJoinResult {
        delay(140)
        val currentUserId = AuthState.userId().trim()
        require(currentUserId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint).toString() }
        val group = groupsById[groupId] ?: throw IllegalStateException("该群不存在")
        require(inviterId.isNotBlank()) { "邀请人ID不能为空" }
        require(inviterId != currentUserId) { "邀请人不能是当前用户" }
        val inviterIsMember = group.members.any { it.userId == inviterId }
        require(inviterIsMember) { "邀请人不是该群成员" }
        val alreadyExists = group.members.any { it.userId == currentUserId }
        // check throws IllegalStateException for a repeat join, while the inviter checks above
        // throw IllegalArgumentException.
        check(!alreadyExists) { "用户已经在群中" }
        val currentUser = users[currentUserId] ?: throw IllegalStateException(L10n.text(R.string.error_user_not_found).toString())

        val updatedMembers = group.members + GroupMember(
            id = "gm_${UUID.randomUUID().toString().take(8)}",
            groupId = groupId,
            userId = currentUserId,
            userCode = currentUserId,
            nickname = currentUser.nickname,
            avatar = currentUser.avatar,
            role = "member",
            joinedAt = nowIso()
        )

        // memberCount is recomputed from the new list, so it stays equal to members.size.
        groupsById[groupId] = group.copy(
            memberCount = updatedMembers.size,
            members = updatedMembers,
            updatedAt = nowIso()
        )

        return GroupInviteJoinResult(message = "入群成功")
    }

    /**
     * Adds the requester's friends who are not yet members. Ids already in the group, or not among
     * the requester's friends, are skipped without an error.
     */
    override suspend fun addGroupMembers(userId: String, groupId: String, memberIds: List<String>) {
        delay(140)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        val friends = friendsByUser[userId].orEmpty()
        val updatedMembers = group.members.toMutableList()

        // Only friends of the requesting user who are not yet members get added
        for (memberUserId in memberIds.distinct()) {
            if (updatedMembers.any { it.userId == memberUserId }) continue
            val candidate = friends.firstOrNull { it.userId == memberUserId } ?: continue
            updatedMembers.add(
                GroupMember(
                    id = "gm_${UUID.randomUUID().toString().take(8)}",
                    groupId = groupId,
                    userId = candidate.userId,
                    userCode = candidate.userCode.ifBlank { candidate.userId },
                    nickname = candidate.nickname,
                    avatar = candidate.avatar,
                    role = "member",
                    joinedAt = nowIso()
                )
            )
        }

        groupsById[groupId] = group.copy(
            memberCount = updatedMembers.size,
            members = updatedMembers,
            updatedAt = nowIso()
        )
    }

    /**
     * Only the owner can remove; any other operator is ignored without an error. An unknown user
     * id leaves the members unchanged, but updatedAt still moves forward.
     */
    override suspend fun removeGroupMember(operatorId: String, groupId: String, userId: String) {
        delay(140)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        if (group.ownerId != operatorId) {
            return
        }

        val updatedMembers = group.members.filterNot { it.userId == userId }
        groupsById[groupId] = group.copy(
            memberCount = updatedMembers.size,
            members = updatedMembers,
            updatedAt = nowIso()
        )
    }

    /**
     * A blank name keeps the old name and avatar; otherwise the avatar follows the new name's
     * first character.
     */
    override suspend fun updateGroupName(userId: String, groupId: String, name: String) {
        delay(120)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        groupsById[groupId] = group.copy(
            name = name.trim().ifBlank { group.name },
            avatar = name.trim().take(1).ifBlank { group.avatar },
            updatedAt = nowIso()
        )
    }

    /**
     * Only the owner may dismiss; on success both the group and its message history are removed.
     */
    override suspend fun dismissGroup(operatorId: String, groupId: String) {
        delay(120)
        val group = groupsById[groupId] ?: throw IllegalStateException("群不存在")
        check(group.ownerId == operatorId) { "仅群主可解散群聊" }
        groupsById.remove(groupId)
        messages.remove(groupId)
    }

    /**
     * Any user id, including the owner's, is filtered out. An id that is not a member leaves the
     * list as it was but still moves updatedAt forward.
     */
    override suspend fun leaveGroup(userId: String, groupId: String) {
        delay(120)
        val group = groupsById[groupId] ?: error("\u7fa4\u4e0d\u5b58\u5728")
        val members = group.members.filterNot { it.userId == userId }
        groupsById[groupId] = group.copy(memberCount = members.size, updatedAt = nowIso(), members = members)
    }

    /**
     * toList returns a snapshot, so replies appended later do not change a list the caller already
     * holds.
     */
    override suspend fun getMessages(conversationId: String, conversationType: ConversationType): List<Message> {
        delay(120)
        return messages[conversationId]?.toList().orEmpty()
    }

    /**
     * Stores the user's trimmed text, with an optional quoted stub, in the conversation's list,
     * then starts the simulated reply in the background.
     */
    override suspend fun sendMessage(
        conversationId: String,
        userId: String,
        content: String,
        quotedMessageId: String?,
        quotedSenderUserId: String?,
        quotedPreview: String?,
    ): Message {
        delay(110)
        val text = content.trim()
        require(text.isNotBlank()) { L10n.text(R.string.error_message_empty) }
        val message = Message(
            id = UUID.randomUUID().toString(),
            conversationId = conversationId,
            content = text,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            quotedMessageId = quotedMessageId?.trim()?.takeIf { it.isNotBlank() },
            quotedMessage = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let {
                // The quote is rebuilt from the preview text the caller passes, not looked up in
                // history. Its sender counts as USER only when the quoted sender id equals the
                // sending user.
                Message(
                    id = it,
                    conversationId = conversationId,
                    content = quotedPreview?.trim().orEmpty(),
                    sender = if (quotedSenderUserId == userId) MessageSenderType.USER else MessageSenderType.CLAW,
                    timestamp = System.currentTimeMillis(),
                    status = MessageStatus.SENT,
                    type = MessageType.TEXT,
                    senderDisplayName = quotedSenderUserId?.trim().orEmpty().ifBlank { "\u6210\u5458" }
                )
            }
        )
        // The list object is handed to the reply coroutine below. If the conversation's entry is
        // removed before the reply arrives, the reply goes to this detached list and getMessages
        // does not see it.
        val list = messages.getOrPut(conversationId) { mutableListOf() }
        list.add(message)
        // A fresh scope per call, not tied to the caller, so the reply runs after this method
        // returns and is not cancelled with the caller's scope.
        val scope = CoroutineScope(Dispatchers.Default)
        // Simulated assistant reply after a short delay
        scope.launch { sendMessageReply(userId, conversationId, list) }
        return message
    }

    /**
     * Same flow as sendMessage, storing under the group id and launching the group reply helper
     * with the sent text.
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
        delay(100)
        val text = content.trim()
        require(text.isNotBlank()) { L10n.text(R.string.error_message_empty) }
        val message = Message(
            id = UUID.randomUUID().toString(),
            conversationId = groupId,
            content = text,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            quotedMessageId = quotedMessageId?.trim()?.takeIf { it.isNotBlank() },
            quotedMessage = quotedMessageId?.trim()?.takeIf { it.isNotBlank() }?.let {
                Message(
                    id = it,
                    conversationId = groupId,
                    content = quotedPreview?.trim().orEmpty(),
                    sender = if (quotedSenderUserId == userId) MessageSenderType.USER else MessageSenderType.CLAW,
                    timestamp = System.currentTimeMillis(),
                    status = MessageStatus.SENT,
                    type = MessageType.TEXT,
                    senderDisplayName = quotedSenderUserId?.trim().orEmpty().ifBlank { "\u6210\u5458" }
                )
            }
        )
        val list = messages.getOrPut(groupId) { mutableListOf() }
        list.add(message)
        val scope = CoroutineScope(Dispatchers.Default)
        // Simulated group reply echoing the sent text
        scope.launch { sendGroupTextReply(groupId, text, list, userId) }
        return message
    }

    /**
     * The sent message reuses the draft's clientMessageId, so it takes the place of the local
     * placeholder with the same id.
     */
    override suspend fun sendMediaMessage(
        conversationId: String,
        userId: String,
        draft: LocalMediaDraft,
    ): Message {
        // Takes longer than the group variant, 320 ms against 280 ms.
        delay(320)
        val message = buildMockMediaMessage(conversationId, draft)
        val list = messages.getOrPut(conversationId) { mutableListOf() }
        // Drop the local placeholder for this draft before adding the sent message
        list.removeAll { it.id == draft.clientMessageId }
        list.add(message)
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { sendMediaReply(conversationId, draft, list) }
        return message
    }

    override suspend fun sendGroupMediaMessage(
        groupId: String,
        userId: String,
        draft: LocalMediaDraft,
    ): Message {
        delay(280)
        val message = buildMockMediaMessage(groupId, draft)
        val list = messages.getOrPut(groupId) { mutableListOf() }
        // Drop the local placeholder for this draft before adding the sent message
        list.removeAll { it.id == draft.clientMessageId }
        list.add(message)
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch { sendGroupMediaReply(groupId, draft, list, userId) }
        return message
    }

    /**
     * Seeds first, so a new user gets three demo friends. The stored list itself is returned.
     */
    override suspend fun getFriends(userId: String): List<Friend> {
        delay(120)
        ensureSeedData(userId)
        return friendsByUser[userId] ?: emptyList()
    }

    /**
     * Matches the exact user id in a fixed order: the caller as "self", then a friend, then any
     * known user as "stranger". Blank queries and misses return null.
     */
    override suspend fun searchUser(userId: String, query: String): UserSearchResult? {
        delay(120)
        ensureSeedData(userId)
        val normalized = query.trim()
        if (normalized.isBlank()) return null
        if (normalized.equals(userId, ignoreCase = true)) {
            // getProfile throws for unknown ids; runCatching turns that into null, so the result
            // falls back to the bare user id.
            val self: UserProfile? = runCatching { getProfile(userId) }.getOrNull()
            return UserSearchResult(
                userId = userId,
                userCode = self?.userCode?.takeIf { it.isNotBlank() } ?: userId,
                nickname = self?.nickname.orEmpty().ifBlank { self?.userCode?.takeIf { it.isNotBlank() } ?: userId },
                avatar = self?.avatar.orEmpty(),
                relation = "self"
            )
        }
        // Friends match ignoring case, while the users lookup below needs the exact case.
        val existingFriend = friendsByUser[userId].orEmpty().firstOrNull {
            it.userId.equals(normalized, ignoreCase = true)
        }
        if (existingFriend != null) {
            return UserSearchResult(
                userId = existingFriend.userId,
                userCode = existingFriend.userCode.ifBlank { existingFriend.userId },
                nickname = existingFriend.nickname.ifBlank { existingFriend.userCode.ifBlank { existingFriend.userId } },
                avatar = existingFriend.avatar,
                relation = "friend"
            )
        }
        val strangerUser = users[normalized]
        if (strangerUser != null) {
            return UserSearchResult(
                userId = strangerUser.id,
                userCode = strangerUser.id,
                nickname = strangerUser.nickname.ifBlank { strangerUser.id },
                avatar = strangerUser.avatar,
                relation = "stranger"
            )
        }
        return null
    }

    /**
     * Matches uploaded phone numbers against users whose id is "user_" plus eleven digits, and
     * tags each match as friend or stranger.
     */
    override suspend fun getRegisteredContacts(userId: String, phoneList: List<String>): List<UserSearchResult> {
        delay(140)
        ensureSeedData(userId)
        val currentUserId = userId.trim()
        // Only digits are kept and a 13-digit number starting with 86 loses the country code, so
        // "+86 138-0000-0000" becomes "13800000000" and matches "user_13800000000". Entries with
        // no digits are dropped, and duplicates collapse in the set.
        val uploadedPhones = phoneList
            .asSequence()
            .map { it.filter(Char::isDigit) }
            .map { if (it.length == 13 && it.startsWith("86")) it.substring(2) else it }
            .filter { it.isNotEmpty() }
            .toSet()
        if (uploadedPhones.isEmpty()) return emptyList()
        val existingFriendIds = friendsByUser[currentUserId]
            .orEmpty()
            .map { it.userId.lowercase(Locale.ROOT) }
            .toSet()
        // The caller is left out, whatever the case of the id.
        return users.values.asSequence()
            .filter { !it.id.equals(currentUserId, ignoreCase = true) }
            .mapNotNull { user ->
                // Mock users registered by phone use the id "user_<phone>"
                val phone = user.id.removePrefix("user_")
                if (phone !in uploadedPhones) return@mapNotNull null
                UserSearchResult(
                    userId = user.id,
                    userCode = user.id,
                    nickname = user.nickname.ifBlank { user.id },
                    avatar = user.avatar,
                    phone = phone,
                    relation = if (user.id.lowercase(Locale.ROOT) in existingFriendIds) "friend" else "stranger"
                )
            }
            .toList()
    }

    override suspend fun sendFriendRequest(userId: String, friendId: String, message: String, source: String) {
        delay(180)
        ensureSeedData(userId)
        val friends = friendsByUser.getOrPut(userId) { mutableListOf() }
        if (friends.any { it.userId == friendId }) return
        friends.add(
            0,
            Friend(
                id = "friend_${UUID.randomUUID().toString().take(8)}",
                userId = friendId,
                userCode = friendId,
                nickname = friendId.takeLast(6),
                avatar = friendId.takeLast(1))
        )
        val todos = todosByUser.getOrPut(userId) { mutableListOf() }
        todos.add(
            0,
            TodoItem(
                id = "todo_${UUID.randomUUID().toString().take(8)}",
                title = "好友请求已发送",
                content = "已向 $friendId 发送好友申请",
                type = TodoType.SYSTEM_NOTICE,
                status = TodoStatus.PENDING,
                userId = userId,
                relatedId = friendId,
                relatedUserId = friendId,
                createdAt = nowIso(),
                actions = listOf(TodoAction(action = "ignore", label = "知道了", style = "default"))
            )
        )
    }

    /**
     * Only trimming is done here, so "+86…" or spaced numbers are rejected. Valid numbers map to
     * the same "user_<phone>" id that login creates.
     */
    override suspend fun sendFriendRequestByPhone(userId: String, phone: String, message: String, source: String) {
        val normalizedPhone = phone.trim()
        require(normalizedPhone.matches(Regex("^\\d{11}$"))) { L10n.text(R.string.error_invalid_phone) }
        sendFriendRequest(userId, "user_$normalizedPhone", message, source)
    }

    /**
     * A non-blank remark also replaces the nickname, so the earlier nickname is lost. A blank
     * remark clears the remark and keeps the nickname.
     */
    override suspend fun updateFriendRemark(userId: String, friendId: String, remark: String) {
        delay(100)
        val friends = friendsByUser.getOrPut(userId) { mutableListOf() }
        val index = friends.indexOfFirst { it.userId == friendId }
        if (index >= 0) {
            friends[index] = friends[index].copy(
                remark = remark.trim(),
                nickname = remark.trim().ifBlank { friends[index].nickname }
            )
        }
    }

    override suspend fun getTodos(userId: String, status: TodoStatus?, type: TodoType?): List<TodoItem> {
        delay(140)
        ensureSeedData(userId)
        return todosByUser[userId].orEmpty().filter {
            (status == null || it.status == status) && (type == null || it.type == type)
        }
    }

    override suspend fun handleTodo(userId: String, todoId: String, action: String) {
        delay(120)
        val list = todosByUser.getOrPut(userId) { mutableListOf() }
        val index = list.indexOfFirst { it.id == todoId }
        if (index < 0) return
        val handled = list[index].copy(
            status = when (action.trim().lowercase(Locale.ROOT)) {
                "ignore", "reject" -> TodoStatus.IGNORED
                else -> TodoStatus.COMPLETED
            },
            actions = emptyList()
        )
        list[index] = handled

        // This comparison does not trim, so a friend is added only when the action is exactly
        // "accept", in any letter case.
        if (handled.type == TodoType.FRIEND_REQUEST && action.equals("accept", ignoreCase = true)) {
            val friendList = friendsByUser.getOrPut(userId) { mutableListOf() }
            if (!friendList.any { it.userId == handled.relatedUserId }) {
                // A request with a blank related user is completed without adding a friend.
                if (handled.relatedUserId.isNotBlank()) {
                    val generatedId = "friend_${UUID.randomUUID().toString().take(8)}"
                    friendList.add(
                        0,
                        Friend(
                            id = generatedId,
                            userId = handled.relatedUserId,
                            nickname = handled.relatedUserId,
                            avatar = handled.relatedUserAvatar.ifBlank { "友" },
                            lobsterStatus = "real"
                        )
                    )
                }
            }
        }
    }

    /**
     * An unknown id removes nothing; getOrPut still creates an empty list for a user who had none.
     */
    override suspend fun deleteTodo(userId: String, todoId: String) {
        delay(80)
        val list = todosByUser.getOrPut(userId) { mutableListOf() }
        list.removeAll { it.id == todoId }
    }

    override suspend fun getPendingTodoCount(userId: String): Int {
        delay(80)
        return todosByUser[userId].orEmpty().count { it.status == TodoStatus.PENDING }
    }

    /**
     * Removes the claw from this user's list and its message history, keyed by the claw id.
     */
    override suspend fun deleteLobster(userId: String, lobsterId: String) {
        delay(200)
        claws[userId]?.removeAll { it.id == lobsterId }
        messages.remove(lobsterId)
    }

    override suspend fun deleteFriend(userId: String, friendId: String) {
        delay(120)
        friendsByUser[userId]?.removeAll { it.userId == friendId }
    }

    /**
     * Turns the repository's market agents into templates, filtered by category. A blank category,
     * or one of the three "recommended" names, returns every agent.
     */
    override suspend fun getPublicAgents(categoryName: String): List<PublicAgentTemplate> {
        delay(120)
        val normalizedCategory = categoryName.trim().lowercase(Locale.ROOT)
        val shouldFilterByCategory = normalizedCategory.isNotBlank() &&
            normalizedCategory !in setOf("推荐", "recommended", "recommend")
        return FeatureMockRepository.listAgents()
            .mapIndexedNotNull { index, agent: MarketAgent ->
                val matchCategory = !shouldFilterByCategory ||
                    agent.category.value.trim().lowercase(Locale.ROOT) == normalizedCategory
                // The index belongs to the unfiltered list, so ids keep their repository
                // positions: if positions 0 and 2 match, the ids are 1 and 3.
                if (!matchCategory) return@mapIndexedNotNull null
                PublicAgentTemplate(
                    id = index + 1,
                    name = agent.name,
                    description = agent.description,
                    enabled = true,
                    agentId = agent.id.ifBlank { "agent_${index + 1}" },
                    byNickname = agent.creator,
                    category = agent.category.value,
                    identity = PublicAgentIdentity(
                        name = agent.avatar.ifBlank { agent.name.take(1) }),
                    avatar = agent.avatar.ifBlank { agent.name.take(1) },
                    claimCount = agent.addedCount,
                    quickCommands = agent.capabilities.take(3)
                )
            }
    }

    /**
     * Example: 25 matches at size 10 give items 20 to 25 on page 3. On page 4, start is 30,
     * clamped to 25, so the page is empty.
     */
    override suspend fun getPublicAgentPage(
        page: Int,
        pageSize: Int,
        categoryName: String,
    ): PublicAgentPage {
        delay(120)
        val filtered = getPublicAgents(categoryName)
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val start = ((safePage - 1) * safePageSize).coerceAtMost(filtered.size)
        val end = (start + safePageSize).coerceAtMost(filtered.size)
        return PublicAgentPage(
            items = filtered.subList(start, end),
            total = filtered.size,
            page = safePage,
            pageSize = safePageSize,
        )
    }

    /**
     * Categories appear in the order of their first agent, with blanks dropped and duplicates
     * removed.
     */
    override suspend fun getPublicAgentCategories(): List<String> {
        delay(60)
        return getPublicAgents()
            .map { it.category.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    /**
     * Positional arguments: id, name, description, then enabled set to true for every team.
     */
    override suspend fun getPublicTeams(): List<PublicTeamTemplate> {
        delay(120)
        return FeatureMockRepository.listAgentTeams().map { team ->
            PublicTeamTemplate(
                team.id,
                team.name,
                team.description,
                true,
                memberAgents = team.members.map { member ->
                    PublicTeamTemplateMember(member.agentId, member.name)
                },
            )
        }
    }

    /**
     * Filters teams by tag, ignoring case, and turns them into paged templates. Ids are 1-based
     * positions after filtering, so the same team can get different ids under different
     * categories.
     */
    override suspend fun getPublicGroups(
        page: Int,
        pageSize: Int,
        category: String,
    ): PublicGroupPage {
        delay(120)
        val normalizedCategory = category.trim()
        val all =
            FeatureMockRepository.listAgentTeams()
                .filter { team ->
                    normalizedCategory.isBlank() ||
                        team.tags.any { it.equals(normalizedCategory, ignoreCase = true) }
                }
                .mapIndexed { index, team ->
                    PublicGroupTemplate(
                        id = (index + 1).toString(),
                        name = team.name,
                        description = team.description,
                        category = team.tags.firstOrNull().orEmpty(),
                        icon = team.avatar,
                        avatarUrl = team.avatar,
                        enabled = team.enabled,
                        isRecommended = index < 6,
                        joinCount = team.claimedCount.takeIf { it > 0 } ?: (index * 96 + 658),
                        memberAgents =
                            team.members.mapIndexed { memberIndex, member ->
                                PublicGroupAgentTemplate(
                                    id = memberIndex + 1,
                                    agentId = member.agentId,
                                    name = member.name,
                                    description = member.responsibility,
                                    avatarUrl = member.avatar,
                                    isGroupChatHost = memberIndex == 0,
                                )
                            },
                        isJoined = team.claimed,
                        joinedGroupId = "",
                    )
                }
        val safePage = page.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        val start = ((safePage - 1) * safePageSize).coerceAtMost(all.size)
        val end = (start + safePageSize).coerceAtMost(all.size)
        return PublicGroupPage(
            items = all.subList(start, end),
            total = all.size,
            page = safePage,
            pageSize = safePageSize,
        )
    }

    /**
     * Resolves the group name and creates a new public group owned by the user each time it is
     * called; alreadyClaimed is false and groupStatus is "completed" on every call.
     */
    override suspend fun claimPublicGroup(
        publicGroupId: String,
        groupName: String,
        retryFailed: Boolean,
    ): ClaimPublicGroupResult {
        delay(220)
        // Falls back to PreferenceManager's user id when AuthState has none.
        val userId = AuthState.userId().trim().ifBlank { currentMockUserId() }
        // Looked up with a blank category, so publicGroupId is a position in the full list; groups
        // past the fiftieth are not found, and the fallback name is used.
        val template = getPublicGroups(1, 50, "").items.firstOrNull { it.id == publicGroupId.trim() }
        val resolvedName = groupName.trim().ifBlank { template?.name ?: "AI 群聊" }
        val group =
            createGroup(
                userId = userId,
                name = resolvedName,
                memberIds = emptyList(),
                type = GroupType.PUBLIC,
            )
        return ClaimPublicGroupResult(
            groupId = group.id,
            groupName = group.name,
            publicGroupId = publicGroupId.trim(),
            alreadyClaimed = false,
            groupStatus = "completed",
            imGroupId = group.imGroupId,
        )
    }

    /**
     * At least one query is returned, and at most the six listed, whatever num is asked for.
     */
    override suspend fun recommendSmartGroupQueries(
        userId: String,
        num: Int,
    ): List<SmartGroupQuery> {
        delay(120)
        return listOf(
            "孩子高考志愿怎么报",
            "让古人聊聊该不该裸辞",
            "小红书账号怎么起步",
            "两个 offer 怎么选",
            "帮我评审 AI 群聊创建流程",
            "复盘这段暧昧是不是我想多了",
        ).take(num.coerceAtLeast(1)).map { SmartGroupQuery(it) }
    }

    // ============ Claw (虾) 数据 ============



    override suspend fun recommendSmartGroup(
        userId: String,
        query: String,
        num: Int
    ): List<SmartGroupRecommendation> {
        delay(260)
        val normalizedQuery = query.trim()
        val defaultRole = "\u4e13\u5bb6"
        val moderatorRole = "\u4e3b\u6301"
        // Agents in the moderator role get the moderator tag; every other role gets the default
        // tag.
        fun agent(
            id: Int,
            name: String,
            description: String,
            role: String
        ) = if (role == moderatorRole) {
            SmartGroupAgent(
                id = id,
                name = name,
                description = description,
                role = role,
                tag = moderatorRole
            )
        } else {
            SmartGroupAgent(
                id = id,
                name = name,
                description = description,
                role = role,
                tag = defaultRole)
        }

        val groups = listOf(
            SmartGroupRecommendation(
                groupName = "\u8df3\u69fd\u51b3\u7b56\u5706\u684c",
                recommendation = "\u8fd9\u4e2a\u4e3b\u9898\u9700\u8981\u540c\u65f6\u770b\u673a\u4f1a\u3001\u627f\u8bfa\u3001\u8001\u677f\u98ce\u683c\u548c\u5408\u540c\u98ce\u9669\u3002",
                hostAgentId = 101,
                agents = listOf(
                    agent(101, "\u7fa4\u804a\u4e3b\u6301\u4eba", "\u63a7\u5236\u8ba8\u8bba\u8282\u594f\uff0c\u62c6\u9009\u62e9\u7ef4\u5ea6", moderatorRole),
                    agent(102, "\u5168\u80fd\u62db\u8058\u4e13\u5bb6", "\u5224\u65ad\u5c97\u4f4d\u6210\u957f\u548c\u5e02\u573a\u673a\u4f1a", "\u62db\u8058\u89c6\u89d2"),
                    agent(103, "\u753b\u997c\u9274\u5b9a\u5e08", "\u5224\u65ad offer \u627f\u8bfa\u542b\u91d1\u91cf", "\u98ce\u9669\u89c6\u89d2"),
                    agent(104, "\u5408\u540c\u98ce\u9669\u626b\u63cf\u5458", "\u68c0\u67e5\u5408\u540c\u548c\u8bd5\u7528\u671f\u98ce\u9669", "\u6cd5\u52a1\u89c6\u89d2")
                )
            ),
            SmartGroupRecommendation(
                groupName = if (normalizedQuery.contains("\u53e4\u4eba")) "\u53e4\u4eba\u5f00\u6760\u8fa9\u8bba\u8d5b" else "\u4ea7\u54c1\u65b9\u6848\u8bc4\u5ba1\u4f1a",
                recommendation = "\u8fd9\u5c40\u9002\u5408\u7528\u591a\u89c6\u89d2\u78b0\u649e\uff0c\u5148\u62c6\u95ee\u9898\uff0c\u518d\u7531\u4e3b\u6301\u6536\u675f\u7ed3\u8bba\u3002",
                hostAgentId = 201,
                agents = listOf(
                    agent(201, "\u5706\u684c\u4e3b\u6301\u4eba", "\u63a8\u8fdb\u8bae\u9898\u5e76\u6536\u675f\u7ed3\u8bba", moderatorRole),
                    agent(202, "\u7528\u6237\u7814\u7a76\u5458", "\u4ece\u7528\u6237\u52a8\u673a\u548c\u963b\u529b\u5224\u65ad", "\u7528\u6237\u89c6\u89d2"),
                    agent(203, "\u6280\u672f\u65b9\u6848\u8fa9\u624b", "\u8bc4\u4f30\u5b9e\u73b0\u6210\u672c\u548c\u8fb9\u754c", "\u6280\u672f\u89c6\u89d2"),
                    agent(204, "\u98ce\u9669\u6311\u523a\u5b98", "\u4e13\u95e8\u6307\u51fa\u6f5c\u5728\u98ce\u9669", "\u53cd\u65b9\u89c6\u89d2")
                )
            )
        )
        // num below 1 still returns one recommendation, and anything above 2 returns both.
        return groups.take(num.coerceAtLeast(1))
    }

    /**
     * Creates a plain public group owned by the user, with no members besides the owner. Only the
     * group name comes from the request.
     */
    override suspend fun createSmartGroup(
        userId: String,
        query: String,
        groupName: String,
        hostAgentId: Int,
        agents: List<SmartGroupAgent>
    ): SmartGroupCreateResult {
        delay(260)
        val trimmedOwnerId = userId.trim()
        val recommendedName = groupName.trim().ifBlank { "AI \u7fa4\u804a" }
        val info = createGroup(
            userId = trimmedOwnerId,
            name = recommendedName,
            memberIds = emptyList(),
            type = GroupType.PUBLIC
        )
        return SmartGroupCreateResult(
            groupId = info.id,
            groupName = info.name,
            imGroupId = info.imGroupId
        )
    }

    // ============ 公共 Agent 数据 ============

    override suspend fun createPublicAgentClaw(
        userId: String,
        publicAgentId: Int,
        name: String,
        avatarUrl: String
    ): ClawProfile {
        delay(220)

        // 模拟后端规则：邮箱登录用户需要先绑定手机号
        val profile = getProfile(userId)
        if (profile.email.trim().isNotBlank() && profile.phone.trim().isBlank()) {
            throw IllegalStateException(L10n.text(R.string.error_phone_not_bound))
        }

        val normalizedName = name.trim()
        val agentName = when {
            normalizedName.isNotBlank() -> normalizedName
            else -> {
                // 如果没有显式名字，先取公共 Agent 模板名，找不到再用 id 生成一个占位名
                getPublicAgents().firstOrNull { it.id == publicAgentId }?.identity?.name
                    ?: "Agent_$publicAgentId"
            }
        }
        // A blank avatar becomes the first character of the agent name.
        val normalizedAvatar = avatarUrl.trim().ifBlank { agentName.take(1) }
        val now = System.currentTimeMillis()
        val pipelineId = "mock_pipe_public_${UUID.randomUUID().toString().take(8)}"
        // Each call takes the next scenario: the first claw fails after 6 s, the second goes
        // inactive after 9 s, the third completes after 3 s, the fourth after 15 s, and the fifth
        // starts the cycle again.
        val deployScenario = nextPublicAgentDeployScenario()
        // The state is stored before the claw, so the claw's first status lookup finds the chosen
        // scenario instead of the default one.
        pipelineRuntimeStateById[pipelineId] = MockPipelineRuntimeState(
            now,
            deployScenario.settleDelayMs,
            deployScenario.finalStatus
        )
        // The claw starts as "creating". applyMockLobsterStatus moves it to the scenario's final
        // status once the delay has passed.
        val claw = ClawProfile(
            id = "lobster_${UUID.randomUUID().toString().replace("-", "").take(12)}",
            name = agentName,
            avatarUrl = normalizedAvatar,
            createdAt = now,
            status = "creating",
            botId = "mock_bot_public_${publicAgentId}_${UUID.randomUUID().toString().take(6)}",
            pipelineId = pipelineId,
            lobsterType = "agent",
            publicAgentId = publicAgentId,
        )
        claws.getOrPut(userId) { mutableListOf() }.add(claw)
        return claw
    }

    /**
     * Returns an empty detail for a blank id, a missing login or an unknown claw. Quick commands
     * are always empty, because updateMockSharedAgent does not keep them.
     */
    override suspend fun getShareAgentDetail(agentId: String): ShareAgentDetail {
        delay(120)
        val normalizedAgentId = agentId.trim()
        if (normalizedAgentId.isBlank()) return ShareAgentDetail()
        val currentUserId = AuthState.userId().trim()
        if (currentUserId.isBlank()) return ShareAgentDetail()
        val claw = claws[currentUserId]
            .orEmpty()
            .firstOrNull { it.id.trim().equals(normalizedAgentId, ignoreCase = true) }
            ?: return ShareAgentDetail()
        return ShareAgentDetail(
            description = claw.description.trim(),
            quickCommands = emptyList()
        )
    }

    /**
     * Publishing goes through the shared update with createIfNeeded set, so a never-published claw
     * gets its public id here.
     */
    override suspend fun shareAgent(request: ShareAgentSubmitRequest) {
        delay(180)
        updateMockSharedAgent(
            request = UpdateShareAgentRequest(
                agentId = request.agentId,
                name = request.name,
                description = request.description,
                avatarUrl = request.avatarUrl,
                quickCommands = request.quickCommands,
                publishStatus = "published"
            ),
            createIfNeeded = true
        )
    }


    /**
     * Keeps the status sent in the request, so this call can also unpublish, and it refuses claws
     * that were never published.
     */
    override suspend fun updateShareAgent(request: UpdateShareAgentRequest) {
        delay(160)
        updateMockSharedAgent(request = request, createIfNeeded = false)
    }

    /**
     * Flips isShared on a claw of the logged-in user that was published before. The public id is
     * kept, so the claw can be switched back later.
     */
    override suspend fun toggleShareAgent(request: ToggleShareAgentRequest) {
        delay(160)
        val userId = AuthState.userId().trim()
        require(userId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }
        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }

        val list = claws.getOrPut(userId) { mutableListOf() }
        val index = list.indexOfFirst { it.id.trim().equals(agentId, ignoreCase = true) }
        // check throws IllegalStateException here, while the same lookup in updateMockSharedAgent
        // throws through error.
        check(index >= 0) { L10n.text(R.string.error_user_not_found) }

        val updated = list[index]
        check(updated.ownerPublicAgentId.trim().isNotBlank()) { "未发布过，无法切换分享状态" }
        list[index] = updated.copy(isShared = !updated.isShared)
    }

    override suspend fun getTeams(userId: String): List<Team> {
        delay(120)
        return FeatureMockRepository.listTeams()
    }

    /**
     * Only the trimmed name and an owner entry for the caller are passed on; description and
     * publicTermId do not reach the repository.
     */
    override suspend fun createTeam(
        userId: String,
        name: String,
        description: String?,
        publicTermId: String?,
    ): Team {
        delay(160)
        return FeatureMockRepository.createTeam(name = name.trim(), members = listOf(TeamMember(userId, "我", "我", "owner")))
    }

    /**
     * An unknown team id yields a placeholder that uses the id as its name, has no members and is
     * not stored.
     */
    override suspend fun getTeamInfo(userId: String, teamId: String): Team {
        delay(120)
        return FeatureMockRepository.listTeams().firstOrNull { it.id == teamId }
            ?: Team(teamId, teamId, emptyList(), nowIso(), nowIso())
    }

    override suspend fun getTeamMembers(userId: String, teamId: String): List<TeamMember> {
        delay(120)
        return getTeamInfo(userId, teamId).members
    }

    /**
     * The display name is the last four characters of the target id, and its first character is
     * the avatar. A blank role becomes "member".
     */
    override suspend fun inviteTeamMember(teamId: String, operatorId: String, targetUserId: String, role: String) {
        delay(120)
        val name = targetUserId.takeLast(4).ifBlank { targetUserId }
        FeatureMockRepository.addTeamMembers(
            teamId,
            listOf(TeamMember(targetUserId, name, name.take(1), role.trim().ifBlank { "member" })),
        )
    }

    override suspend fun removeTeamMember(teamId: String, operatorId: String, targetUserId: String) {
        delay(120)
        FeatureMockRepository.removeTeamMember(teamId, targetUserId)
    }

    /**
     * A missing team or member makes the call return silently. The member is removed and added
     * again as a copy with the new role.
     */
    override suspend fun updateTeamMemberRole(teamId: String, operatorId: String, targetUserId: String, role: String) {
        delay(120)
        val team = FeatureMockRepository.listTeams().firstOrNull { it.id == teamId } ?: return
        val member = team.members.firstOrNull { it.userId == targetUserId } ?: return
        // Replace the member with a copy carrying the new role; a blank role keeps the old one.
        FeatureMockRepository.removeTeamMember(teamId, targetUserId)
        FeatureMockRepository.addTeamMembers(teamId, listOf(member.copy(role = role.trim().ifBlank { member.role })))
    }

    /**
     * Adds a hot agent to the user's friends once, without a delay. Example: "Writer" gets the
     * friend id "lobster_hot_writer" and the user code "hot_writer".
     */
    fun addHotAgentAsFriend(userId: String, agentName: String, avatar: String) {
        val friends = friendsByUser.getOrPut(userId) { mutableListOf() }
        val friendUserId = "lobster_hot_${agentName.lowercase()}"
        if (friends.any { it.userId == friendUserId }) return
        val id = UUID.randomUUID().toString()
        val fid = "friend_${id.replace("-", "").take(8)}"
        friends.add(
            0,
            Friend(
                id = fid,
                userId = friendUserId,
                userCode = friendUserId.removePrefix("lobster_"),
                nickname = agentName,
                avatar = avatar,
                userType = "lobster",
                lobsterStatus = "completed",
            )
        )
    }

    /**
     * Reuses the group that has the same owner and exactly the same trimmed name, merging the team
     * members into it; otherwise it creates a new public group.
     */
    fun createOrReuseTeamGroup(ownerUserId: String, groupName: String, teamMembers: List<TeamMember>): GroupInfo {
        val normalizedName = groupName.trim().ifBlank { "我的团队群聊" }
        val existing = groupsById.values.firstOrNull { it.ownerId == ownerUserId && it.name == normalizedName }
        if (existing != null) {
            // In a reused group, existing members keep their entries and the team's nickname,
            // avatar and type are applied on top.
            val merged = mergeGroupMembers(existing.members, ownerUserId, teamMembers, existing.id)
            val updated = existing.copy(memberCount = merged.size, members = merged, updatedAt = nowIso())
            groupsById[existing.id] = updated
            return updated
        }

        val id = UUID.randomUUID().toString()
        val groupId = "group_team_${id.replace("-", "").take(8)}"
        // The owner's entry uses the stored nickname and avatar, or a fixed fallback when the user
        // is unknown or they are blank.
        val ownerName = users[ownerUserId]?.nickname?.ifBlank { "我" } ?: "我"
        val ownerAvatar = users[ownerUserId]?.avatar?.ifBlank { "我" } ?: "我"
        val members = mergeGroupMembers(emptyList(), ownerUserId, teamMembers, groupId, ownerName, ownerAvatar)
        val group = GroupInfo(
            id = groupId,
            name = normalizedName,
            avatar = normalizedName.take(1).ifBlank { "团" },
            ownerId = ownerUserId,
            memberCount = members.size,
            groupType = GroupType.PUBLIC,
            imGroupId = "im_$groupId",
            updatedAt = nowIso(),
            members = members,
        )
        groupsById[groupId] = group
        return group
    }

    /**
     * Appends seed messages as claw messages. Duplicates are skipped by sender, content and type,
     * both against history and within the batch itself.
     */
    fun seedTeamWorkflowMessages(groupId: String, messagesToSeed: List<MockSeedMessage>) {
        if (messagesToSeed.isEmpty()) return
        val merged = messages.getOrPut(groupId) { mutableListOf() }
        // Skip seeds whose sender, content and type already exist in the conversation
        val signatures = merged.map { msg -> "${msg.senderUserId}|${msg.content}|${msg.type.name}" }.toMutableSet()
        messagesToSeed.forEach { seed ->
            val sig = "${seed.senderUserId}|${seed.content}|${seed.type.name}"
            if (sig in signatures) return@forEach
            merged.add(
                Message(
                    id = UUID.randomUUID().toString(),
                    conversationId = groupId,
                    content = seed.content,
                    sender = MessageSenderType.CLAW,
                    timestamp = seed.timestamp,
                    status = MessageStatus.SENT,
                    type = seed.type,
                    senderUserId = seed.senderUserId,
                )
            )
            // Adding the signature makes a repeated seed in the same batch a duplicate too.
            signatures.add(sig)
        }
    }

    /**
     * Pins are stored under the id the conversation list uses, so getConversations can mark the
     * pin.
     */
    override suspend fun pinConversation(userId: String, conversationId: String, pinned: Boolean) {
        delay(80)
        // The chat pins a group by its server id (the IM group id, or the id without "group_"); the list reads its own.
        val id = groupsById.values
            .firstOrNull { conversationId == it.imGroupId || conversationId == it.id.removePrefix("group_") }?.id ?: conversationId
        if (pinned) pinnedConversations.add(id) else pinnedConversations.remove(id)
    }

    /**
     * Unlike pinning, no id mapping is done, so the mute is stored under the exact id passed in.
     */
    override suspend fun muteConversation(userId: String, conversationId: String, muted: Boolean) {
        delay(80)
        if (muted) mutedConversations.add(conversationId) else mutedConversations.remove(conversationId)
    }

    /** Clears a conversation's history: here its messages are the history (the mock IM keeps none). */
    fun clearConversationHistory(conversationId: String) {
        messages.remove(conversationId)
    }

    /**
     * Hides a conversation and drops its pin, mute and messages, under both the raw id and a
     * prefix-stripped form.
     */
    override suspend fun deleteConversation(userId: String, conversationId: String) {
        delay(100)
        val normalizedId = conversationId.trim()
        // linkedSetOf drops the second id when stripping changed nothing. Example: "GROUPgroup_x"
        // gives the candidates "GROUPgroup_x" and "group_x".
        val candidates = linkedSetOf(
            normalizedId,
            normalizeConversationIdForDelete(normalizedId),
        ).filter { it.isNotBlank() }
        candidates.forEach { cid ->
            deletedConversations.add(cid)
            pinnedConversations.remove(cid)
            mutedConversations.remove(cid)
            messages.remove(cid)
        }
    }

    /**
     * Goes through getConversations, so searching also seeds and writes back claw statuses, and
     * waits through both delays.
     */
    override suspend fun searchConversations(userId: String, keyword: String): List<Conversation> {
        delay(200)
        val key = keyword.trim().lowercase()
        if (key.isBlank()) return emptyList()
        return getConversations(userId).filter { conversation ->
            conversation.clawName.lowercase().contains(key) || conversation.lastMessage.lowercase().contains(key)
        }
    }

    /**
     * A retracted message stays in the list with empty content and the isRetracted flag, so
     * threads that quote it keep a target.
     */
    override suspend fun retractMessage(userId: String, messageId: String, conversationId: String) {
        delay(100)
        val list = messages[conversationId] ?: return
        val idx = list.indexOfFirst { it.id == messageId }
        if (idx >= 0) {
            list[idx] = list[idx].copy(isRetracted = true, content = "")
        }
    }

    /**
     * Stores the file name as the content so searchMessages can find it. Unlike text and media, no
     * reply is started.
     */
    override suspend fun sendFileMessage(
        conversationId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        delay(200)
        val id = UUID.randomUUID().toString()
        val msg = Message(
            id = id,
            conversationId = conversationId,
            content = fileMeta.fileName,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = MessageType.FILE,
            senderUserId = userId,
            fileMeta = fileMeta
        )
        messages.getOrPut(conversationId) { mutableListOf() }.add(msg)
        return msg
    }

    /**
     * Group files share the same message store, keyed by the group id.
     */
    override suspend fun sendGroupFileMessage(
        groupId: String,
        userId: String,
        fileMeta: FileMeta
    ): Message {
        return sendFileMessage(groupId, userId, fileMeta)
    }

    /**
     * Voice messages carry no text content, so keyword searches do not match them.
     */
    override suspend fun sendVoiceMessage(
        conversationId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        delay(150)
        val id = UUID.randomUUID().toString()
        val msg = Message(
            id = id,
            conversationId = conversationId,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = MessageType.VOICE,
            senderUserId = userId,
            voiceMeta = voiceMeta
        )
        messages.getOrPut(conversationId) { mutableListOf() }.add(msg)
        return msg
    }

    override suspend fun sendGroupVoiceMessage(
        groupId: String,
        userId: String,
        voiceMeta: VoiceMeta
    ): Message {
        return sendVoiceMessage(groupId, userId, voiceMeta)
    }

    /**
     * Example: 2,500 ms rounds down to 2 seconds, and 400 ms gives 0, which is raised to 1.
     */
    override suspend fun transcribeVoiceMessage(
        userId: String,
        voiceMeta: VoiceMeta
    ): String {
        delay(360)
        val seconds = (voiceMeta.durationMs / 1000L).coerceAtLeast(1L)
        return "这是一段约 ${seconds} 秒的语音消息。"
    }

    override suspend fun synthesizeTextMessage(
        userId: String,
        text: String
    ): VoiceMeta? {
        delay(420)
        return null
    }

    override suspend fun getGuideQueries(): List<GuideQueryItem> {
        delay(100)
        return guideTaskScenes
    }

    /**
     * Cancels the user's previous guide jobs, then starts a background job for each picked scene
     * that wins a 70% draw. submittedCount counts every picked id, including ones that got no job.
     */
    override suspend fun submitGuideQueryTasks(
        userId: String,
        queryIds: List<String>
    ): GuideQuerySubmitResult {
        delay(260)
        ensureSeedData(userId)
        // Ids are trimmed and blanks and repeats dropped, so ["a", " a", ""] counts as one.
        val picked = queryIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (picked.isEmpty()) {
            clearGuideTaskJobs(userId)
            return GuideQuerySubmitResult(submittedCount = 0)
        }
        clearGuideTaskJobs(userId)
        val plans = randomGuideTaskOutcomes(picked)
        val jobs = mutableListOf<Job>()
        val sceneMap = guideTaskScenes.associateBy { it.id }
        picked.forEachIndexed { index, sceneId ->
            val shouldGenerate = plans[sceneId] ?: false
            if (!shouldGenerate) return@forEachIndexed
            // Ids that are not known scenes are skipped, but they still count toward
            // submittedCount.
            val scene = sceneMap[sceneId] ?: return@forEachIndexed
            // Each job runs on its own scope, not the caller's, so it keeps running after this
            // call returns; it is kept in guideTaskJobsByUser so the next submission can clear it.
            // The index is the id's position in picked, so ids that were skipped still shift
            // the later indexes.
            val job = CoroutineScope(Dispatchers.Default).launchGuideSceneCreateJob(index = index, userId = userId, scene = scene)
            jobs += job
        }
        // Replaces the entry that clearGuideTaskJobs removed, so the next submission can cancel
        // these jobs.
        guideTaskJobsByUser[userId] = jobs
        return GuideQuerySubmitResult(submittedCount = picked.size)
    }

    /**
     * Adds an unread "accepted" report notice at the front of the user's notifications. The
     * complaint id is generated but not stored.
     */
    override suspend fun submitComplaint(
        request: ComplaintSubmitRequest
    ): ComplaintSubmitResult {
        delay(360)
        ensureSeedData(request.userId)
        val complaintId = ("complaint_" + UUID.randomUUID().toString().replace("-", "").take(10))
        val now = System.currentTimeMillis()
        systemNotificationsByUser.getOrPut(request.userId) { mutableListOf() }.add(
            0,
            SystemNotificationItem(
                id = "notice_" + UUID.randomUUID().toString().replace("-", "").take(10),
                type = "report_result",
                title = "举报结果通知",
                resultText = "已受理",
                remark = "我们已收到你的举报并开始核实",
                targetName = request.reason,
                reason = request.reason,
                processedStatus = "处理中",
                processedAt = now,
                createdAt = now,
                unread = true
            )
        )
        return ComplaintSubmitResult(
            complaintId = complaintId,
            successMessage = "举报提交成功，我们将尽快核实"
        )
    }

    override suspend fun getUserFeedbackTypes(): List<String> {
        delay(120)
        return listOf("功能建议", "问题反馈", "体验优化", "agent质量")
    }
    /**
     * The feedback is not stored; only a fresh id and a fixed thank-you message are returned.
     */
    override suspend fun submitUserFeedback(request: UserFeedbackSubmitRequest): UserFeedbackSubmitResult {
        delay(320)
        ensureSeedData(request.userId)
        val submissionId = "feedback_" + UUID.randomUUID().toString().replace("-", "").take(10)
        return UserFeedbackSubmitResult(
            feedbackId = submissionId,
            successMessage = "感谢你的反馈，我们会尽快处理"
        )
    }

    /**
     * Returns a sorted copy, newest first; the stored order keeps new notices at the front.
     */
    override suspend fun getSystemNotifications(userId: String): List<SystemNotificationItem> {
        delay(120)
        ensureSeedData(userId)
        return systemNotificationsByUser[userId]
            ?.sortedByDescending { it.createdAt } ?: emptyList()
    }

    /**
     * Replaces the list with read copies, so item lists fetched earlier keep their old unread
     * flags.
     */
    override suspend fun markSystemNotificationsRead(userId: String) {
        delay(80)
        ensureSeedData(userId)
        val current = systemNotificationsByUser[userId] ?: mutableListOf()
        systemNotificationsByUser[userId] = current.map { item ->
            item.copy(unread = false)
        }.toMutableList()
    }

    override suspend fun getSystemNotificationDetail(
        userId: String,
        notificationId: String
    ): SystemNotificationItem? {
        delay(80)
        ensureSeedData(userId)
        return (systemNotificationsByUser[userId] ?: emptyList()).firstOrNull { it.id == notificationId }
    }

    /**
     * Stores a fixed verification code for the user and returns a 60-second cooldown. No expiry or
     * resend limit is kept.
     */
    override suspend fun sendCancelAccountCode(userId: String, phone: String): Int {
        delay(140)
        ensureSeedData(userId)
        // Fall back to the bound phone when the given one is not a valid number
        val normalizedPhone = phone.trim().let { phoneRegex.matches(it).let { valid -> if (valid) it else users[userId]?.phone?.trim().orEmpty() } }
        if (!phoneRegex.matches(normalizedPhone)) {
            throw IllegalArgumentException(
                if (normalizedPhone.isBlank()) {
                    L10n.text(R.string.error_phone_not_bound)
                } else {
                    L10n.text(R.string.error_invalid_phone)
                }
            )
        }
        cancelPhoneVerifyCodeByUser[userId] = "123456"
        return 60
    }

    /**
     * The phone is only checked for validity, not compared with the one the code went to. The code
     * stays stored after a match, so it can be verified again.
     */
    override suspend fun verifyCancelAccountCode(userId: String, phone: String, code: String): Boolean {
        delay(120)
        ensureSeedData(userId)
        val normalizedPhone = phone.trim().let { phoneRegex.matches(it).let { valid -> if (valid) it else users[userId]?.phone?.trim().orEmpty() } }
        if (!phoneRegex.matches(normalizedPhone)) {
            throw IllegalArgumentException(
                if (normalizedPhone.isBlank()) {
                    L10n.text(R.string.error_phone_not_bound)
                } else {
                    L10n.text(R.string.error_invalid_phone)
                }
            )
        }
        val expected = cancelPhoneVerifyCodeByUser[userId].orEmpty()
        return expected.isNotBlank() && expected == code.trim()
    }

    override suspend fun cancelAccount(userId: String, confirmText: String) {
        delay(320)
        val normalizedConfirm = confirmText.trim()
        val acceptedConfirmTexts = setOf(
            "确认注销",
            L10n.text(R.string.pages_account_cancel_confirm_exact_text).trim()
        ).filter { it.isNotBlank() }
        if (acceptedConfirmTexts.none { it == normalizedConfirm }) {
            throw IllegalStateException(
                L10n.text(R.string.pages_account_cancel_confirm_mismatch)
            )
        }
        // Only maps keyed by user id are cleared. Groups and messages stay, and a later seeding
        // call for the same id creates a fresh user with demo data.
        users.remove(userId)
        claws.remove(userId)
        friendsByUser.remove(userId)
        todosByUser.remove(userId)
        systemNotificationsByUser.remove(userId)
        cancelPhoneVerifyCodeByUser.remove(userId)
        localProfilePatchByUserId.remove(userId)
    }

    /**
     * Returns the messages in the conversation that quote the target message, oldest first; the
     * target itself is not included.
     */
    override suspend fun getReplyThreadMessages(
        userId: String,
        conversationId: String,
        targetMessageId: String
    ): List<Message> {
        delay(180)
        return messages[conversationId]
            .orEmpty()
            .filter { it.quotedMessageId == targetMessageId }
            .sortedBy { it.timestamp }
    }

    override suspend fun searchMessages(
        userId: String,
        conversationId: String,
        keyword: String,
        type: String?
    ): List<Message> {
        delay(180)
        val normalized = keyword.trim().lowercase()
        if (normalized.isBlank()) return emptyList()
        return messages[conversationId].orEmpty().filter { message ->
            if (type != null && message.type.name.lowercase() != type.lowercase()) return@filter false
            // Files also match on their file name, so a file named "Report.pdf" matches the
            // keyword "report".
            message.content.lowercase().contains(normalized) ||
                message.fileMeta?.fileName?.lowercase()?.contains(normalized) == true
        }
    }

    /**
     * Sets the member's role to "admin" or "member". An unknown group returns silently; an unknown
     * member leaves the list unchanged but still moves updatedAt forward.
     */
    override suspend fun setGroupAdmin(
        userId: String,
        groupId: String,
        targetUserId: String,
        isAdmin: Boolean
    ) {
        delay(120)
        val group = groupsById[groupId] ?: return
        val updatedMembers = group.members.map { member ->
            if (member.userId == targetUserId) {
                member.copy(role = if (isAdmin) "admin" else "member")
            } else {
                member
            }
        }
        groupsById[groupId] = group.copy(members = updatedMembers, updatedAt = nowIso())
    }

    override suspend fun updateGroupAvatar(userId: String, groupId: String, avatarUrl: String) {
        delay(100)
        val group = groupsById[groupId] ?: return
        // The URL is written to both avatar fields, so readers of either one see the new image.
        groupsById[groupId] = group.copy(avatarUrl = avatarUrl, updatedAt = nowIso(), avatar = avatarUrl)
    }

    override suspend fun updateGroupAnnouncement(userId: String, groupId: String, announcement: String) {
        delay(100)
        val group = groupsById[groupId] ?: return
        // Stored as the group description, trimmed and cut to 500 characters.
        groupsById[groupId] = group.copy(
            description = announcement.trim().take(500),
            updatedAt = nowIso()
        )
    }

    /**
     * Stores a new display user code in the profile patch and uses up one of the remaining
     * changes. It does not check whether the code is taken; checkUserIdAvailability does that.
     */
    override suspend fun updateUserId(userId: String, newUserId: String) {
        delay(200)
        val next = newUserId.trim()
        require(userCodeRegex.matches(next)) { L10n.text(R.string.pages_edit_userid_invalid) }
        val currentPatch = localProfilePatchByUserId[userId]
        // A user without a patch starts with four changes: the first update leaves 3, and after
        // the fourth the check below fails.
        val current = (currentPatch?.userIdChangesRemaining ?: 4).coerceAtLeast(0)
        check(current > 0) { L10n.text(R.string.pages_edit_userid_no_changes) }
        localProfilePatchByUserId[userId] = (currentPatch ?: LocalProfilePatch()).copy(
            displayUserCode = next,
            userIdChangesRemaining = (current - 1).coerceAtLeast(0)
        )
    }

    /**
     * Tests a new code against every user's displayed code, ignoring case, and reports the changes
     * left. The caller's own current code counts as available.
     */
    override suspend fun checkUserIdAvailability(userId: String, newUserId: String): UserIdAvailabilityResult {
        delay(120)
        val next = newUserId.trim()
        require(userCodeRegex.matches(next)) { L10n.text(R.string.pages_edit_userid_invalid) }

        // User IDs currently shown for every known user, normalized for comparison
        val existingUserIds = users.keys
            .map { key ->
                val code = localProfilePatchByUserId[key]?.displayUserCode?.takeIf { it.isNotBlank() }
                // A user's displayed code is the patched code if set, otherwise the user's id.
                code ?: users[key]?.id ?: key
            }
            .map { it.trim().lowercase() }
            .toSet()

        val currentPatch = localProfilePatchByUserId[userId]
        val currentUserId = currentPatch?.displayUserCode?.takeIf { it.isNotBlank() }
            ?: users[userId]?.id
            ?: userId
        val current = (currentPatch?.userIdChangesRemaining ?: 4).coerceAtLeast(0)
        // Example: a user shown as "Alpha_1" asking for "alpha_1" gets available = true through
        // the first condition, even though the set contains it.
        val available = next.equals(currentUserId, ignoreCase = true) || next.lowercase() !in existingUserIds
        return UserIdAvailabilityResult(
            available = available,
            remainingModifyCount = current
        )
    }

    /**
     * The code is checked only for six digits, not compared with a stored code. The phone is
     * normalized and written to the profile patch.
     */
    override suspend fun bindPhone(userId: String, phone: String, code: String) {
        delay(200L)
        val normalizedPhone = normalizePhoneForRequest(phone)
        val normalizedCode = code.trim()
        if (!smsCodeRegex.matches(normalizedCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(phone = normalizedPhone)
    }

    /**
     * Checks the code's format, then runs validateRebindPhone, which throws for the current number
     * or for one held by another user, before storing.
     */
    override suspend fun rebindPhone(userId: String, newPhone: String, newCode: String) {
        delay(220L)
        val normalizedNewPhone = normalizePhoneForRequest(newPhone)
        val normalizedNewCode = newCode.trim()
        if (!smsCodeRegex.matches(normalizedNewCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        validateRebindPhone(userId, normalizedNewPhone)
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(phone = normalizedNewPhone)
    }

    /**
     * Refuses the user's current phone and any phone already held by another user; returns true
     * otherwise. A user's phone is the patched phone if set, otherwise the account's.
     */
    override suspend fun validateRebindPhone(userId: String, newPhone: String): Boolean {
        delay(120L)
        ensureSeedData(userId = userId)
        val normalizedNewPhone = normalizePhoneForRequest(newPhone)
        // 本地资料中的手机号优先，为空时回退到账号自身的手机号。
        val existing =
            localProfilePatchByUserId[userId]?.phone.orEmpty().trim().ifBlank {
                users[userId]?.phone.orEmpty().trim()
            }
        // The comparison applies only when the current phone is a valid number, so a user with no
        // phone can bind any free number.
        if (phoneRegex.matches(existing) && existing == normalizedNewPhone) {
            error("新手机号不能与当前手机号相同")
        }
        val occupiedByOthers =
            users.any { (id, user) ->
                if (id == userId) {
                    return@any false
                }
                val phone =
                    localProfilePatchByUserId[id]?.phone.orEmpty().trim().ifBlank {
                        user.phone.trim()
                    }
                phoneRegex.matches(phone) && phone == normalizedNewPhone
            }
        if (occupiedByOthers) {
            error(L10n.text(R.string.pages_bind_phone_already_bound))
        }
        return true
    }

    /**
     * Checks the email format and a four-to-six-digit code, then stores the email in the patch. No
     * stored code is consulted.
     */
    override suspend fun bindEmail(userId: String, email: String, code: String) {
        delay(200L)
        val normalizedEmail = email.trim()
        if (!emailRegex.matches(normalizedEmail)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_email))
        }
        if (!"""^\d{4,6}$""".toRegex().matches(code.trim())) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(email = normalizedEmail)
    }

    /**
     * Both emails and both codes are checked only for format; the old email is not compared with
     * the one on record.
     */
    override suspend fun rebindEmail(
        userId: String,
        oldEmail: String,
        oldCode: String,
        newEmail: String,
        newCode: String
    ) {
        delay(220L)
        if (!emailRegex.matches(oldEmail.trim()) || !emailRegex.matches(newEmail.trim())) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_email))
        }
        if (!"""^\d{4,6}$""".toRegex().matches(oldCode.trim()) || !"""^\d{4,6}$""".toRegex().matches(newCode.trim())) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(email = newEmail.trim())
    }

    /**
     * Goes through the login SMS path, so it shares the cooldown and pending code with login for
     * the same number.
     */
    override suspend fun sendBindPhoneCode(userId: String, phone: String) {
        delay(150L)
        val normalizedPhone = normalizePhoneForRequest(phone)
        sendLoginSmsCode(phone = normalizedPhone)
    }

    override suspend fun sendRebindPhoneCode(userId: String, phone: String) {
        delay(150L)
        ensureSeedData(userId = userId)
        // A blank phone falls back to the number the user has bound, so the code goes to the
        // current phone.
        val normalizedPhone = resolveRebindTargetPhone(userId = userId, requestPhone = phone)
        sendLoginSmsCode(phone = normalizedPhone)
    }

    /**
     * Checks the code against the pending login code for the resolved phone and consumes it, like
     * login.
     */
    override suspend fun verifyRebindPhoneCode(userId: String, phone: String, code: String) {
        delay(150L)
        ensureSeedData(userId)
        val normalizedPhone = resolveRebindTargetPhone(userId, phone)
        val normalizedCode = code.trim()
        require(smsCodeRegex.matches(normalizedCode)) { L10n.text(R.string.error_invalid_sms_code) }
        val cached = loginCodeByIdentifier[normalizedPhone]
        if (cached == null || cached.expiresAtMillis <= System.currentTimeMillis()) {
            loginCodeByIdentifier.remove(normalizedPhone)
            error(L10n.text(R.string.error_sms_expired))
        }
        if (!isValidMockLoginCode(expected = cached.code, input = normalizedCode)) {
            error(L10n.text(R.string.error_sms_mismatch))
        }
        loginCodeByIdentifier.remove(normalizedPhone)
    }

    override suspend fun sendBindEmailCode(userId: String, email: String) {
        delay(150L)
        val normalizedEmail = email.trim()
        require(emailRegex.matches(normalizedEmail)) {
            L10n.text(R.string.error_invalid_email)
        }
        // Passes the untrimmed email, which sendLoginSmsCode trims again, so the pending code is
        // keyed by the trimmed address.
        sendLoginSmsCode(email)
    }

    override suspend fun checkIsFriend(userId: String, targetUserId: String): Boolean {
        delay(80L)
        return friendsByUser[userId].orEmpty().any { friend -> friend.userId == targetUserId }
    }


    /**
     * A non-blank request phone is normalized and used. Otherwise the bound phone is used, from
     * the patch first, and it must be a valid eleven-digit number.
     */
    private fun resolveRebindTargetPhone(userId: String, requestPhone: String): String {
        val candidate = normalizePhoneForRequest(requestPhone, allowEmpty = true)
        if (candidate.isNotBlank()) return candidate
        val patchPhone = localProfilePatchByUserId[userId]?.phone?.trim().orEmpty()
        val current = patchPhone.ifBlank { users[userId]?.phone?.trim().orEmpty() }
        require(phoneRegex.matches(current)) {
            if (current.isBlank()) L10n.text(R.string.error_phone_not_bound) else L10n.text(R.string.error_invalid_phone)
        }
        return current
    }

    /**
     * Keeps an eleven-digit string as is. Otherwise only the digits are kept, and thirteen digits
     * starting with 86 lose that prefix. Anything else throws IllegalArgumentException.
     */
    private fun normalizePhoneForRequest(phone: String, allowEmpty: Boolean = false): String {
        val normalized = phone.trim()
        if (allowEmpty && normalized.isBlank()) return ""
        if (phoneRegex.matches(normalized)) return normalized

        val digits = normalized.filter { it.isDigit() }
        // Example: "+86 138 0000 0000" gives "8613800000000", which becomes "13800000000";
        // "138-0000-0000" gives eleven digits and passes through.
        val strippedCountryCode = when {
            digits.length == 11 -> digits
            digits.length == 13 && digits.startsWith("86") -> digits.substring(2)
            else -> ""
        }
        require(phoneRegex.matches(strippedCountryCode)) {
            L10n.text(R.string.error_invalid_phone)
        }
        return strippedCountryCode
    }

    /**
     * Remembers a device label per token on the first scan and returns the same label for later
     * scans of that token.
     */
    override suspend fun scanQrLogin(userId: String, qrToken: String): String {
        delay(120L)
        ensureSeedData(userId)
        val normalizedToken = qrToken.trim()
        require(normalizedToken.isNotBlank()) { L10n.text(R.string.pages_scanlogin_invalid_qr) }
        return qrLoginDeviceByToken.getOrPut(normalizedToken) {
            "Claw PC"
        }
    }

    override suspend fun confirmQrLogin(userId: String, qrToken: String) {
        delay(100L)
        val normalizedToken = qrToken.trim()
        require(normalizedToken.isNotBlank()) { L10n.text(R.string.pages_scanlogin_invalid_qr) }
        // Confirming only forgets the token; no session is created here.
        qrLoginDeviceByToken.remove(normalizedToken)
    }

    override suspend fun cancelQrLogin(userId: String, qrToken: String) {
        delay(100L)
        val normalizedToken = qrToken.trim()
        // Cancelling with a blank token does nothing, unlike confirm, which rejects it.
        if (normalizedToken.isBlank()) return
        qrLoginDeviceByToken.remove(normalizedToken)
    }

    /**
     * Puts the user in the room named by the first four digits of the code and returns everyone
     * currently in it, including the caller.
     */
    override suspend fun openFaceToFaceRoom(userId: String, code: String): List<FaceToFaceRoomMember> {
        delay(120L)
        ensureSeedData(userId)
        // Example: "12a34" becomes "1234", while "12" has too few digits and fails.
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        require(normalizedCode.length == 4) { L10n.text(R.string.pages_friendadd_face_code_invalid) }
        faceToFaceRoomByUser[userId] = normalizedCode
        // Opening a new code does not leave the previous room, so the user can stay in another
        // code's member set.
        faceToFaceMembersByCode.getOrPut(normalizedCode) { mutableSetOf() }.add(userId)
        return resolveFaceToFaceRoomMembers(userId, normalizedCode)
    }

    override suspend fun closeFaceToFaceRoom(userId: String, code: String) {
        delay(120)
        ensureSeedData(userId)
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        require(normalizedCode.length == 4) {
            L10n.text(R.string.pages_friendadd_face_code_invalid)
        }
        // The user's current-room entry is removed even when the code given differs from the room
        // the user opened.
        faceToFaceRoomByUser.remove(userId)
        val members = faceToFaceMembersByCode[normalizedCode] ?: return
        members.remove(userId)
        if (members.isEmpty()) {
            faceToFaceMembersByCode.remove(normalizedCode)
        }
    }

    /**
     * Lists a room's members. Names come from the caller's friend remark, then the friend
     * nickname, then a self label for the caller, then the raw id.
     */
    private fun resolveFaceToFaceRoomMembers(
        userId: String,
        code: String
    ): List<FaceToFaceRoomMember> {
        val memberIds = faceToFaceMembersByCode[code].orEmpty().toSet()
        val friends = friendsByUser[userId].orEmpty()
        val byId = friends.associateBy { it.userId }
        return memberIds.map { memberId ->
            val friend = byId[memberId]
            FaceToFaceRoomMember(
                userId = memberId,
                nickname = (friend?.remark?.ifBlank { friend.nickname }).orEmpty().ifBlank {
                    if (memberId == userId) L10n.text(R.string.pages_friendadd_face_self_name) else memberId
                },
                avatar = friend?.avatar.orEmpty()
            )
        }
    }

    /**
     * Joins the room, requires at least one other member, and creates a private group. Members who
     * are not the caller's friends are added afterwards from the room list.
     */
    override suspend fun createFaceToFaceGroup(
        userId: String,
        code: String,
        groupName: String
    ): GroupInfo {
        delay(180)
        ensureSeedData(userId)
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        require(normalizedCode.length == 4) {
            L10n.text(R.string.pages_friendadd_face_code_invalid)
        }
        // The caller joins the room here, so this call also registers them in it.
        val members = openFaceToFaceRoom(userId, normalizedCode)
        val memberIds = members
            .map { it.userId }
            .filter { it != userId }
            .distinct()
        require(memberIds.isNotEmpty()) {
            L10n.text(R.string.pages_friendadd_face_need_members)
        }
        val finalName = groupName.trim().ifBlank {
            L10n.text(R.string.pages_friendadd_face_group_name, normalizedCode)
        }
        val group = createGroup(
            userId = userId,
            name = finalName,
            memberIds = memberIds,
            type = GroupType.PRIVATE
        )
        // Room members who are not friends are added from the room list itself.
        val missing = members.filter { m -> m.userId in memberIds && group.members.none { it.userId == m.userId } }
        if (missing.isEmpty()) return group
        val updatedMembers = group.members + missing.map { m ->
            GroupMember(
                id = "gm_${UUID.randomUUID().toString().take(8)}",
                userId = m.userId,
                userCode = m.userId,
                groupId = group.id,
                nickname = users[m.userId]?.nickname ?: m.nickname,
                avatar = users[m.userId]?.avatar ?: m.avatar,
                role = "member",
                joinedAt = nowIso()
            )
        }
        val updated = group.copy(memberCount = updatedMembers.size, members = updatedMembers)
        groupsById[group.id] = updated
        return updated
    }

    /**
     * Fields in the patch replace those in base only when set and non-blank; a null
     * remaining-change count keeps the base value.
     */
    internal fun applyProfilePatch(userId: String, base: UserProfile): UserProfile {
        val patch = localProfilePatchByUserId[userId] ?: return base
        return base.copy(
            userCode = patch.displayUserCode?.takeIf { it.isNotBlank() } ?: base.userCode,
            phone = patch.phone?.takeIf { it.isNotBlank() } ?: base.phone,
            email = patch.email?.takeIf { it.isNotBlank() } ?: base.email,
            userIdChangesRemaining = patch.userIdChangesRemaining ?: base.userIdChangesRemaining
        )
    }


    private fun clearGuideTaskJobs(userId: String) {
        // Removing before cancelling means a second clear for the same user finds nothing to
        // cancel.
        guideTaskJobsByUser.remove(userId)?.forEach { it.cancel() }
    }

    private fun randomGuideTaskOutcomes(sceneIds: List<String>): Map<String, Boolean> {
        if (sceneIds.isEmpty()) return emptyMap()
        // Each scene gets an independent draw that succeeds with probability 0.7, so the share
        // generated varies from call to call.
        return sceneIds.associateWith { Random.nextFloat() < 0.7f }
    }

    // Creates or refreshes the group chat of a guide scene and posts a "working on it" message.
    internal fun createGuideSceneGroup(userId: String, scene: GuideQueryItem) {
        val user = users[userId] ?: return
        val friend = friendsByUser[userId].orEmpty().firstOrNull()
        // Example: user "user_13800000000" with scene "scene_trip" gives
        // "group_guide_0000_scene_trip".
        val groupId = "group_guide_${userId.takeLast(4)}_${scene.id}"
        // The title falls back from the scene title to its query, then to a fixed name.
        val title = scene.title.trim()
            .ifBlank { scene.query.trim() }
            .ifBlank { "任务群聊" }
        val avatarText = title.take(1).ifBlank { "群" }
        val now = nowIso()
        // The members are the user as owner and, if the user has any friends, the first one.
        val members = buildList {
            add(
                GroupMember(
                    "gm_owner_${groupId.takeLast(8)}",
                    user.id,
                    user.id,
                    groupId,
                    user.nickname,
                    user.avatar,
                    "owner",
                    joinedAt = now
                )
            )
            if (friend != null) {
                add(
                    GroupMember(
                        "gm_member_${friend.userId.takeLast(8)}",
                        friend.userId,
                        friend.userCode.ifBlank { friend.userId },
                        groupId,
                        friend.nickname,
                        friend.avatar,
                        "member",
                        joinedAt = now
                    )
                )
            }
        }
        val currentTimeMillis = System.currentTimeMillis()
        val existing = groupsById[groupId]
        val group = if (existing == null) {
            GroupInfo(
                groupId,
                title,
                avatarText,
                user.id,
                members.size,
                GroupType.PRIVATE,
                "🦞 小龙：正在为你处理任务...",
                currentTimeMillis,
                "im_$groupId",
                "",
                now,
                members,
                avatarText
            )
        } else {
            // On refresh, only the fields listed change; the creation details of the existing
            // group stay.
            existing.copy(
                name = title,
                avatar = avatarText,
                memberCount = members.size,
                lastMessage = "🦞 小龙：正在为你处理任务...",
                lastMessageTime = currentTimeMillis,
                updatedAt = now,
                members = members,
                avatarUrl = avatarText
            )
        }
        groupsById[groupId] = group
        // Appends rather than replaces, so each refresh adds another status message to the
        // history.
        messages.getOrPut(groupId) { mutableListOf() }.add(
            Message(
                UUID.randomUUID().toString(),
                groupId,
                "🦞 小龙：正在为你处理任务...",
                MessageSenderType.CLAW,
                currentTimeMillis,
                MessageStatus.SENT
            )
        )
    }

    private fun ensureSeedData(userId: String) {
        if (!users.containsKey(userId)) {
            users[userId] = User(
                userId,
                userId,
                "mock_token_seed_$userId",
                userId.takeLast(4).ifBlank { "MockUser" },
                userId.takeLast(1).ifBlank { "U" },
                null
            )
        }
        // Runs only when the key is absent, so deleting every friend leaves an empty list that is
        // not seeded again.
        if (!friendsByUser.containsKey(userId)) {
            friendsByUser[userId] = mutableListOf(
                Friend("friend_001", "user_zhangwei", "user_zhangwei", "张伟", "伟", "real"),
                Friend("friend_002", "user_lina", "user_lina", "李娜", "娜", "real"),
                Friend("friend_003", "user_wanglei", "user_wanglei", "王磊", "磊", "real")
            )
        }
        val currentUser = users[userId]
        val userFriends = friendsByUser[userId].orEmpty()
        if (currentUser != null && userFriends.isNotEmpty()) {
            // Seed demo groups until the user is a member of at least two groups.
            val existingSeedGroups = groupsById.values.count { group ->
                group.members.any { it.userId == userId }
            }
            if (existingSeedGroups < 2) {
                val seedGroupSpecs = listOf(
                    Triple("group_demo_${userId.takeLast(4)}_1", "产品讨论组", "欢迎来到群聊"),
                    Triple("group_demo_${userId.takeLast(4)}_2", "技术同步群", "今天的站会纪要已同步")
                )
                seedGroupSpecs.forEachIndexed { index, (groupId, groupName, firstMessage) ->
                    if (groupsById[groupId] != null) return@forEachIndexed
                    // Recounted per spec, so a user already in one group gets only the first demo
                    // group.
                    val currentMemberGroups = groupsById.values.count { group ->
                        group.members.any { it.userId == userId }
                    }
                    if (currentMemberGroups >= 2) return@forEachIndexed
                    // Each demo group pairs the user with the friend at the same index, or the
                    // first friend when the list is shorter.
                    val seedFriend = userFriends.getOrElse(index) { userFriends.first() }
                    val members = listOf(
                        GroupMember(
                            id = "gm_owner_${groupId.takeLast(6)}",
                            userId = currentUser.id,
                            userCode = currentUser.id,
                            groupId = groupId,
                            nickname = currentUser.nickname,
                            avatar = currentUser.avatar,
                            role = "owner",
                            joinedAt = nowIso()
                        ),
                        GroupMember(
                            id = "gm_member_${seedFriend.userId.takeLast(6)}",
                            userId = seedFriend.userId,
                            userCode = seedFriend.userCode.ifBlank { seedFriend.userId },
                            groupId = groupId,
                            nickname = seedFriend.nickname,
                            avatar = seedFriend.avatar,
                            role = "member",
                            joinedAt = nowIso()
                        )
                    )
                    groupsById[groupId] = GroupInfo(
                        id = groupId,
                        name = groupName,
                        avatar = groupName.take(1),
                        ownerId = currentUser.id,
                        memberCount = members.size,
                        groupType = GroupType.PRIVATE,
                        imGroupId = "im_$groupId",
                        lastMessage = "",
                        lastMessageTime = System.currentTimeMillis(),
                        members = members
                    )
                    messages[groupId] = mutableListOf(
                        Message(
                            id = UUID.randomUUID().toString(),
                            conversationId = groupId,
                            sender = MessageSenderType.CLAW,
                            content = firstMessage,
                            timestamp = System.currentTimeMillis() - (index + 1) * 180_000L,
                            status = MessageStatus.SENT
                        )
                    )
                }
            }
        }
        if (!todosByUser.containsKey(userId)) {
            todosByUser[userId] = mutableListOf(
                TodoItem(
                    id = "todo_demo_friend",
                    title = "新的好友请求",
                    content = "赵婷请求添加你为好友",
                    type = TodoType.FRIEND_REQUEST,
                    status = TodoStatus.PENDING,
                    userId = userId,
                    relatedId = "friend_request_1",
                    relatedUserId = "user_zhaoting",
                    relatedUserNickname = "赵婷",
                    relatedUserAvatar = "婷",
                    createdAt = nowIso(),
                    actions = listOf(
                        TodoAction("accept", "同意", "primary"),
                        TodoAction("reject", "拒绝", "danger")
                    )
                ),
                TodoItem(
                    id = "todo_demo_group",
                    title = "群邀请待处理",
                    content = "你被邀请加入「技术架构群」",
                    type = TodoType.GROUP_INVITE,
                    status = TodoStatus.PENDING,
                    userId = userId,
                    relatedId = "group_invite_1",
                    createdAt = nowIso(),
                    actions = listOf(
                        TodoAction("accept", "加入", "primary"),
                        TodoAction("ignore", "忽略", "default")
                    )
                )
            )
        }
        if (!systemNotificationsByUser.containsKey(userId)) {
            val now = System.currentTimeMillis()
            systemNotificationsByUser[userId] = mutableListOf(
                SystemNotificationItem(
                    id = "notice_demo_$userId",
                    type = "report_result",
                    title = "举报结果通知",
                    resultText = "举报通过",
                    remark = "平台已处理相关违规内容，感谢你的反馈",
                    targetName = "示例会话",
                    reason = "诈骗信息",
                    processedStatus = "已处理",
                    createdAt = now - 60 * 60 * 1000L,
                    processedAt = now - 60 * 60 * 1000L,
                    unread = true)
            )
        }
        // Whenever the main claw is missing it is put back at the front, so a deleteLobster of it
        // is undone by the next seeding call.
        val userClaws = claws.getOrPut(userId) { mutableListOf() }
        if (userClaws.none { it.id == "claw_338" }) {
            userClaws.add(
                0,
                ClawProfile(
                    id = "claw_338",
                    name = "主Agent",
                    avatarUrl = "",
                    createdAt = System.currentTimeMillis() - 8 * 60 * 1000L,
                    status = "creating",
                    botId = "mock_bot_claw_338",
                    pipelineId = "mock_pipe_main_338",
                    lobsterType = "main",
                )
            )
        }
    }

    /**
     * Reads the user id from PreferenceManager, trimmed, for the endpoints that use it.
     */
    private fun currentMockUserId(): String = PreferenceManager.getUserId().trim()

    /**
     * Returns the cached final status if there is one, otherwise "creating" until the settle delay
     * has passed, when the final status is cached and returned.
     */
    private fun resolveMockPipelineStatus(pipelineId: String): String {
        val now = System.currentTimeMillis()
        // An unknown pipeline gets a default state right away, so its clock starts at the first
        // lookup.
        val runtime = pipelineRuntimeStateById[pipelineId] ?: buildDefaultPipelineRuntimeState(pipelineId, now).also {
            pipelineRuntimeStateById[pipelineId] = it
        }
        runtime.resolvedStatus?.takeIf { it.isNotBlank() }?.let { return it }
        // Example: started at t with a delay of 9,000 ms, a lookup at t + 8,999 gives "creating"
        // and one at t + 9,000 gives the final status.
        return if (now - runtime.startedAt >= runtime.settleDelayMs) {
            runtime.finalStatus.also { resolved ->
                pipelineRuntimeStateById[pipelineId] = runtime.copy(resolvedStatus = resolved)
            }
        } else {
            "creating"
        }
    }

    /**
     * The main claw's pipeline waits sixty seconds and then settles randomly; every other id
     * starts out resolved as "completed".
     */
    private fun buildDefaultPipelineRuntimeState(pipelineId: String, now: Long): MockPipelineRuntimeState {
        return when (pipelineId) {
            "mock_pipe_main_338" -> MockPipelineRuntimeState(
                startedAt = now,
                settleDelayMs = 60_000L,
                finalStatus = if (Random.nextBoolean()) "completed" else "failed",
            )
            else -> MockPipelineRuntimeState(
                startedAt = now,
                settleDelayMs = 0L,
                finalStatus = "completed",
                resolvedStatus = "completed",
            )
        }
    }

    // Cycles through the deploy scenarios in a fixed order.
    private fun nextPublicAgentDeployScenario(): MockPublicAgentDeployScenario {
        val scenarios = listOf(
            MockPublicAgentDeployScenario(settleDelayMs = 6_000L, finalStatus = "failed"),
            MockPublicAgentDeployScenario(settleDelayMs = 9_000L, finalStatus = "inactive"),
            MockPublicAgentDeployScenario(settleDelayMs = 3_000L, finalStatus = "completed"),
            MockPublicAgentDeployScenario(settleDelayMs = 15_000L, finalStatus = "completed"),
        )
        // The cursor stays between 0 and 3, so the modulo on read only guards the index.
        val scenario = scenarios[publicAgentDeployScenarioCursor % scenarios.size]
        publicAgentDeployScenarioCursor = (publicAgentDeployScenarioCursor + 1) % scenarios.size
        return scenario
    }

    /**
     * Only claws with a pipeline id that are "creating", or that already have a runtime state, are
     * resolved; the rest keep their stored status.
     */
    private fun applyMockLobsterStatus(claw: ClawProfile): ClawProfile {
        val pipelineId = claw.pipelineId.trim()
        if (pipelineId.isBlank()) return claw
        val baseStatus = LobsterStatus.normalize(claw.status)
        if (baseStatus != "creating" && !pipelineRuntimeStateById.containsKey(pipelineId)) {
            return claw
        }
        val resolvedStatus = resolveMockPipelineStatus(pipelineId)
        return claw.copy(status = resolvedStatus)
    }

    // Picks a random unread count once per conversation and keeps it stable afterwards.
    internal fun resolveMockUnreadCount(
        userId: String,
        conversationId: String,
        conversationType: ConversationType
    ): Int {
        val cacheKey = "$userId:${conversationType.value}:${conversationId.trim()}"
        return mockUnreadByConversationKey.getOrPut(cacheKey) {
            val options = listOf(0, 0, 0, 1, 1, 2, 3, 5)
            options.random(Random)
        }
    }

    /**
     * Same ids and names as the demo claws in getLobsters, so the list and the lobster screen show
     * matching entries.
     */
    private fun demoLobsterConversations(): List<Conversation> {
        val now = System.currentTimeMillis()
        return listOf(
            Conversation(
                id = "demo_lobster_1",
                clawName = L10n.text(R.string.mock_demo_lobster_name_1),
                clawAvatar = "",
                lastMessage = L10n.text(R.string.pages_conversationlist_lobster_default_message),
                lastMessageTime = now - 5 * 60 * 1000,
                unreadCount = 0,
                conversationType = ConversationType.LOBSTER,
                lobsterStatus = "completed"
            ),
            Conversation(
                id = "demo_lobster_2",
                clawName = L10n.text(R.string.mock_demo_lobster_name_2),
                clawAvatar = "",
                lastMessage = L10n.text(R.string.mock_demo_lobster_message_2),
                lastMessageTime = now - 32 * 60 * 1000,
                unreadCount = 0,
                conversationType = ConversationType.LOBSTER,
                lobsterStatus = "completed"
            )
        )
    }

    /**
     * Builds the sent form of a media draft. Images get a ".jpg" URL that doubles as the
     * thumbnail; any other type gets ".mp4" with a separate cover image and a "success"
     * transcoding status for video.
     */
    private fun buildMockMediaMessage(conversationId: String, draft: LocalMediaDraft): Message {
        val messageId = draft.clientMessageId
        val token = UUID.randomUUID().toString().replace("-", "").take(12)
        val resourceId = "res_$token"
        val extension = if (draft.type == MessageType.IMAGE) "jpg" else "mp4"
        val url = "https://mock-media.example/$conversationId/$resourceId.$extension"
        val thumbnailUrl = if (draft.type == MessageType.VIDEO) {
            "https://mock-media.example/$conversationId/${resourceId}_cover.jpg"
        } else {
            url
        }
        return Message(
            id = messageId,
            conversationId = conversationId,
            sender = MessageSenderType.USER,
            timestamp = System.currentTimeMillis(),
            status = MessageStatus.SENT,
            type = draft.type,
            media = MediaAttachment(
                resourceId = resourceId,
                url = url,
                thumbnailUrl = thumbnailUrl,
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
     * Null fields mean no override. A null userIdChangesRemaining is read as four by updateUserId
     * and checkUserIdAvailability.
     */
    private data class LocalProfilePatch(
        val displayUserCode: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val userIdChangesRemaining: Int? = null
    )
    /**
     * A pending code and the epoch millisecond at which it stops being accepted.
     */
    private data class MockLoginCodeState(
        val code: String,
        val expiresAtMillis: Long
    )
    private data class MockPublicAgentDeployScenario(
        val settleDelayMs: Long,
        val finalStatus: String
    )
    /**
     * startedAt plus settleDelayMs is when finalStatus takes effect; resolvedStatus stays null
     * until a lookup after that time stores it.
     */
    private data class MockPipelineRuntimeState(
        val startedAt: Long,
        val settleDelayMs: Long,
        val finalStatus: String,
        val resolvedStatus: String? = null
    )

    /**
     * Generates token usage logs for every day between the two dates, with values that repeat for
     * the same user and range length.
     */
    private fun buildMockBillingLogs(
        userId: String,
        startDate: String,
        endDate: String
    ): List<TokenUsageLog> {
        val today = LocalDate.now()
        /**
         * A missing or unparsable start defaults to the first of the current month, and a missing
         * end defaults to today.
         */
        val parsedStart = parseDateOrNull(startDate) ?: today.withDayOfMonth(1)
        val parsedEnd = parseDateOrNull(endDate) ?: today
        /**
         * Reversed dates are swapped, so the range is the same whichever order they are given in.
         */
        val safeStart = if (parsedEnd.isBefore(parsedStart)) parsedEnd else parsedStart
        val safeEnd = if (parsedEnd.isBefore(parsedStart)) parsedStart else parsedEnd

        /**
         * The count includes both ends: the same day twice gives 1, and the 1st to the 7th of a
         * month gives 7.
         */
        val totalDays = ChronoUnit.DAYS.between(safeStart, safeEnd).toInt().coerceAtLeast(0) + 1
        // Seeded so the same user and range always yield the same mock logs.
        val random = Random(userId.hashCode() xor totalDays xor 0x5A17)
        val models = listOf("gpt-4o", "gpt-4.1-mini", "deepseek-r1", "claude-3.7")
        val logs = mutableListOf<TokenUsageLog>()

        for (offset in 0 until totalDays) {
            val day = safeStart.plusDays(offset.toLong())
            // The upper bound is exclusive, so each day gets one to three entries.
            val entryCount = random.nextInt(1, 4)
            repeat(entryCount) { idx ->
                val inputTokens = random.nextInt(180, 1200).toLong()
                val outputTokens = random.nextInt(120, 980).toLong()
                // Example: 400 output tokens give 140 cached tokens.
                val cachedTokens = (outputTokens * 0.35f).toLong().coerceAtLeast(0L)
                val totalTokens = inputTokens + outputTokens
                // Example: 1,000 total tokens are billed as 1,200, and the cost is 1,200 / 500,000
                // = 0.0024.
                val billedTokens = (totalTokens * 1.2f).toLong().coerceAtLeast(1L)
                val costRmb = billedTokens / 500_000.0
                // Hours run from 8 to 22, since the upper bound is exclusive.
                val hour = random.nextInt(8, 23)
                val minute = random.nextInt(0, 60)
                val second = random.nextInt(0, 60)

                logs.add(
                    TokenUsageLog(
                        "mock_${day.format(DateTimeFormatter.BASIC_ISO_DATE)}_${offset}_$idx",
                        "agent_${random.nextInt(1, 6)}",
                        listOf("产品测试", "研究助手", "代码助手", "运营顾问")[random.nextInt(4)],
                        "conv_${random.nextInt(1000, 9999)}",
                        listOf("模型配置体验", "增长实验群", "周会纪要", "-")[random.nextInt(4)],
                        models[random.nextInt(models.size)],
                        "chat",
                        inputTokens,
                        outputTokens,
                        cachedTokens,
                        totalTokens,
                        billedTokens,
                        costRmb,
                        random.nextInt(320, 2600).toLong(),
                        200,
                        random.nextBoolean(),
                        "%sT%02d:%02d:%02dZ".format(
                            day.toString(),
                            hour,
                            minute,
                            second
                        )
                    )
                )
            }
        }

        /**
         * The timestamps are fixed-width ISO strings, so string order equals time order.
         */
        return logs.sortedByDescending { it.createdAt }
    }

    /**
     * Accepts only "yyyy-MM-dd". Blank or malformed input returns null so the caller uses its
     * default.
     */
    private fun parseDateOrNull(value: String): LocalDate? {
        val text = value.trim()
        if (text.isBlank()) return null
        return try {
            LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (_: DateTimeParseException) {
            null
        }
    }

    /**
     * Strips one leading "C2C" or "GROUP" marker, ignoring case. Example: "GROUPgroup_x" gives
     * "group_x" and "C2Cc2c_abc" gives "abc".
     */
    private fun normalizeConversationIdForDelete(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        return when {
            value.startsWith("C2C", ignoreCase = true) -> stripTencentConversationId(value.substring(3))
            value.startsWith("GROUP", ignoreCase = true) -> value.substring(5).trim()
            else -> stripTencentConversationId(value)
        }
    }

    /**
     * Removes the first matching prefix, ignoring case: "user_abc" and "lobster_abc" both give
     * "abc"; other ids come back trimmed and otherwise unchanged.
     */
    private fun stripTencentConversationId(raw: String): String {
        val value = raw.trim()
        return when {
            value.startsWith("c2c_", ignoreCase = true) -> value.substring(4).trim()
            value.startsWith("user_", ignoreCase = true) -> value.substring(5).trim()
            value.startsWith("lobster_", ignoreCase = true) -> value.substring(8).trim()
            else -> value
        }
    }

    /**
     * Merges team members into a group's member list keyed by user id. The owner's entry is added
     * or kept, existing members are updated, and new members are created.
     */
    private fun mergeGroupMembers(
        current: List<GroupMember>,
        ownerUserId: String,
        teamMembers: List<TeamMember>,
        groupId: String,
        ownerNickname: String = "我",
        ownerAvatar: String = "我"
    ): List<GroupMember> {
        val now = nowIso()
        val result = current.associateBy { it.userId }.toMutableMap()
        val ownerExisting = result[ownerUserId] ?: GroupMember(
            "gm_${UUID.randomUUID().toString().take(8)}",
            ownerUserId,
            ownerUserId,
            groupId,
            ownerNickname,
            ownerAvatar,
            "owner",
            joinedAt = now
        )
        // The owner keeps their existing entry but is forced to the owner role.
        result[ownerUserId] = ownerExisting.copy(role = "owner")

        teamMembers.forEach { member ->
            val existing = result[member.userId]
            result[member.userId] = if (existing != null) {
                existing.copy(
                    nickname = member.nickname.ifBlank { existing.nickname },
                    avatar = member.avatar.ifBlank { existing.avatar },
                    role = if (member.userId == ownerUserId) "owner" else "member",
                    userType = member.userType.ifBlank { existing.userType }
                )
            } else {
                GroupMember(
                    "gm_${UUID.randomUUID().toString().take(8)}",
                    member.userId,
                    member.userId,
                    groupId,
                    if (member.nickname.isBlank()) member.userId else member.nickname,
                    member.avatar,
                    if (member.userId == ownerUserId) "owner" else "member",
                    member.userType,
                    now
                )
            }
        }

        // The owner comes first because false sorts before true; the rest follow by nickname,
        // ignoring case.
        return result.values.sortedWith(
            compareBy<GroupMember> { it.userId != ownerUserId }
                .thenBy { it.nickname.lowercase() }
        )
    }

    /**
     * UTC instant in ISO-8601 form; group updatedAt values use this format, so they can be sorted
     * as strings.
     */
    private fun nowIso(): String = Instant.now().toString()
}

// In-memory mock of the API service: profile reads and updates, invite details, media uploads
// and token billing, each answered after a short simulated delay.

// 用户资料、好友、群聊、虾、会话等 Mock 数据与模拟逻辑


/**
 * 内存版接口实现，用于本地开发 mock。
 */

// In-memory ApiService that simulates network delays and works on mock data.

// Mock implementations of the public agent page, category, team, group, group claim and
// smart query endpoints, each of which waits for a short simulated delay before answering.


/**
 * 模拟接口实现：用内存数据与延迟模拟后端接口。
 */




/**
 * 内存中的模拟 [ApiService] 实现，返回模拟数据。
 */
