package com.peldavo.claw.pages.recharge.model

/**
 * Token 用量统计数据。
 * 带 "Usd" 后缀的字段为美元计价。
 */
data class TokenStats(
    val tokenTotal: Long = 0,
    val tokenRemaining: Long = 0,
    val todayConsumed: Long = 0,
    val total: Long = 0,
    val upstream: Long = 0,
    val downstream: Long = 0,
    val dailyAvg: Long = 0,
    val peakDay: String = "",
    val amountTotalUsd: Double = 0.0,
    val amountUsedUsd: Double = 0.0,
    val amountRemainingUsd: Double = 0.0,
    val quotaTotal: Long = 0,
    val quotaUsed: Long = 0,
    val quotaRemaining: Long = 0,
    val todayTokens: Long = 0,
    val todayAmountUsd: Double = 0.0,
    val todayQuotaUsed: Long = 0,
    val todayRequestCount: Long = 0,
    val requestCount: Long = 0,
    val periodStartDate: String = "",
    val periodEndDate: String = "",
)
