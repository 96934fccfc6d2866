package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.pages.login.model.User
import kotlinx.coroutines.delay

/**
 * All state lives in these in-memory maps and is shared by every caller of this object.
 */
object MockApiService : ApiService {
    private val users = mutableMapOf<String, User>()
    private val localProfilePatchByUserId = mutableMapOf<String, LocalProfilePatch>()

    // 手机号格式规则：11 位数字。
    private val phoneRegex = """^\d{11}$""".toRegex()

    // 短信验证码规则：6 位数字。
    private val smsCodeRegex = """^\d{6}$""".toRegex()

    // 邮箱格式规则。
    private val emailRegex = """^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$""".toRegex()

    override suspend fun bindPhone(userId: String, phone: String, code: String) {
        delay(200L)
        val normalizedPhone = normalizePhoneForRequest(phone)
        val normalizedCode = code.trim()
        if (!smsCodeRegex.matches(normalizedCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        // Copying the existing patch keeps any patched email when only the phone changes.
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(phone = normalizedPhone)
    }

    override suspend fun rebindPhone(userId: String, newPhone: String, newCode: String) {
        delay(220L)
        val normalizedNewPhone = normalizePhoneForRequest(newPhone)
        val normalizedNewCode = newCode.trim()
        if (!smsCodeRegex.matches(normalizedNewCode)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        // Runs after the code format check, so a bad code fails before the duplicate and occupied
        // checks.
        validateRebindPhone(userId, normalizedNewPhone)
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(phone = normalizedNewPhone)
    }

    override suspend fun validateRebindPhone(userId: String, newPhone: String): Boolean {
        delay(120L)
        ensureSeedData(userId = userId)
        val normalizedNewPhone = normalizePhoneForRequest(newPhone)
        // 本地资料中的手机号优先，为空时回退到账号自身的手机号。
        val existing =
            localProfilePatchByUserId[userId]?.phone.orEmpty().trim().ifBlank {
                users[userId]?.phone.orEmpty().trim()
            }
        // A blank or malformed current phone never blocks the rebind, because the equality check
        // only runs when the existing value is 11 digits.
        if (phoneRegex.matches(existing) && existing == normalizedNewPhone) {
            // These rule failures throw IllegalStateException, while format failures throw
            // IllegalArgumentException.
            error("新手机号不能与当前手机号相同")
        }
        // Other users' phones are resolved the same way, patch first. Only ids present in users
        // are scanned, so a phone held only in a patch is not counted.
        val occupiedByOthers =
            users.any { (id, user) ->
                if (id == userId) {
                    return@any false
                }
                val phone =
                    localProfilePatchByUserId[id]?.phone.orEmpty().trim().ifBlank {
                        user.phone.trim()
                    }
                phoneRegex.matches(phone) && phone == normalizedNewPhone
            }
        if (occupiedByOthers) {
            error(L10n.text(R.string.pages_bind_phone_already_bound))
        }
        return true
    }

    override suspend fun bindEmail(userId: String, email: String, code: String) {
        delay(200L)
        val normalizedEmail = email.trim()
        if (!emailRegex.matches(normalizedEmail)) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_email))
        }
        // Email codes accept 4 to 6 digits, e.g. "1234", while SMS codes must be exactly 6.
        if (!"""^\d{4,6}$""".toRegex().matches(code.trim())) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(email = normalizedEmail)
    }

    override suspend fun rebindEmail(
        userId: String,
        oldEmail: String,
        oldCode: String,
        newEmail: String,
        newCode: String
    ) {
        delay(220L)
        if (!emailRegex.matches(oldEmail.trim()) || !emailRegex.matches(newEmail.trim())) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_email))
        }
        // The old email and both codes are only format-checked. Only the trimmed new email is
        // stored.
        if (!"""^\d{4,6}$""".toRegex().matches(oldCode.trim()) || !"""^\d{4,6}$""".toRegex().matches(newCode.trim())) {
            throw IllegalArgumentException(L10n.text(R.string.error_invalid_sms_code))
        }
        localProfilePatchByUserId[userId] =
            localProfilePatchByUserId
                .getOrElse(userId) { LocalProfilePatch() }
                .copy(email = newEmail.trim())
    }

    override suspend fun sendBindPhoneCode(userId: String, phone: String) {
        delay(150L)
        val normalizedPhone = normalizePhoneForRequest(phone)
        sendLoginSmsCode(phone = normalizedPhone)
    }

    override suspend fun sendRebindPhoneCode(userId: String, phone: String) {
        delay(150L)
        ensureSeedData(userId = userId)
        val normalizedPhone = resolveRebindTargetPhone(userId = userId, requestPhone = phone)
        sendLoginSmsCode(phone = normalizedPhone)
    }
}
