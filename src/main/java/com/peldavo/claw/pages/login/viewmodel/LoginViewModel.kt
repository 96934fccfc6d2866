/*
 * Compose view model for the login screen: it holds phone, email, invite code and group id as
 * observable state, checks the chosen identifier and asks LoginApi to send a login code. Before
 * the request it records privacy consent in AuthState, AppInitializer and the device token
 * provider. A successful send starts a per-second cooldown and publishes a VerifyTarget, which
 * stays set until consumeVerifyTarget clears it. The countdown job is shared state: each new
 * countdown cancels the previous one, and resetting inputs or clearing the model stops it.
 */
package com.peldavo.claw.pages.login.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope

import com.peldavo.claw.R
import com.peldavo.claw.common.app.AppEnv
import com.peldavo.claw.common.app.AppInitializer
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.device.AliyunRiskDeviceTokenProvider
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.VerificationCodeCooldownException
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.login.api.LoginApi

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginViewModel(
    private val api: LoginApi = LoginApi(),
) : BaseViewModel() {

    /**
     * Data handed to the verification step; sendLoginCode fills groupId with an empty string and
     * cooldownSeconds with the cooldown it started.
     */
    data class VerifyTarget(
        val method: String,
        val identifier: String,
        val inviteCode: String,
        val groupId: String,
        val cooldownSeconds: Int,
    )

    private companion object {
        private val EMAIL_REGEX = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")
        /**
         * Matches exactly eleven digits, so a ten- or twelve-digit string, or one with a plus sign
         * or spaces, is rejected.
         */
        private val PHONE_REGEX = Regex("^\\d{11}$")
        private const val DEFAULT_SEND_CODE_COOLDOWN_SECONDS = 60
    }

    private var countdownJob: Job? = null

    var phone by mutableStateOf("")
    var email by mutableStateOf("")
    /**
     * Read once when the model is built; inviteCode falls back to the inviter id only when
     * AuthState has no pending code.
     */
    private val pendingGroupInvite = AuthState.pendingGroupInvite()
    var inviteCode by mutableStateOf(
        AuthState.pendingInviteCode().ifBlank { pendingGroupInvite?.inviterId.orEmpty() },
    )
    var groupInviteId by mutableStateOf(pendingGroupInvite?.groupId.orEmpty())

    var sendCodeCooldownSeconds by mutableStateOf(0)
        private set
    var verifyTarget by mutableStateOf<VerifyTarget?>(null)
        private set

    /**
     * Any method other than "email" is treated as phone.
     */
    fun canSendLoginCode(method: String): Boolean {
        return sendCodeCooldownSeconds == 0 && isIdentifierValid(method, currentIdentifier(method))
    }

    fun sendLoginCode(method: String, agreed: Boolean) {
        if (!agreed) {
            emitError(L10n.text(R.string.pages_login_terms_required))
            return
        }

        val identifier = currentIdentifier(method)
        if (!isIdentifierValid(method, identifier)) {
            val message = if (method == "email") {
                L10n.text(R.string.error_invalid_email)
            } else {
                L10n.text(R.string.error_invalid_phone)
            }
            emitError(message)
            return
        }

        // Checked after validation, so during a cooldown a valid request does nothing and shows no
        // error.
        if (sendCodeCooldownSeconds > 0) {
            return
        }

        val resolvedInviteCode = resolveInviteCode()
        AuthState.acceptPrivacyAgreement()
        AppInitializer.onPrivacyAgreementAccepted()
        AliyunRiskDeviceTokenProvider.onConsentGranted(AppEnv.appContext())
        // On success a non-positive cooldown from the server, such as 0, becomes 60 seconds; the
        // invite code is saved to AuthState only on success.
        launch(
            block = {
                api.sendLoginSmsCode(identifier)
            },
            onSuccess = { nextCooldownSeconds ->
                val safeCooldownSeconds = nextCooldownSeconds.takeIf { it > 0 }
                    ?: DEFAULT_SEND_CODE_COOLDOWN_SECONDS
                startSendCodeCountdown(safeCooldownSeconds)
                AuthState.savePendingInviteCode(resolvedInviteCode)
                verifyTarget = VerifyTarget(
                    method = method,
                    identifier = identifier,
                    inviteCode = resolvedInviteCode,
                    groupId = "",
                    cooldownSeconds = safeCooldownSeconds,
                )
            },
            onError = { error ->
                val cooldownSeconds = (error as? VerificationCodeCooldownException)?.cooldownSeconds ?: 0
                if (cooldownSeconds > 0) {
                    // A cooldown error carrying 30 starts a 30-second countdown; other errors
                    // start none.
                    startSendCodeCountdown(cooldownSeconds)
                }
            },
        )
    }

    /**
     * Until this is called the same target stays set.
     */
    fun consumeVerifyTarget() {
        verifyTarget = null
    }

    /**
     * Also clears the pending invite in AuthState, so resolveInviteCode then returns an empty
     * string.
     */
    fun resetInputsOnMethodSwitch() {
        phone = ""
        email = ""
        inviteCode = ""
        groupInviteId = ""
        AuthState.savePendingInviteCode("")
        AuthState.clearPendingGroupInvite()
        resetSendCodeCountdown()
    }

    /**
     * Example: inviteCode "  " with saved " ab " sets inviteCode to "ab" and returns "ab"; a typed
     * value always wins over the saved one.
     */
    private fun resolveInviteCode(): String {
        val current = inviteCode.trim()
        if (current.isNotBlank()) return current
        val saved = AuthState.pendingInviteCode().trim()
        if (saved.isNotBlank()) {
            inviteCode = saved
        }
        return saved
    }

    /**
     * Starting from 60, the loop subtracts one per second and ends at 0 after about 60 seconds,
     * which lets canSendLoginCode return true again.
     */
    private fun startSendCodeCountdown(seconds: Int = DEFAULT_SEND_CODE_COOLDOWN_SECONDS) {
        countdownJob?.cancel()
        sendCodeCooldownSeconds = seconds
        countdownJob = viewModelScope.launch {
            while (sendCodeCooldownSeconds > 0) {
                delay(1000)
                sendCodeCooldownSeconds -= 1
            }
        }
    }

    private fun resetSendCodeCountdown() {
        countdownJob?.cancel()
        countdownJob = null
        sendCodeCooldownSeconds = 0
    }

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }

    /**
     * Trimming lets input with surrounding spaces still pass the regex.
     */
    private fun currentIdentifier(method: String): String {
        return if (method == "email") email.trim() else phone.trim()
    }

    private fun isIdentifierValid(method: String, identifier: String): Boolean {
        return if (method == "email") EMAIL_REGEX.matches(identifier) else PHONE_REGEX.matches(identifier)
    }
}
