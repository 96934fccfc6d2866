package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.common.network.api.ApiService
import com.peldavo.claw.pages.recharge.model.TokenBillingData
import com.peldavo.claw.pages.recharge.model.TokenDailyUsage
import com.peldavo.claw.pages.recharge.model.TokenModelUsage
import com.peldavo.claw.pages.recharge.model.TokenStats
import com.peldavo.claw.pages.recharge.model.TokenUsageLog
import java.time.LocalDate

// This file shows one part of the RealApiService class: the token billing lookup, which
// fetches billing data and derives the log, daily, model and quota figures from it.
// Used here, declared in other parts:
//   private fun getBackend(): ClawBackendApi
class RealApiService : ApiService {

    override suspend fun getTokenBilling(
        userId: String,
        startDate: String,
        endDate: String,
        includeLogs: Boolean,
        logsPage: Int,
        logsPerPage: Int
    ): TokenBillingData {
        // Blank range defaults to the first of the current month through today
        val start = startDate.trim().ifBlank { LocalDate.now().withDayOfMonth(1).toString() }
        val end = endDate.trim().ifBlank { LocalDate.now().toString() }
        // Page values below 1 are raised to 1, so both the request and the fallback request ids
        // avoid zero or negative pages.
        val safeLogsPage = logsPage.coerceAtLeast(1)
        val safeLogsPerPage = logsPerPage.coerceAtLeast(1)
        val response = getBackend().getUserBilling(
            GetUserBillingRequest(
                user_id = userId,
                start_date = start,
                end_date = end,
                include_logs = includeLogs,
                logs_page = safeLogsPage,
                logs_per_page = safeLogsPerPage
            )
        )
        val payload = resolveBillingPayload(response)
        val usageObj = payload.objectField("usage")
        val todayObj = payload.objectField("today")
        val logsObj = payload.objectField("logs")

        val logs = if (includeLogs) {
            logsObj.arrayField("items")
                .mapNotNull { it.asJsonObjectOrNull() }
                .mapIndexed { index, item ->
                    val promptTokens = item.longField("prompt_tokens") ?: 0L
                    val completionTokens = item.longField("completion_tokens") ?: 0L
                    val reasoningTokens = item.longField("reasoning_tokens") ?: 0L
                    // The fallback id uses the page and the 1-based position among object items,
                    // e.g. the third item of page 2 becomes "req_2_3". The total falls back to
                    // prompt plus completion, leaving reasoning tokens out.
                    TokenUsageLog(
                        requestId = item.stringField("request_id").ifBlank { "req_${safeLogsPage}_${index + 1}" },
                        agentId = item.stringField("agent_id"),
                        agentName = item.stringField("agent_name"),
                        conversationId = item.stringField("conversation_id"),
                        conversationName = item.stringField("conversation_name").ifBlank { "-" },
                        modelAlias = item.stringField("model_alias").ifBlank {
                            item.stringField("model").ifBlank { "unknown" }
                        },
                        capability = item.stringField("capability"),
                        promptTokens = promptTokens,
                        completionTokens = completionTokens,
                        reasoningTokens = reasoningTokens,
                        totalTokens = item.longField("total_tokens") ?: (promptTokens + completionTokens),
                        quotaUsed = item.longField("quota_used") ?: 0L,
                        amountUsd = item.doubleField("amount_usd") ?: 0.0,
                        latencyMs = item.longField("latency_ms") ?: 0L,
                        statusCode = item.longField("status_code")?.toInt() ?: 0,
                        stream = item.boolField("stream") ?: false,
                        createdAt = item.stringField("created_at")
                    )
                }
        } else {
            emptyList()
        }
        val dailyTrendFromApi = payload.arrayField("daily_trend")
            .mapNotNull { it.asJsonObjectOrNull() }
            .map { row ->
                TokenDailyUsage(
                    date = row.stringField("date"),
                    totalTokens = row.longField("total_tokens") ?: 0L,
                    quotaUsed = row.longField("quota_used") ?: 0L,
                    amountUsd = row.doubleField("amount_usd") ?: 0.0,
                    requestCount = row.longField("request_count") ?: 0L
                )
            }
            .filter { it.date.isNotBlank() }
        // The API trend wins. Logs are grouped by the first 10 characters of createdAt only when
        // it is empty. Undated logs fall under "--" and are dropped, and with logs excluded this
        // fallback is always empty.
        val dailyTrend = dailyTrendFromApi
            .ifEmpty {
                logs.groupBy { log ->
                    log.createdAt.take(10).ifBlank { "--" }
                }.map { (date, items) ->
                    TokenDailyUsage(
                        date = date,
                        totalTokens = items.sumOf { it.totalTokens },
                        quotaUsed = items.sumOf { it.quotaUsed },
                        amountUsd = items.sumOf { it.amountUsd },
                        requestCount = items.size.toLong()
                    )
                }.filter { it.date.isNotBlank() && it.date != "--" }
            }.sortedBy { it.date }

        // Built only from the current log page, so it is empty whenever logs are not requested.
        val modelStats = logs.groupBy { it.modelAlias.ifBlank { "unknown" } }
            .map { (alias, items) ->
                TokenModelUsage(
                    modelAlias = alias,
                    totalTokens = items.sumOf { it.totalTokens },
                    quotaUsed = items.sumOf { it.quotaUsed },
                    amountUsd = items.sumOf { it.amountUsd }
                )
            }
            .sortedByDescending { it.totalTokens }

        // Several alternative key names are accepted for the same usage figure. When these are
        // absent, the log sums below are used.
        val promptTokens = usageObj.longField("prompt_tokens", "upstream_tokens", "upstream", "input_tokens")
        val completionTokens = usageObj.longField("completion_tokens", "downstream_tokens", "downstream", "output_tokens")
        val promptFallback = logs.sumOf { it.promptTokens }
        val completionFallback = logs.sumOf { it.completionTokens }
        // Starts as the sum over the fetched log page. It is replaced below by total_tokens from
        // the payload or usage object whenever either is present.
        var totalTokens = logs.sumOf { it.totalTokens }

        val tokenTotalObj = payload.objectField("token_quota")
        val quotaTotal = payload.longField("quota_total") ?: usageObj.longField("quota_total") ?: 0L
        val quotaUsedTop = payload.longField("quota_used") ?: usageObj.longField("quota_used", "total_usage")
        // A negative quota total marks an unlimited quota, so remaining becomes -1 when the
        // payload gives no explicit remaining figure.
        val quotaRemainingTop = payload.longField("quota_remaining") ?: quotaTotal.takeIf { it < 0L }?.let { -1L }
        val quotaResolvedUsed = quotaUsedTop ?: 0L
        // Remaining is clamped at zero when used exceeds total, e.g. total 1000 and used 1200
        // gives 0. An unlimited total (negative) gives -1.
        val quotaResolvedRemaining = quotaRemainingTop ?: if (quotaTotal < 0L) -1L else (quotaTotal - quotaResolvedUsed).coerceAtLeast(0L)

        val amountTotalUsd = payload.doubleField("amount_total_usd") ?: usageObj.doubleField("amount_total_usd") ?: 0.0
        val amountUsedUsd = payload.doubleField("amount_used_usd") ?: usageObj.doubleField("amount_used_usd") ?: 0.0
        val amountRemainingUsd = payload.doubleField("amount_remaining_usd")
            ?: if (amountTotalUsd < 0.0) -1.0 else (amountTotalUsd - amountUsedUsd).coerceAtLeast(0.0)
        // Falls back to the log total before defaulting to zero.
        val requestCount = payload.longField("request_count")
            ?: usageObj.longField("request_count")
            ?: logsObj.longField("total")
            ?: 0L

        // Reported dates prefer the payload, then the usage object, then the requested range.
        val statsStartDate = payload.stringField("start_date").ifBlank { usageObj.stringField("start_date") }
            .ifBlank { start }
        val statsEndDate = payload.stringField("end_date").ifBlank { usageObj.stringField("end_date") }
            .ifBlank { end }
        // At least one day, so the daily average never divides by zero, even for an empty or
        // reversed range. For example, 3000 tokens over a 10-day span gives 300.
        val dateSpanDays = computeDateSpanInclusive(statsStartDate, statsEndDate).coerceAtLeast(1L)

        (payload.longField("total_tokens") ?: usageObj.longField("total_tokens", "total_usage"))
            ?.let { totalTokens = it }
        // Unlimited only when the flag is explicitly true; a missing flag counts as limited.
        val unlimited = tokenTotalObj.boolField("unlimited") == true
        val tokenTotalRaw = payload.longField("token_total")
            ?: tokenTotalObj.longField("total")
            ?: if (unlimited) -1L else quotaTotal
        val tokenRemainingValue = payload.longField("token_remaining")
            ?: tokenTotalObj.longField("remaining")
            ?: if (unlimited) -1L else quotaResolvedRemaining
        // A negative raw total stands for unlimited. When the flag is not set but the quota total
        // is non-negative, the quota total is reported instead of that negative value.
        val normalizedTokenTotal = if (!unlimited &&
            tokenTotalRaw < 0L &&
            quotaTotal >= 0L
        ) {
            quotaTotal
        } else {
            tokenTotalRaw
        }
        // Same rule as the total: a negative remaining is replaced by the quota remaining when
        // that is non-negative and the unlimited flag is not set.
        val normalizedTokenRemaining = if (!unlimited &&
            tokenRemainingValue < 0L &&
            quotaResolvedRemaining >= 0L
        ) {
            quotaResolvedRemaining
        } else {
            tokenRemainingValue
        }

        val stats = TokenStats(
            tokenTotal = normalizedTokenTotal,
            tokenRemaining = normalizedTokenRemaining,
            tokenUsedToday = todayObj.longField("tokens") ?: 0L,
            tokenUsedTotal = totalTokens,
            upstreamTokens = promptTokens ?: promptFallback,
            downstreamTokens = completionTokens ?: completionFallback,
            dailyAvgTokens = (totalTokens / dateSpanDays).coerceAtLeast(0L),
            todayAmountUsd = todayObj.doubleField("amount_usd") ?: 0.0,
            amountTotalUsd = amountTotalUsd,
            amountUsedUsd = amountUsedUsd,
            amountRemainingUsd = amountRemainingUsd,
            quotaTotal = quotaTotal,
            quotaUsedTotal = quotaResolvedUsed,
            quotaRemaining = quotaResolvedRemaining,
            todayTokens = todayObj.longField("tokens") ?: 0L,
            todayQuotaUsed = todayObj.longField("quota_used") ?: 0L,
            todayRequestCount = todayObj.longField("request_count") ?: 0L,
            requestCount = requestCount,
            statsStartDate = statsStartDate,
            statsEndDate = statsEndDate,
            peakDate = dailyTrend.maxByOrNull { it.totalTokens }?.date ?: ""
        )
        // Without logs the total is 0, and the page fields echo the clamped request values.
        return TokenBillingData(
            stats = stats,
            logs = logs,
            dailyTrend = dailyTrend,
            modelStats = modelStats,
            logsTotal = if (includeLogs) logsObj.longField("total")?.toInt() ?: logs.size else 0,
            logsPage = if (includeLogs) logsObj.longField("page")?.toInt() ?: safeLogsPage else safeLogsPage,
            logsPerPage = if (includeLogs) logsObj.longField("per_page")?.toInt() ?: safeLogsPerPage else safeLogsPerPage
        )
    }

}
