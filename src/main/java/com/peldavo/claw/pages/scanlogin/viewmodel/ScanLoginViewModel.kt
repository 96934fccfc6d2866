/*
 * Drives a two-step QR login. startScan checks the session user and the token, sends the scan call
 * and, on success, stores the token and the returned device text as pending state. confirmLogin
 * sends that stored token and clears it, and cancelPendingLoginSilently clears it and fires a
 * cancel call. isSubmitting blocks overlapping requests, and a pending token blocks a second scan
 * until it is confirmed or cancelled.
 */
package com.peldavo.claw.pages.scanlogin.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.peldavo.claw.R
import com.peldavo.claw.common.base.BaseViewModel
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.scanlogin.api.ScanLoginApi
import java.util.Locale
import kotlinx.coroutines.launch

class ScanLoginViewModel(
    private val api: ScanLoginApi = ScanLoginApi(),
) : BaseViewModel() {

    /**
     * Non-blank only between an accepted scan and its confirm or cancel, which is what
     * hasPendingScanRequest reports.
     */
    var pendingQrToken by mutableStateOf("")
        private set

    var pendingDeviceInfo by mutableStateOf("")
        private set

    var isSubmitting by mutableStateOf(false)
        private set

    fun hasPendingScanRequest(): Boolean {
        return pendingQrToken.isNotBlank()
    }

    fun startScan(
        qrToken: String,
        onSuccess: () -> Unit = {},
        onFailure: (showFeedback: Boolean) -> Unit = {},
    ) {
        // A second scan is dropped while one is in flight or a token awaits confirmation, and
        // neither callback runs.
        if (isSubmitting || hasPendingScanRequest()) return

        val userId = AuthState.userId().trim()
        val normalizedToken = qrToken.trim()
        if (userId.isBlank()) {
            emitError(L10n.text(R.string.common_auth_session_expired))
            onFailure(false)
            return
        }

        if (normalizedToken.isBlank()) {
            emitError(L10n.text(R.string.pages_scanlogin_invalid_qr))
            onFailure(false)
            return
        }

        isSubmitting = true
        // A reply whose text reads as expired counts as failure even though the call succeeded: "
        // QR expired " trims to "QR expired", matches, is emitted as the error, and nothing
        // becomes pending. On error, feedback is requested only when the message does not read as
        // expired.
        launch(
            showLoading = false,
            block = { api.scanQrLogin(userId = userId, qrToken = normalizedToken) },
            onSuccess = { deviceInfo ->
                val normalizedDeviceInfo = deviceInfo.trim()
                isSubmitting = false
                if (isQrExpiredMessage(normalizedDeviceInfo)) {
                    emitError(
                        normalizedDeviceInfo.ifBlank {
                            L10n.text(R.string.pages_scanlogin_scan_failed)
                        },
                    )
                    onFailure(false)
                    return@launch
                }
                pendingQrToken = normalizedToken
                pendingDeviceInfo = normalizedDeviceInfo
                onSuccess()
            },
            onError = { error ->
                isSubmitting = false
                onFailure(!isQrExpiredMessage(error.message.orEmpty()))
            },
        )
    }

    fun confirmLogin(onSuccess: () -> Unit = {}, onFailure: () -> Unit = {}) {
        if (isSubmitting) return

        val userId = AuthState.userId().trim()
        // Uses the token saved by startScan, so a confirm only goes out after a scan that
        // succeeded.
        val normalizedToken = pendingQrToken.trim()
        if (userId.isBlank()) {
            emitError(L10n.text(R.string.common_auth_session_expired))
            onFailure()
            return
        }

        if (normalizedToken.isBlank()) {
            emitError(L10n.text(R.string.pages_scanlogin_invalid_qr))
            onFailure()
            return
        }

        isSubmitting = true
        // Pending state is cleared only on success, so a failed confirm can be retried with the
        // same token.
        launch(
            showLoading = false,
            block = { api.confirmQrLogin(userId = userId, qrToken = normalizedToken) },
            onSuccess = {
                clearPendingState()
                isSubmitting = false
                onSuccess()
            },
            onError = {
                isSubmitting = false
                onFailure()
            },
        )
    }

    fun cancelPendingLoginSilently() {
        val userId = AuthState.userId().trim()
        val normalizedToken = pendingQrToken.trim()
        // State is cleared before the checks, so the pending request is dropped locally even when
        // no cancel call is sent.
        clearPendingState()
        if (userId.isBlank() || normalizedToken.isBlank()) return

        // Best-effort cancel; failures are ignored.
        viewModelScope.launch {
            runCatching {
                api.cancelQrLogin(userId = userId, qrToken = normalizedToken)
            }
        }
    }

    private fun clearPendingState() {
        pendingQrToken = ""
        pendingDeviceInfo = ""
    }

    /**
     * Blank text never counts as expired; otherwise a fixed substring or the word "expired",
     * matched case-insensitively through root-locale lowercasing, marks it.
     */
    private fun isQrExpiredMessage(message: String): Boolean {
        val normalizedMessage = message.trim()
        if (normalizedMessage.isBlank()) return false
        return "过期" in normalizedMessage ||
            "expired" in normalizedMessage.lowercase(Locale.ROOT)
    }
}
