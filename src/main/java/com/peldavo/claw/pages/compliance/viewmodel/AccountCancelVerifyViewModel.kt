/*
 * Holds the state for a screen that checks an SMS code before account cancellation. It loads the
 * user's phone from the profile API and masks it for display, then sends and verifies a six-digit
 * code through the compliance API. The screen reads these Compose fields and should call loadPhone
 * first, because sendCode and verifyCode rely on rawPhone and hasBoundPhone. A successful send
 * starts a per-second cooldown that blocks resends until it reaches zero. verifyPassed is a
 * one-shot signal cleared by consumeVerifyPassed.
 */
package com.peldavo.claw.pages.compliance.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.compliance.api.ComplianceApi
import com.peldavo.claw.pages.profile.api.ProfileApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 账号注销验证页状态管理。
 */
class AccountCancelVerifyViewModel(
    private val profileApi: ProfileApi = ProfileApi(),
    private val complianceApi: ComplianceApi = ComplianceApi(),
) : BaseViewModel() {

    var maskedPhone by mutableStateOf("")
        private set

    var rawPhone by mutableStateOf("")
        private set

    var code by mutableStateOf("")
        private set

    var verifyPassed by mutableStateOf(false)
        private set

    /**
     * Starts true, so sends and verifies are not refused before loadPhone has set it from the
     * profile.
     */
    var hasBoundPhone by mutableStateOf(true)
        private set

    var sendCodeCooldownSeconds by mutableStateOf(0)
        private set

    /** 验证码校验请求进行中时为 true，防止重复提交。 */
    var verifyingCode by mutableStateOf(false)
        private set

    private var countdownJob: Job? = null

    fun loadPhone() {
        if (!AuthState.hasSession()) {
            hasBoundPhone = false
            rawPhone = ""
            maskedPhone = ""
            return
        }
        launch(
            showLoading = false,
            block = { profileApi.getProfile(AuthState.userId()) },
            onSuccess = { profile ->
                rawPhone = profile.phone.trim()
                maskedPhone = maskPhone(rawPhone)
                hasBoundPhone = rawPhone.isNotBlank()
                if (!hasBoundPhone) {
                    emitError(L10n.text(R.string.error_phone_not_bound))
                }
            },
        )
    }

    fun updateCode(value: String) {
        // Keeps only digits, capped at six: "12a3 4567" becomes "123456". verifyCode accepts
        // exactly six.
        code = value.filter { it.isDigit() }.take(6)
    }

    fun sendCode(onResult: (Boolean) -> Unit = {}) {
        if (!AuthState.hasSession()) {
            onResult(false)
            return
        }
        if (!hasBoundPhone) {
            emitError(L10n.text(R.string.error_phone_not_bound))
            onResult(false)
            return
        }
        // While the cooldown runs, a resend is refused with onResult(false) and no error message.
        if (sendCodeCooldownSeconds > 0) {
            onResult(false)
            return
        }
        val requestPhone = normalizeRequestPhone(rawPhone)
        // The send call returns the cooldown length in seconds, which drives
        // startSendCodeCountdown.
        launch(
            showLoading = false,
            block = { complianceApi.sendCancelAccountCode(AuthState.userId(), requestPhone) },
            onSuccess = { seconds ->
                startSendCodeCountdown(seconds)
                onResult(true)
            },
            onError = { onResult(false) },
        )
    }

    fun verifyCode() {
        if (!AuthState.hasSession()) return
        if (!hasBoundPhone) {
            emitError(L10n.text(R.string.error_phone_not_bound))
            return
        }
        if (verifyingCode) return
        if (code.length != 6) {
            emitError(L10n.text(R.string.error_invalid_sms_code))
            return
        }
        val requestPhone = normalizeRequestPhone(rawPhone)
        // Set before launching, so a second tap returns early while the request is pending. Both
        // the success and error paths reset it.
        verifyingCode = true
        launch(
            block = { complianceApi.verifyCancelAccountCode(AuthState.userId(), requestPhone, code) },
            onSuccess = { passed ->
                verifyingCode = false
                if (passed) {
                    verifyPassed = true
                } else {
                    // A mismatch clears the entry so the user retypes it, as a failed request does
                    // too.
                    emitError(L10n.text(R.string.pages_account_cancel_verify_code_mismatch))
                    code = ""
                }
            },
            onError = {
                verifyingCode = false
                code = ""
            },
        )
    }

    fun consumeVerifyPassed() {
        // Reset after the screen handles a pass, so the same success is not handled twice.
        verifyPassed = false
    }

    private fun maskPhone(phone: String): String {
        val p = phone.trim()
        return if (p.length == 11) {
            // Only 11-character numbers are masked, at positions 3 to 6: 13812345678 shows as
            // 138****5678. Other lengths are shown unmasked.
            p.replaceRange(3, 7, "****")
        } else {
            p
        }
    }

    private fun normalizeRequestPhone(phone: String): String {
        val trimmed = phone.trim()
        if (trimmed.matches(Regex("^\\d{11}$"))) return trimmed
        val digits = trimmed.filter { it.isDigit() }
        // "+86 138-1234-5678" has 13 digits starting with 86 and yields 13812345678. Any other
        // digit count yields an empty string.
        val nationalNumber = if (digits.length == 11) {
            digits
        } else if (digits.length == 13 && digits.startsWith("86")) {
            digits.substring(2)
        } else {
            ""
        }
        return nationalNumber
    }

    private fun startSendCodeCountdown(seconds: Int) {
        // Cancelling the previous loop keeps two jobs from decrementing the same counter.
        countdownJob?.cancel()
        // At least 1, so a zero or negative value still gives a one-second cooldown.
        sendCodeCooldownSeconds = seconds.coerceAtLeast(1)
        countdownJob = viewModelScope.launch {
            while (sendCodeCooldownSeconds > 0) {
                delay(1000L)
                sendCodeCooldownSeconds -= 1
            }
        }
    }

    override fun onCleared() {
        // Stops the countdown loop before the base class clears up.
        countdownJob?.cancel()
        super.onCleared()
    }
}
