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

object MockApiService : ApiService {
    private const val MOCK_LOGIN_CODE = "000000"
    private const val LEGACY_MOCK_LOGIN_CODE = "123456"
    private const val MOCK_MAIN_CLAW_NAME = "主Agent"
    private const val MOCK_MAIN_CLAW_ID = "claw_338"
    private const val MOCK_MAIN_CLAW_PIPELINE_ID = "mock_pipe_main_338"
    private const val MOCK_PUBLIC_AGENT_PIPELINE_PREFIX = "mock_pipe_public_"
    private const val LOGIN_CODE_EXPIRE_MS = 60_000L
    private const val MOCK_MAIN_DEPLOY_PREPARE_MS = 60_000L

    private val users = mutableMapOf<String, User>()
    internal val claws = mutableMapOf<String, MutableList<ClawProfile>>()
    internal val messages = mutableMapOf<String, MutableList<Message>>()
    internal val groupsById = mutableMapOf<String, GroupInfo>()
    internal val deletedConversations = mutableSetOf<String>()

    private val smsCooldownUntil = mutableMapOf<String, Long>()
    private val loginCodeByIdentifier = mutableMapOf<String, MockLoginCodeState>()
    private var publicAgentDeployScenarioCursor = 0

    private val friendsByUser = mutableMapOf<String, MutableList<Friend>>()
    private val todosByUser = mutableMapOf<String, MutableList<TodoItem>>()
    private val pinnedConversations = mutableSetOf<String>()
    private val mutedConversations = mutableSetOf<String>()
    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()
    private val faceToFaceRoomByUser = mutableMapOf<String, String>()
    private val faceToFaceMembersByCode = mutableMapOf<String, MutableSet<String>>()
    private val systemNotificationsByUser = mutableMapOf<String, MutableList<SystemNotificationItem>>()
    private val cancelPhoneVerifyCodeByUser = mutableMapOf<String, String>()
    private val guideTaskJobsByUser = mutableMapOf<String, MutableList<Job>>()
    private val pipelineRuntimeStateById = mutableMapOf<String, MockPipelineRuntimeState>()
    private val mockUnreadByConversationKey = mutableMapOf<String, Int>()
    private val qrLoginDeviceByToken = mutableMapOf<String, String>()

    internal val phoneRegex = Regex("^\\d{11}$")
    private val smsCodeRegex = Regex("^\\d{6}$")
    private val emailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")
    private val userCodeRegex = Regex("^[A-Za-z0-9_]{4,20}$")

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

    override suspend fun sendLoginSmsCode(phone: String): Int {
        delay(220)
        val account = phone.trim()
        val validPhone = phoneRegex.matches(account)
        val validEmail = emailRegex.matches(account)
        require(validPhone || validEmail) {
            if (account.contains('@')) {
                L10n.text(R.string.error_invalid_email)
            } else {
                L10n.text(R.string.error_invalid_phone)
            }
        }

        val now = System.currentTimeMillis()
        val cooldownUntil = smsCooldownUntil[account] ?: 0L
        if (cooldownUntil <= now) {
            val expiresAt = now + LOGIN_CODE_EXPIRE_MS
            // Cooldown and code expiry share one timestamp, so a new code can be requested only
            // once the previous one has expired.
            smsCooldownUntil[account] = expiresAt
            loginCodeByIdentifier[account] = MockLoginCodeState(
                code = MOCK_LOGIN_CODE,
                expiresAtMillis = expiresAt
            )
            // Matches LOGIN_CODE_EXPIRE_MS of 60_000 ms expressed in seconds.
            return 60
        }
        // 剩余冷却秒数，向上取整
        val wait = (cooldownUntil - now + 999) / 1000
        error(L10n.text(R.string.error_sms_cooldown, wait))
    }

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
        // Accepts 4 to 6 digits, but the stored and fixed codes are 6 digits, so shorter input
        // always ends in the mismatch error.
        require(smsCode.matches(Regex("^\\d{4,6}$"))) { L10n.text(R.string.error_invalid_sms_code) }
        val now = System.currentTimeMillis()
        val stored = loginCodeByIdentifier[account]
        // An expired entry is dropped here, so retries keep failing until a new code is sent.
        if (stored == null || stored.expiresAtMillis <= now) {
            loginCodeByIdentifier.remove(account)
            error(L10n.text(R.string.error_sms_expired))
        }
        check(isValidMockLoginCode(stored.code, smsCode)) { L10n.text(R.string.error_sms_mismatch) }
        // Codes are single use; the cooldown entry is not cleared, so a second code still waits
        // out the original 60 seconds.
        loginCodeByIdentifier.remove(account)

        val userId = "user_${account.replace("@", "_").replace(".", "_")}"
        val patch = localProfilePatchByUserId[userId]
        // The login email is recorded only when the profile patch has none yet; an existing one is
        // kept.
        if (validEmail && patch?.email.isNullOrBlank()) {
            localProfilePatchByUserId[userId] = (patch ?: LocalProfilePatch()).copy(email = account)
        }
        // Email logins have no phone of their own and fall back to the patched phone, or empty.
        val phoneNumber = if (validPhone) account else patch?.phone.orEmpty()
        val token = "mock_token_${UUID.randomUUID()}"
        val ownedClaws = claws[userId].orEmpty().sortedByDescending { it.createdAt }
        // The newest claw by createdAt becomes the main claw, or null when the user owns none.
        val main = ownedClaws.firstOrNull()
        // Nickname and avatar are fixed on first login; phone, token and main claw are refreshed
        // on every login.
        val user = users.getOrPut(userId) {
            User(
                id = userId,
                phone = phoneNumber,
                token = token,
                nickname = when {
                    validPhone -> L10n.text(R.string.mock_user_nickname, account.takeLast(4))
                    else -> account.substringBefore("@").ifBlank { "UniUser" }
                },
                avatarLetter = when {
                    validPhone -> account.takeLast(1)
                    else -> "U"
                },
                mainClaw = main
            )
        }.copy(phone = phoneNumber, token = token, mainClaw = main)
        users[userId] = user

        ensureSeedData(userId)
        // isNewUser reflects claws read before ensureSeedData ran.
        return LoginResponse(
            token = token,
            user = user,
            isNewUser = ownedClaws.isEmpty(),
            sign = "mock_usersig_$userId"
        )
    }

    private fun isValidMockLoginCode(expected: String, input: String): Boolean {
        val expectedNormalized = expected.trim()
        val inputNormalized = input.trim()
        if (expectedNormalized == inputNormalized) return true

        // Either fixed mock code is accepted whatever code was stored, so a stale stored value
        // never blocks login.
        return inputNormalized == LEGACY_MOCK_LOGIN_CODE || inputNormalized == MOCK_LOGIN_CODE
    }

    private fun updateMockSharedAgent(
        request: UpdateShareAgentRequest,
        createIfNeeded: Boolean
    ) {
        // Acts on the signed-in user from AuthState, not on any id in the request.
        val userId = AuthState.userId().trim()
        require(userId.isNotBlank()) { L10n.text(R.string.pages_conversationlist_need_login_hint) }

        val agentId = request.agentId.trim()
        require(agentId.isNotBlank()) { "agentId empty" }

        val name = request.name.trim()
        require(name.isNotBlank()) { "name empty" }

        val clawsList = claws.getOrPut(userId) { mutableListOf() }

        // Ids are compared trimmed and case-insensitively.
        val targetIndex = clawsList.indexOfFirst {
            it.id.trim().equals(agentId, ignoreCase = true)
        }

        if (targetIndex < 0) {
            error(L10n.text(R.string.error_user_not_found))
        }

        val existingClaw = clawsList[targetIndex]

        val description = request.description.trim()
        val quickCommands = request.quickCommands
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(3) // 最多保留3条快捷命令

        // A published agent keeps its id; a new one is derived from the agent id hash into
        // 100000..999999, so the same agentId always yields the same value.
        val ownerId = existingClaw.ownerPublicAgentId.ifBlank {
            if (createIfNeeded) {
                (100000 + (kotlin.math.abs(agentId.hashCode()) % 900000)).toString()
            } else {
                ""
            }
        }

        // Updating needs a prior publish; only create may assign an id.
        if (!createIfNeeded && ownerId.isBlank()) {
            error("未发布过，无法更新")
        }

        // Only "published", in any case, counts; any other status unpublishes the agent.
        val isPublished = request.publishStatus.trim().lowercase() == "published"

        // A blank avatar keeps the current one; isShared is always set true.
        val updatedClaw = existingClaw.copy(
            name = name,
            avatarUrl = request.avatarUrl.trim().ifBlank { existingClaw.avatarUrl },
            isShared = true,
            isPublished = isPublished,
            ownerPublicAgentId = ownerId,
            // 描述为空时用第一条快捷命令代替
            description = description.ifBlank { quickCommands.firstOrNull().orEmpty() }
        )

        clawsList[targetIndex] = updatedClaw
    }

    override suspend fun getUserSig(userId: String): String {
        delay(120)
        return "mock_usersig_$userId"
    }

}
