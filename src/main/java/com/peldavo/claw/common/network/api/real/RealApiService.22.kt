package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import kotlin.text.Regex

class RealApiService : ApiService {

    private companion object {
        /**
         * Accepts 4 to 6 ASCII digits after trimming, e.g. "1234" or "123456" but not "12a4" or
         * "1234567".
         */
        private val SMS_CODE_REGEX = Regex("^\\d{4,6}$")
    }

    /**
     * Holds profile changes the backend has accepted, keyed by user id. It lives only as long as
     * this instance.
     */
    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()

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
        // The local patch is written only after the backend reports success, so a failed bind
        // leaves the cached email unchanged.
        ensureSuccess(response)
        // Copying the existing patch keeps any other fields already patched for this user.
        val patch = localProfilePatchByUserId[userId] ?: LocalProfilePatch()
        localProfilePatchByUserId[userId] = patch.copy(email = email.trim())
    }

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
        // The trimmed new email replaces the cached one once the rebind succeeds.
        localProfilePatchByUserId[userId] = patch.copy(email = newEmail.trim())
    }

    override suspend fun sendBindPhoneCode(userId: String, phone: String) {
        val normalizedPhone = normalizePhoneForRequest(phone)
        sendLoginSmsCode(normalizedPhone)
    }

    override suspend fun sendRebindPhoneCode(userId: String, phone: String) {
        val response = getBackend().sendRebindPhoneCode(
            RebindPhoneCodeRequest(
                userId = userId.trim(),
                phone = normalizePhoneForRequest(phone, allowEmpty = true)
            )
        )
        ensureSuccess(response)
    }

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

    override suspend fun sendBindEmailCode(userId: String, email: String) {
        val normalizedEmail = email.trim()
        require(normalizedEmail.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$"))) { L10n.text(R.string.error_invalid_email) }
        sendLoginSmsCode(normalizedEmail)
    }

    override suspend fun checkIsFriend(userId: String, targetUserId: String): Boolean {
        // A failed friend list lookup counts as "not a friend".
        return runCatching { getFriends(userId) }
            .getOrDefault(emptyList())
            .any { it.userId == targetUserId }
    }

    override suspend fun scanQrLogin(userId: String, qrToken: String): String {
        val normalizedToken = qrToken.trim()
        // A blank token is rejected before any backend call is made.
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

    override suspend fun cancelQrLogin(userId: String, qrToken: String) {
        val normalizedToken = qrToken.trim()
        // A blank token returns quietly here, while scan and confirm throw for the same input.
        if (normalizedToken.isBlank()) return
        val response = getBackend().cancelQrLogin(
            QrLoginTokenRequest(
                qrToken = normalizedToken
            )
        )
        ensureSuccess(response)
    }

}
