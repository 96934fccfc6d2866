package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.common.network.api.FaceToFaceRoomMember
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.login.model.User
import kotlinx.coroutines.delay

/**
 * In-memory state shared by every caller; it lasts only as long as the process.
 */
object MockApiService : ApiService {
    private val users = mutableMapOf<String, User>()
    private val loginCodeByIdentifier = mutableMapOf<String, MockLoginCodeState>()
    private val friendsByUser = mutableMapOf<String, List<Friend>>()
    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()
    private val faceToFaceRoomByUser = mutableMapOf<String, String>()
    private val faceToFaceMembersByCode = mutableMapOf<String, MutableSet<String>>()
    private val qrLoginDeviceByToken = mutableMapOf<String, String>()
    private val phoneRegex = Regex("^\\d{11}$")
    private val smsCodeRegex = Regex("^\\d{6}$")
    private val emailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")


    override suspend fun verifyRebindPhoneCode(userId: String, phone: String, code: String) {
        delay(150L)
        ensureSeedData(userId)
        val normalizedPhone = resolveRebindTargetPhone(userId, phone)
        val normalizedCode = code.trim()
        require(smsCodeRegex.matches(normalizedCode)) { L10n.text(R.string.error_invalid_sms_code) }
        val cached = loginCodeByIdentifier[normalizedPhone]
        // A missing code or one whose expiry is at or before now is removed and reported as
        // expired.
        if (cached == null || cached.expiresAtMillis <= System.currentTimeMillis()) {
            loginCodeByIdentifier.remove(normalizedPhone)
            error(L10n.text(R.string.error_sms_expired))
        }
        if (!isValidMockLoginCode(expected = cached.code, input = normalizedCode)) {
            error(L10n.text(R.string.error_sms_mismatch))
        }
        // The code is consumed only on success; after a mismatch it stays cached so the user can
        // retry until it expires.
        loginCodeByIdentifier.remove(normalizedPhone)
    }

    override suspend fun sendBindEmailCode(userId: String, email: String) {
        delay(150L)
        val normalizedEmail = email.trim()
        require(emailRegex.matches(normalizedEmail)) {
            L10n.text(R.string.error_invalid_email)
        }
        sendLoginSmsCode(email)
    }

    override suspend fun checkIsFriend(userId: String, targetUserId: String): Boolean {
        delay(80L)
        return friendsByUser[userId].orEmpty().any { friend -> friend.userId == targetUserId }
    }


    /**
     * The phone in the request wins; if it is blank, the local profile patch is used, then the
     * stored user phone.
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

    private fun normalizePhoneForRequest(phone: String, allowEmpty: Boolean = false): String {
        val normalized = phone.trim()
        if (allowEmpty && normalized.isBlank()) return ""
        if (phoneRegex.matches(normalized)) return normalized

        val digits = normalized.filter { it.isDigit() }
        val strippedCountryCode = when {
            digits.length == 11 -> digits
            // A 13-digit number starting with 86 loses the country code, e.g. "+86 138-0000-0000"
            // gives digits 8613800000000, then 13800000000.
            digits.length == 13 && digits.startsWith("86") -> digits.substring(2)
            else -> ""
        }
        require(phoneRegex.matches(strippedCountryCode)) {
            L10n.text(R.string.error_invalid_phone)
        }
        return strippedCountryCode
    }

    override suspend fun scanQrLogin(userId: String, qrToken: String): String {
        delay(120L)
        ensureSeedData(userId)
        val normalizedToken = qrToken.trim()
        require(normalizedToken.isNotBlank()) { L10n.text(R.string.pages_scanlogin_invalid_qr) }
        // An unknown token is recorded with a default device name, so repeated scans of one token
        // return the same name.
        return qrLoginDeviceByToken.getOrPut(normalizedToken) {
            "Claw PC"
        }
    }

    override suspend fun confirmQrLogin(userId: String, qrToken: String) {
        delay(100L)
        val normalizedToken = qrToken.trim()
        require(normalizedToken.isNotBlank()) { L10n.text(R.string.pages_scanlogin_invalid_qr) }
        qrLoginDeviceByToken.remove(normalizedToken)
    }

    override suspend fun cancelQrLogin(userId: String, qrToken: String) {
        delay(100L)
        val normalizedToken = qrToken.trim()
        // A blank token is ignored here, whereas confirm rejects it.
        if (normalizedToken.isBlank()) return
        qrLoginDeviceByToken.remove(normalizedToken)
    }

    override suspend fun openFaceToFaceRoom(userId: String, code: String): List<FaceToFaceRoomMember> {
        delay(120L)
        ensureSeedData(userId)
        // Non-digits are dropped and only the first four digits are kept, so "12-34-56" opens room
        // 1234; fewer than four digits is rejected.
        val normalizedCode = code.filter { it.isDigit() }.take(4)
        require(normalizedCode.length == 4) { L10n.text(R.string.pages_friendadd_face_code_invalid) }
        faceToFaceRoomByUser[userId] = normalizedCode
        // A set, so opening the same room again does not add the user twice.
        faceToFaceMembersByCode.getOrPut(normalizedCode) { mutableSetOf() }.add(userId)
        return resolveFaceToFaceRoomMembers(userId, normalizedCode)
    }
}
