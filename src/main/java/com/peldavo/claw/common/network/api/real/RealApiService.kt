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

/**
 * ApiService backed by ClawBackendApi, with in-memory per-instance state that is lost when the
 * instance goes away.
 */
class RealApiService : ApiService {

    companion object {
        private const val DEFAULT_DEACTIVATE_SMS_COOLDOWN_SECONDS = 60
        private const val ERROR_CODE_SMS_SEND_TOO_FREQUENT = 10114
        private const val TAG = "RealApiService"
        /**
         * 4 to 20 ASCII letters, digits or underscores, e.g. "abc_123".
         */
        private val USER_CODE_REGEX = Regex("^[A-Za-z0-9_]{4,20}$")
        private val PHONE_REGEX = Regex("^\\d{11}$")
        private val SMS_CODE_REGEX = Regex("^\\d{6}$")
        private val COMPLAINT_SUBMIT_ENDPOINTS = listOf(
            "api/v1/complaints/submit",
            "api/v1/reports/submit",
            "api/v1/report/submit",
            "api/v1/complaint/submit",
            "api/v1/compliance/reports/submit",
            "api/v1/compliance/complaints/submit"
        )
        private val USER_FEEDBACK_SUBMIT_ENDPOINTS = listOf("api/v1/feedbacks")
        private val COMPLAINT_NOTIFICATION_LIST_ENDPOINTS = listOf(
            "api/v1/reports/notifications/list",
            "api/v1/report/notifications/list",
            "api/v1/complaints/notifications/list",
            "api/v1/complaint/notifications/list",
            "api/v1/system/notifications/list",
            "api/v1/system-notifications/list",
            "api/v1/compliance/notifications/list"
        )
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
     * Built on first use, not at construction.
     */
    private val backend: ClawBackendApi by lazy { createBackend() }

    private val localGroupMessages: MutableMap<String, MutableList<Message>> = LinkedHashMap()
    private val localConversationMessages: MutableMap<String, MutableList<Message>> = LinkedHashMap()
    private val localMessageTimestampLock = Any()
    private val lastLocalMessageTimestampByConversation: MutableMap<String, Long> = LinkedHashMap()
    private val clearedConversationCutoffById: MutableMap<String, Long> = LinkedHashMap()
    private val pinnedConversations: MutableSet<String> = LinkedHashSet()
    private val mutedConversations: MutableSet<String> = LinkedHashSet()
    private val deletedConversations: MutableSet<String> = LinkedHashSet()
    private val localRetractedMessages: MutableSet<String> = LinkedHashSet()
    private val localProfilePatchByUserId: MutableMap<String, LocalProfilePatch> = LinkedHashMap()
    private val groupRoleOverrides: MutableMap<String, MutableMap<String, String>> = LinkedHashMap()
    private val groupAnnouncementOverrides: MutableMap<String, String> = LinkedHashMap()
    private val systemNotificationsByUser: MutableMap<String, MutableList<SystemNotificationItem>> = LinkedHashMap()

    override suspend fun sendLoginSmsCode(phone: String): Int {
        val target = phone.trim()
        // An "@" in the target selects the email-code endpoint; anything else is sent as a phone
        // number. The login request carries either one in its phone field.
        val response = if (target.contains("@")) {
            backend.sendLoginEmailCode(EmailRequest(target))
        } else {
            backend.sendLoginSmsCode(SmsPhoneRequest(target))
        }
        // The response is checked before its expiry is read.
        ensureSuccessWithCooldown(response)
        return expiresInSecondsOrDefault(response)
    }

    override suspend fun login(request: LoginRequest): LoginResponse {
        val target = request.phone.trim()
        val code = request.code.trim()
        // Uses the same "@" rule as sendLoginSmsCode, so a code must be checked through the
        // channel it was sent by. Invite code, group and risk token go only with phone login.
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
                    inviteCode = request.inviteCode.trim(),
                    groupId = request.groupId.trim(),
                    risk = SmsLoginRiskParams(
                        deviceToken = AliyunRiskDeviceTokenProvider.getTokenForSmsRisk(AppEnv.appContext())
                    )
                )
            )
        }
        val loginData = requireData(loginResponse)
        // Prefer accessToken and fall back to token, treating a blank accessToken as absent; if
        // both are missing or blank the token is empty and login fails below.
        val token = loginData.accessToken?.takeIf { it.isNotBlank() } ?: loginData.token.orEmpty()
        if (token.isBlank()) {
            throw IllegalStateException(L10n.text(R.string.error_response_empty))
        }

        // Fetch the Lobster binding during login; an empty result means no Lobster is bound yet.
        val authorization = "Bearer $token"
        // The token is passed explicitly because the session holding it is not set up until this
        // login returns.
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
        // A missing isNewUser flag falls back to "no Lobster bound". A failed userSig fetch
        // becomes an empty string rather than failing the login, and missing expiries become 0.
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

    override suspend fun getUserSig(userId: String): String {
        return requireData(backend.getUserSig(UserIdRequest(userId))).userSig
    }

    override suspend fun getProfile(userId: String): UserProfile {
        // A locally recorded patch for this user is laid over the server profile; with no entry,
        // null is passed.
        return requireData(backend.getProfile(UserIdRequest(userId))).toUserProfile().let { base ->
            applyProfilePatch(base, localProfilePatchByUserId[userId])
        }
    }
}
