/*
 * Drives the phone settings screen for binding a first number or replacing an existing one.
 * refresh loads the profile and picks the step: with a phone on file the user first proves
 * ownership of it with an SMS code (VERIFY_OLD), otherwise they go straight to entering a new
 * number (BIND_NEW). refresh should run before sendCode and submit, because both choose between
 * the bind and rebind API calls by whether currentPhone is blank. A send-code cooldown is held in
 * Compose state and counted down by one job that is replaced on each restart and cancelled when
 * the ViewModel is cleared.
 */
package com.peldavo.claw.pages.profilesettings.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.profile.api.ProfileApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 作用：负责"手机号"二级页的状态收口，覆盖绑定与改绑两条提交链路。
 */
class BindPhoneViewModel(
    private val api: ProfileApi = ProfileApi(),
) : BaseViewModel() {
    /**
     * 绑定链路分两段：先校验旧手机号（old），通过后再绑定新号码（bind）。
     */
    enum class Step {
        VERIFY_OLD,
        BIND_NEW,
    }

    var currentPhone by mutableStateOf("")
        private set

    var phoneInput by mutableStateOf("")
        private set

    var codeInput by mutableStateOf("")
        private set

    var sendCodeCooldownSeconds by mutableStateOf(0)
        private set

    /**
     * Starts at BIND_NEW until refresh has loaded a profile.
     */
    var step by mutableStateOf(Step.BIND_NEW)
        private set

    private var countdownJob: Job? = null

    fun refresh() {
        // Without a session no request is made; all inputs are cleared and the step falls back to
        // BIND_NEW.
        if (!AuthState.hasSession()) {
            currentPhone = ""
            phoneInput = ""
            codeInput = ""
            step = Step.BIND_NEW
            return
        }

        launch(false, {
            api.getProfile(AuthState.userId())
        }, {
            currentPhone = it.phone
            step = if (it.phone.isBlank()) Step.BIND_NEW else Step.VERIFY_OLD
            // In BIND_NEW the loaded phone is blank, so the input starts empty either way; in
            // VERIFY_OLD the input is cleared so the old number is not shown as editable text.
            phoneInput = if (step == Step.BIND_NEW) it.phone else ""
            codeInput = ""
        })
    }

    fun updatePhone(value: String) {
        phoneInput = value
    }

    fun updateCode(value: String) {
        codeInput = value
    }

    fun sendCode(onResult: (Boolean) -> Unit = {}) {
        if (!AuthState.hasSession()) {
            onResult(false)
            return
        }
        // Any remaining cooldown blocks a resend and reports false without a request.
        if (sendCodeCooldownSeconds > 0) {
            onResult(false)
            return
        }

        // Verifying the old number needs no typed phone, so validation is skipped; otherwise an
        // unusable input normalizes to "" and fails PHONE_REGEX.
        val targetPhone = if (step == Step.VERIFY_OLD) "" else normalizeRequestPhone(phoneInput)
        if (step != Step.VERIFY_OLD && !PHONE_REGEX.matches(targetPhone)) {
            emitError(L10n.text(R.string.error_invalid_phone))
            onResult(false)
            return
        }

        launch(false, {
            val userId = AuthState.userId()
            when {
                // 旧号验证阶段发送短信时 phone 固定为空。
                step == Step.VERIFY_OLD -> {
                    api.sendRebindPhoneCode(userId, "")
                    Unit
                }
                // Rebind path: if validateRebindPhone returns false, require throws with the
                // invalid-phone message before any code is sent.
                currentPhone.trim().isNotBlank() -> {
                    require(api.validateRebindPhone(userId, targetPhone)) { L10n.text(R.string.error_invalid_phone) }
                    api.sendRebindPhoneCode(userId, targetPhone)
                    Unit
                }
                else -> {
                    // First-time bind checks that no other user owns the number before sending the
                    // code.
                    ensurePhoneAvailableForBind(userId, targetPhone)
                    api.sendBindPhoneCode(userId, targetPhone)
                    Unit
                }
            }
        }, {
            // The cooldown starts only after the send succeeds.
            startCountdown()
            onResult(true)
        }, {
            onResult(false)
        })
    }

    fun submit(
        onSuccess: () -> Unit,
        onResult: (Boolean) -> Unit = {},
    ) {
        if (!AuthState.hasSession()) {
            onResult(false)
            return
        }

        val targetPhone = normalizeRequestPhone(phoneInput)
        val smsCode = codeInput.trim()
        if (!SMS_CODE_REGEX.matches(smsCode)) {
            emitError(L10n.text(R.string.error_invalid_sms_code))
            onResult(false)
            return
        }

        // Verifying the old number uses only the SMS code, so the phone format check below applies
        // just to binding.
        if (step == Step.VERIFY_OLD) {
            launch(false, {
                api.verifyRebindPhoneCode(
                    AuthState.userId(),
                    "",
                    smsCode,
                )
                Unit
            }, {
                // Passing verification moves to BIND_NEW and resets inputs and cooldown, so a code
                // for the new number can be sent at once.
                step = Step.BIND_NEW
                phoneInput = ""
                codeInput = ""
                countdownJob?.cancel()
                sendCodeCooldownSeconds = 0
                onResult(true)
            }, {
                // A rejected code is cleared while the step stays unchanged.
                codeInput = ""
                onResult(false)
            })
            return
        }

        if (!PHONE_REGEX.matches(targetPhone)) {
            emitError(L10n.text(R.string.error_invalid_phone))
            onResult(false)
            return
        }

        launch(false, {
            val userId = AuthState.userId()
            if (currentPhone.trim().isBlank()) {
                api.bindPhone(userId, targetPhone, smsCode)
            } else {
                api.validateRebindPhone(userId, targetPhone)
                api.rebindPhone(userId, targetPhone, smsCode)
            }
            // The profile is fetched again so state reflects the number the server stored.
            api.getProfile(userId)
        }, {
            currentPhone = it.phone
            phoneInput = it.phone
            codeInput = ""
            // The account now has a phone, so a later change starts by verifying it.
            step = Step.VERIFY_OLD
            sendCodeCooldownSeconds = 0
            onSuccess()
            onResult(true)
        }, {
            codeInput = ""
            onResult(false)
        })
    }

    /**
     * 每秒递减一次发送验证码的冷却秒数，直到归零。
     */
    private fun startCountdown(seconds: Int = 60) {
        // Cancelling first keeps two loops from decrementing the same counter.
        countdownJob?.cancel()
        sendCodeCooldownSeconds = seconds
        countdownJob = viewModelScope.launch {
            // With the default of 60, the counter reaches 0 after about 60 one-second steps.
            while (sendCodeCooldownSeconds > 0) {
                delay(1_000)
                sendCodeCooldownSeconds -= 1
            }
        }
    }

    /**
     * Example: "+86 123 4567 8901" fails the regex, keeps the digits "8612345678901" (13 digits
     * starting with 86) and returns "12345678901".
     */
    private fun normalizeRequestPhone(phone: String): String {
        val trimmed = phone.trim()
        if (PHONE_REGEX.matches(trimmed)) return trimmed

        val digits = trimmed.filter { it.isDigit() }
        return when {
            digits.length == 11 -> digits
            // Any other digit count gives "", which callers reject through PHONE_REGEX.
            digits.length == 13 && digits.startsWith("86") -> digits.substring(2)
            else -> ""
        }
    }

    /**
     * 该号码已归属其他用户时抛出异常，阻止继续绑定。
     */
    private suspend fun ensurePhoneAvailableForBind(userId: String, phone: String) {
        val result = api.searchUser(userId, phone)
        // A null result, a blank userId or the caller's own userId counts as available.
        if (result != null && result.userId.isNotBlank() && result.userId != userId) {
            throw IllegalStateException(L10n.text(R.string.pages_bind_phone_already_bound))
        }
    }

    override fun onCleared() {
        // Stops the countdown so it does not outlive the ViewModel.
        countdownJob?.cancel()
        super.onCleared()
    }

    private companion object {
        /**
         * Phones must be exactly 11 digits and SMS codes exactly 6, with no other characters.
         */
        val PHONE_REGEX = Regex("^\\d{11}$")
        val SMS_CODE_REGEX = Regex("^\\d{6}$")
    }
}
