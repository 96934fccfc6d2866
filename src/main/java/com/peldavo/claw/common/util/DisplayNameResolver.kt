/*
 * Turns raw user fields into display text and compares user ids. Names and codes are picked by
 * chained ifBlank steps, with phone-like nicknames dropped and known id prefixes stripped; id
 * comparison reuses that same stripping.
 */
package com.peldavo.claw.common.util

object DisplayNameResolver {
    private val mainlandPhoneRegex = Regex("^1\\d{10}$")

    // Nickname must never fall back to phone-like identifiers such as account or mobile number.
    fun sanitizeNickname(rawNickname: String): String {
        val value = rawNickname.trim()
        if (value.isBlank()) {
            return ""
        }
        // Phone-like nicknames become blank so resolveDisplayName moves on; for example
        // "12345678901" falls through to the user code.
        return if (isPhoneLike(value)) "" else value
    }

    // Prefer nickname, then user code, then user id, then the fallback label.
    fun resolveDisplayName(
        nickname: String,
        userCode: String = "",
        userId: String = "",
        fallback: String = ""
    ): String {
        // Each earlier value is trimmed before its blank check, but the fallback is returned
        // untrimmed.
        return sanitizeNickname(nickname)
            .ifBlank { userCode.trim() }
            .ifBlank { userId.trim() }
            .ifBlank { fallback }
    }

    fun normalizeUserId(rawUserId: String): String {
        val trimmed = rawUserId.trim()
        // Prefix matching is case-sensitive and strips at most one prefix, so "user_c2c_7" gives
        // "c2c_7".
        return when {
            trimmed.startsWith("lobster_") -> trimmed.removePrefix("lobster_")
            trimmed.startsWith("user_") -> trimmed.removePrefix("user_")
            trimmed.startsWith("c2c_") -> trimmed.removePrefix("c2c_")
            else -> trimmed
        }
    }

    fun sameLogicalUserId(a: String, b: String): Boolean {
        if (a.isBlank() || b.isBlank()) {
            return false
        }
        if (a == b) {
            return true
        }
        if (a.equals(b, ignoreCase = true)) {
            return true
        }
        // Ids with different prefixes still match after stripping; for example "user_42" and
        // "c2c_42" both become "42".
        val normalizedA = normalizeUserId(a)
        val normalizedB = normalizeUserId(b)
        return normalizedA.isNotBlank() && normalizedB.isNotBlank() && normalizedA.equals(normalizedB, ignoreCase = true)
    }

    // Prefer user code, then the normalized user id, then the fallback label.
    fun resolveDisplayCode(userCode: String, userId: String, fallback: String = ""): String {
        return userCode.trim()
            .ifBlank { normalizeUserId(userId) }
            .ifBlank { fallback }
    }

    fun isPhoneLike(rawValue: String): Boolean {
        // Spaces and hyphens are dropped first, so "+12 3456-789" is checked as "+123456789".
        val value = rawValue.trim().replace(" ", "").replace("-", "")
        if (value.isBlank()) {
            return false
        }
        if (mainlandPhoneRegex.matches(value)) {
            return true
        }
        val normalized = value.removePrefix("+")
        // With a plus sign, 7 to 15 digits count, so the example above is phone-like; without one,
        // 10 to 15 digits are needed, so "123456789" is not.
        return if (value.startsWith("+")) {
            normalized.length in 7..15 && normalized.all(Char::isDigit)
        } else {
            value.length in 10..15 && value.all(Char::isDigit)
        }
    }
}
