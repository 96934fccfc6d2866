/*
 * Fetches token billing stats and logs for the signed-in user through BaseApi's call wrapper.
 * getTokenStats reuses getTokenBilling without logs and keeps only its stats. getTokenBilling
 * clamps the date range, then tries each user-id form in turn and returns the first successful
 * response.
 */
package com.peldavo.claw.pages.recharge.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.recharge.model.TokenStats
import java.time.LocalDate

class RechargeApi : BaseApi() {

    suspend fun getTokenStats(): TokenStats {
        return getTokenBilling(includeLogs = false).stats
    }

    suspend fun getTokenBilling(
        startDate: LocalDate? = null,
        endDate: LocalDate? = null,
        includeLogs: Boolean = true,
        logsPage: Int = 1,
        logsPerPage: Int = 20
    ): TokenBillingData {
        val userId = AuthState.userId().trim()
        // A blank id yields an empty TokenBillingData without any network request.
        if (userId.isBlank()) {
            return TokenBillingData()
        }

        val today = LocalDate.now()
        // A missing or future end becomes today; a start after the end collapses to that end,
        // giving a one-day range.
        val safeEnd = minOf(endDate ?: today, today)
        val safeStart = minOf(startDate ?: today.withDayOfMonth(1), safeEnd)
        // Try the id as stored first, then without the "user_" prefix as a fallback.
        val userCandidates = buildList {
            add(userId)
            if (userId.startsWith("user_")) {
                add(userId.removePrefix("user_"))
            }
        }.distinct()

        var lastError: Throwable? = null
        userCandidates.forEachIndexed { index, candidate ->
            try {
                // Because forEachIndexed is inline, this return leaves getTokenBilling directly
                // with the first successful result.
                return call {
                    ApiProvider.apiService.getTokenBilling(
                        candidate,
                        safeStart.toString(),
                        safeEnd.toString(),
                        includeLogs,
                        logsPage,
                        logsPerPage
                    )
                }
            } catch (e: Throwable) {
                lastError = e
                val message = e.message.orEmpty()
                // Only move on to the next candidate for server-side or unknown-user errors.
                val shouldRetry = index < userCandidates.lastIndex &&
                    (message.contains("服务器内部错误") || message.contains("用户不存在"))
                // Errors from the last candidate are always rethrown, so they reach the caller
                // unchanged.
                if (!shouldRetry) {
                    throw e
                }
            }
        }

        throw lastError ?: IllegalStateException("getTokenBilling failed")
    }
}
