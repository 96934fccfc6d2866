/*
 * Drives a two-step email binding screen through Compose state. When the profile already has an
 * email, the user first enters a code sent to that address (VERIFY_OLD), then a new address and
 * its code (BIND_NEW). With no email, only the second step is used. refresh loads the profile and
 * picks the step. sendCode mails a code to the address the step targets and starts a cooldown, and
 * submit either keeps the old code and advances or binds, then reloads the profile.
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

class BindEmailViewModel(
    private val api: ProfileApi = ProfileApi(),
) : BaseViewModel() {

    /**
     * Chooses which address sendCode mails and what submit does; refresh picks it from whether the
     * profile email is blank.
     */
    enum class Step {
        VERIFY_OLD,
        BIND_NEW,
    }

    var currentEmail by mutableStateOf("")
        private set

    var emailInput by mutableStateOf("")
        private set

    var codeInput by mutableStateOf("")
        private set

    var sendCodeCooldownSeconds by mutableStateOf(0)
        private set

    var step by mutableStateOf(Step.BIND_NEW)
        private set

    // Code entered for the old address, sent along when rebinding to a new one.
    private var verifiedOldCode: String = ""
    /**
     * Kept so a new countdown, the step change in submit and onCleared can cancel the running
     * ticker.
     */
    private var countdownJob: Job? = null

    fun refresh() {
        // Without a session, all input and the stored old code are cleared, so none of it remains
        // for a later session.
        if (!AuthState.hasSession()) {
            currentEmail = ""
            emailInput = ""
            codeInput = ""
            verifiedOldCode = ""
            step = Step.BIND_NEW
            return
        }
        launch(showLoading = false, block = {
            api.getProfile(AuthState.userId())
        }, onSuccess = { profile ->
            currentEmail = profile.email
            step = if (profile.email.isBlank()) Step.BIND_NEW else Step.VERIFY_OLD
            emailInput = if (step == Step.BIND_NEW) profile.email else ""
            codeInput = ""
            verifiedOldCode = ""
        })
    }

    fun updateEmail(value: String) {
        emailInput = value
    }

    fun updateCode(value: String) {
        codeInput = value
    }

    fun sendCode(onResult: (Boolean) -> Unit = {}) {
        if (!AuthState.hasSession()) {
            onResult(false)
            return
        }
        // A running cooldown blocks resends; it reaches 0 only when the countdown ends or submit
        // resets it.
        if (sendCodeCooldownSeconds > 0) {
            onResult(false)
            return
        }
        val email = if (step == Step.VERIFY_OLD) currentEmail.trim() else emailInput.trim()
        if (!email.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$"))) {
            emitError(L10n.text(R.string.error_invalid_email))
            onResult(false)
            return
        }
        launch(showLoading = false, block = {
            api.sendBindEmailCode(AuthState.userId(), email)
        }, onSuccess = {
            startCountdown()
            onResult(true)
        }, onError = {
            onResult(false)
        })
    }

    fun submit(onSuccess: () -> Unit, onResult: (Boolean) -> Unit = {}) {
        if (!AuthState.hasSession()) {
            onResult(false)
            return
        }
        val email = emailInput.trim()
        val code = codeInput.trim()
        // Accepts 4 to 6 digits: "1234" and "123456" pass, while "123" and "12a4" fail.
        if (!code.matches(Regex("^\\d{4,6}$"))) {
            emitError(L10n.text(R.string.error_invalid_sms_code))
            onResult(false)
            return
        }
        if (step == Step.VERIFY_OLD) {
            val old = currentEmail.trim()
            if (!old.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$"))) {
                emitError(L10n.text(R.string.error_invalid_email))
                onResult(false)
                return
            }
            // The old code is only format-checked here and kept; it reaches the server inside
            // rebindEmail at the final submit. Clearing the cooldown lets a code for the new
            // address be sent at once.
            verifiedOldCode = code
            step = Step.BIND_NEW
            emailInput = ""
            codeInput = ""
            countdownJob?.cancel()
            sendCodeCooldownSeconds = 0
            onResult(true)
            return
        }
        if (!email.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$"))) {
            emitError(L10n.text(R.string.error_invalid_email))
            onResult(false)
            return
        }
        // The block reloads the profile after binding so onSuccess can show the address the server
        // now holds; the step then returns to VERIFY_OLD, so a further change starts by verifying
        // that address.
        launch(showLoading = false, block = {
            val oldEmail = currentEmail.trim()
            if (oldEmail.isBlank()) {
                // A blank current email means there is no old address to prove, so only the new
                // address and its code are sent.
                api.bindEmail(
                    userId = AuthState.userId(),
                    email = email,
                    code = code,
                )
            } else {
                val oldCode = verifiedOldCode.trim()
                // Throws before rebindEmail when the stored old code is blank or malformed, so
                // neither the rebind nor the profile reload runs.
                if (!oldCode.matches(Regex("^\\d{4,6}$"))) {
                    throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
                }
                api.rebindEmail(
                    userId = AuthState.userId(),
                    oldEmail = oldEmail,
                    oldCode = oldCode,
                    newEmail = email,
                    newCode = code,
                )
            }
            api.getProfile(AuthState.userId())
        }, onSuccess = { updatedProfile ->
            currentEmail = updatedProfile.email
            emailInput = updatedProfile.email
            codeInput = ""
            verifiedOldCode = ""
            step = Step.VERIFY_OLD
            sendCodeCooldownSeconds = 0
            onSuccess()
            onResult(true)
        }, onError = {
            onResult(false)
        })
    }

    private fun startCountdown(seconds: Int = 60) {
        countdownJob?.cancel()
        // Example: with the default 60, the loop subtracts 1 after each 1000 ms delay and stops at
        // 0 after about 60 seconds.
        sendCodeCooldownSeconds = seconds
        countdownJob = viewModelScope.launch {
            while (sendCodeCooldownSeconds > 0) {
                delay(1000)
                sendCodeCooldownSeconds -= 1
            }
        }
    }

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }
}
