/*
 * Bundles usage stats, one page of usage logs and the daily and per-model lists; the defaults give
 * an empty first page of 20 logs.
 */
package com.peldavo.claw.pages.recharge.model

data class TokenBillingData(
    val stats: TokenStats = TokenStats(),
    val logs: List<TokenUsageLog> = emptyList(),
    val dailyTrend: List<TokenDailyUsage> = emptyList(),
    val modelUsage: List<TokenModelUsage> = emptyList(),
    val logsTotal: Int = 0,
    val logsPage: Int = 1,
    val logsPerPage: Int = 20
)
