/*
 * Drives a login-by-verification-code screen: it cleans the typed code, logs in, signs into IM,
 * saves the session, loads the profile, settles the user's claw and picks the next route. It also
 * runs a resend countdown. `verify` reads `code`, so input must go through `onCodeChanged` first.
 * The UI watches `loginSuccess` and `targetRoute`. The resend path shares `resendCooldownSeconds`
 * and `countdownJob`, and a new countdown cancels the old one.
 */
package com.peldavo.claw.pages.login.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope

import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.network.api.VerificationCodeCooldownException
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.auth.PendingGroupInvite
import com.peldavo.claw.pages.login.api.LoginApi
import com.peldavo.claw.pages.login.model.LoginRequest
import com.peldavo.claw.pages.login.model.LoginResponse
import com.peldavo.claw.pages.profile.api.ProfileApi
import com.peldavo.claw.pages.profile.model.UserProfile

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The resend cooldown defaults to 60 seconds. If the start value is positive, `init` starts
 * ticking at once, so the resend button begins disabled.
 */
class VerifyCodeViewModel(
    private val api: LoginApi = LoginApi(),
    private val profileApi: ProfileApi = ProfileApi(),
    private val initialResendCooldownSeconds: Int = DEFAULT_RESEND_COOLDOWN_SECONDS
) : BaseViewModel() {
    /**
     * Holds the running countdown. Restarts and `onCleared` cancel it.
     */
    private var countdownJob: Job? = null

    var code by mutableStateOf("")
        private set
    /**
     * Negative start values show as 0. For example, -5 becomes 0, and `init` starts no countdown
     * because it checks for > 0.
     */
    var resendCooldownSeconds by mutableStateOf(initialResendCooldownSeconds.coerceAtLeast(0))
        private set
    var loginSuccess by mutableStateOf(false)
        private set
    /**
     * This is only a placeholder. A successful `verify` always overwrites it before `loginSuccess`
     * turns true.
     */
    var targetRoute by mutableStateOf("pages/profile/setup")
        private set

    init {
        if (initialResendCooldownSeconds > 0) {
            startResendCountdown(initialResendCooldownSeconds)
        }
    }

    fun onCodeChanged(value: String, codeLength: Int = 6) {
        // `coerceIn(6, 6)` pins the limit to 6, whatever `codeLength` is.
        val maxLength = codeLength.coerceIn(6, 6)
        // Non-digits are dropped before truncating. For example, "12a3-4567" becomes "123456".
        code = value.filter { it.isDigit() }.take(maxLength)
    }

    fun verify(identifier: String, method: String = "phone", inviteCode: String = "", groupId: String = "", codeLength: Int = 6) {
        val maxLength = codeLength.coerceIn(6, 6)
        val enteredCode = code.trim()
        // The code must be exactly six digits. A shorter code emits an error and makes no network
        // call.
        if (!enteredCode.matches(Regex("^\\d{$maxLength}$"))) {
            emitError(L10n.text(R.string.error_invalid_sms_code))
            return
        }

        launch(
            block = {
                val response = api.login(
                    LoginRequest(
                        phone = identifier,
                        code = enteredCode,
                        inviteCode = inviteCode.trim(),
                        groupId = groupId.trim()
                    )
                )
                val clawProfile = response.user.clawProfile
                Logger.d(
                    TAG,
                    "login response userId=${response.user.id} isNewUser=${response.isNewUser} hasClawInLogin=${clawProfile != null} clawId=${clawProfile?.id.orEmpty()}"
                )

                var effectiveUserSig = if (response.userSig.isBlank()) {
                    // When the login reply has no userSig, one is fetched. A failed fetch is
                    // logged and gives "", which skips the IM login below.
                    runCatching { api.getUserSig(response.user.id) }
                        .onFailure { error -> Logger.e(TAG, L10n.text(R.string.log_startup_get_usersig_failed), error) }
                        .getOrDefault("")
                } else {
                    response.userSig
                }
                val imLoginError = if (effectiveUserSig.isNotBlank()) {
                    // An IM login failure is captured, not thrown, so the app login still
                    // continues.
                    runCatching { IMClient.login(response.user.id, effectiveUserSig) }.exceptionOrNull()
                } else {
                    null
                }
                if (imLoginError != null) {
                    Logger.e(TAG, L10n.text(R.string.log_im_login_failed), imLoginError)
                    // Only signature-looking errors get a single retry with a freshly fetched sig.
                    // `effectiveUserSig` changes only if that retry succeeds, so otherwise the
                    // session keeps the first sig.
                    if (isIllegalUserSigError(imLoginError)) {
                        val refreshedUserSig = runCatching { api.getUserSig(response.user.id) }
                            .onFailure { error -> Logger.e(TAG, L10n.text(R.string.log_refresh_usersig_failed), error) }
                            .getOrDefault("")
                        if (refreshedUserSig.isNotBlank()) {
                            runCatching { IMClient.login(response.user.id, refreshedUserSig) }
                                .onSuccess {
                                    effectiveUserSig = refreshedUserSig
                                }
                                .onFailure { error ->
                                    Logger.e(TAG, L10n.text(R.string.log_im_login_retry_failed), error)
                                }
                        }
                    }
                }

                AuthState.saveSession(response.token, response.user.id, effectiveUserSig, response.refreshToken)
                val pendingGroupInvite = resolvePendingGroupInvite(inviteCode, groupId)
                savePendingGroupInviteIfNeeded(pendingGroupInvite)
                val email = if (method.equals("email", ignoreCase = true)) identifier else ""

                val profile = profileApi.getProfile(response.user.id)
                val requiresPhoneBinding = profile.email.trim().isNotBlank() && profile.phone.trim().isBlank()
                val hadClawBeforeLogin = clawProfile != null
                val resolvedClawProfile = when {
                    // While a phone must still be bound, the claw from the login reply is kept as
                    // is, even if null, and no main agent is created.
                    requiresPhoneBinding -> clawProfile
                    // If the user has no claw, one is created from the loaded profile. That counts
                    // as claimed during login.
                    clawProfile == null -> MainAgentSupport.ensureMainAgentCreated(profile)
                    else -> {
                        AuthState.saveClawProfile(clawProfile.id, clawProfile.name)
                        MainAgentSupport.updateMainAgentStatus(clawProfile.status)
                        // If the nickname sync fails or returns null, the claw from the login
                        // reply is used.
                        runCatching { MainAgentSupport.syncMainAgentNickname(profile) }.getOrNull() ?: clawProfile
                    }
                }
                Logger.d(
                    TAG,
                    "login resolved requiresPhoneBinding=$requiresPhoneBinding hadClawBeforeLogin=$hadClawBeforeLogin resolvedClawId=${resolvedClawProfile?.id.orEmpty()} resolvedClawStatus=${resolvedClawProfile?.status.orEmpty()}"
                )
                LoginResolvedPayload(
                    response = response.copy(userSig = effectiveUserSig),
                    profile = profile,
                    loginEmail = email,
                    requiresPhoneBinding = requiresPhoneBinding,
                    claimedDuringLogin = !hadClawBeforeLogin && resolvedClawProfile != null,
                    resolvedClawId = resolvedClawProfile?.id.orEmpty(),
                    resolvedClawName = resolvedClawProfile?.name.orEmpty(),
                    resolvedClawStatus = resolvedClawProfile?.status.orEmpty(),
                    hasPendingGroupInvite = pendingGroupInvite != null
                )
            },
            onSuccess = { loginData ->
                val response = loginData.response
                val profile = loginData.profile
                AuthState.saveSession(response.token, response.user.id, response.userSig, response.refreshToken)
                val needSetup = !hasRealNickname(profile.nickname, profile.phone, loginData.loginEmail)
                if (loginData.resolvedClawId.isNotBlank()) {
                    // The session was already saved inside the block; this repeats the save with
                    // the possibly refreshed sig. Claw data is stored only when a claw id was
                    // resolved.
                    AuthState.saveClawProfile(loginData.resolvedClawId, loginData.resolvedClawName)
                    AuthState.saveMainAgentStatus(loginData.resolvedClawStatus)
                } else {
                    // With no resolved claw, any stale claw and agent status from an earlier
                    // session is removed.
                    AuthState.clearClawProfile()
                    MainAgentSupport.clearMainAgentStatus()
                }
                AuthState.clearGuideOnboardingState()
                val claimedNewClaw = response.isNewUser && loginData.claimedDuringLogin && loginData.resolvedClawId.isNotBlank()
                val chatRoute = if (claimedNewClaw && !loginData.hasPendingGroupInvite) {
                    // A direct chat route is built only for a new user who got a claw during this
                    // login and has no group invite waiting.
                    MainAgentSupport.buildMainAgentChatRoute(
                        clawId = loginData.resolvedClawId,
                        clawName = loginData.resolvedClawName,
                        profile = profile
                    )
                } else {
                    "pages/conversationlist"
                }
                if (chatRoute != "pages/conversationlist") {
                    // Comparing against the list route decides whether a chat route must be kept
                    // for after login.
                    AuthState.savePostLoginChatRoute(chatRoute)
                } else {
                    AuthState.clearPostLoginChatRoute()
                }
                targetRoute = when {
                    // Priority runs: phone binding, then profile setup, then new-claw chat, then
                    // the list. For example, a new user with a fresh claw whose nickname equals
                    // the login email goes to setup.
                    loginData.requiresPhoneBinding -> "pages/profile/bind-phone?fromLogin=1"
                    needSetup -> "pages/profile/setup"
                    claimedNewClaw -> chatRoute
                    else -> "pages/conversationlist"
                }
                Logger.d(
                    TAG,
                    "login route requiresProfileSetup=$needSetup requiresPhoneBinding=${loginData.requiresPhoneBinding} claimedDuringLogin=${loginData.claimedDuringLogin} isNewUser=${response.isNewUser} resolvedClawId=${loginData.resolvedClawId} targetRoute=$targetRoute"
                )
                loginSuccess = true
            },
            onError = {
                Logger.e(TAG, "login failed and session cleared")
                viewModelScope.launch {
                    // IM logout failures are ignored so that `clearAll` always runs. This removes
                    // any session the block saved before it failed.
                    runCatching { IMClient.logout() }
                    AuthState.clearAll()
                }
            }
        )
    }

    fun resend(identifier: String) {
        // Calls during a running cooldown do nothing.
        if (resendCooldownSeconds > 0) return

        // On success the block yields a cooldown in seconds. A value of 0 or less falls back to
        // 60.
        launch(
            false,
            block = {
                api.sendLoginSmsCode(identifier)
            },
            onSuccess = { cooldownSeconds ->
                startResendCountdown(cooldownSeconds.takeIf { it > 0 } ?: DEFAULT_RESEND_COOLDOWN_SECONDS)
            },
            onError = { error ->
                val cooldownSeconds = (error as? VerificationCodeCooldownException)?.cooldownSeconds ?: 0
                if (cooldownSeconds > 0) {
                    // A cooldown error with positive seconds restarts the countdown with the
                    // server's value. Other errors leave resend available.
                    startResendCountdown(cooldownSeconds)
                }
            }
        )
    }

    private fun startResendCountdown(seconds: Int = DEFAULT_RESEND_COOLDOWN_SECONDS) {
        // Cancelling first keeps two loops from decrementing the same counter.
        countdownJob?.cancel()
        resendCooldownSeconds = seconds
        countdownJob = viewModelScope.launch {
            // The counter drops by one after each one-second delay. For example, 3 reaches 0 after
            // about three seconds, and the loop then ends.
            while (resendCooldownSeconds > 0) {
                delay(1000)
                resendCooldownSeconds--
            }
        }
    }

    private fun isIllegalUserSigError(error: Throwable): Boolean {
        // A null message becomes "" and matches neither test.
        val message = error.message.orEmpty()
        // 错误信息含 70003 或 UserSig 时视为签名无效
        return message.contains("70003") || message.contains("UserSig", ignoreCase = true)
    }

    private fun hasRealNickname(nickname: String, phone: String, email: String): Boolean {
        val normalized = nickname.trim()
        return normalized.isNotBlank() &&
            normalized != phone.trim() &&
            normalized != email.trim()
    }

    /**
     * Explicit arguments win when both are non-blank, with `inviteCode` used as the inviter id.
     * Otherwise any stored invite is returned, which may be null.
     */
    private fun resolvePendingGroupInvite(inviteCode: String, groupId: String): PendingGroupInvite? {
        val normalizedGroupId = groupId.trim()
        val normalizedInviterId = inviteCode.trim()
        if (normalizedGroupId.isNotBlank() && normalizedInviterId.isNotBlank()) {
            return PendingGroupInvite(groupId = normalizedGroupId, inviterId = normalizedInviterId)
        }
        return AuthState.pendingGroupInvite()
    }

    private fun savePendingGroupInviteIfNeeded(pendingInvite: PendingGroupInvite?) {
        pendingInvite ?: return
        // Invites missing a group or inviter id are not saved.
        if (pendingInvite.groupId.isBlank() || pendingInvite.inviterId.isBlank()) return
        AuthState.savePendingGroupInvite(
            groupId = pendingInvite.groupId,
            inviterId = pendingInvite.inviterId,
            inviteId = pendingInvite.inviteId
        )
    }

    override fun onCleared() {
        // Stops the countdown loop along with the model.
        countdownJob?.cancel()
        super.onCleared()
    }

    /**
     * Carries everything the background block resolved into `onSuccess`. The response holds the
     * effective userSig.
     */
    private data class LoginResolvedPayload(
        val response: LoginResponse,
        val profile: UserProfile,
        val loginEmail: String,
        val requiresPhoneBinding: Boolean,
        val claimedDuringLogin: Boolean,
        val resolvedClawId: String,
        val resolvedClawName: String,
        val resolvedClawStatus: String,
        val hasPendingGroupInvite: Boolean
    )

    private companion object {
        const val TAG = "VerifyCodeViewModel"
        const val DEFAULT_RESEND_COOLDOWN_SECONDS = 60
    }
}
