/*
 * One date's token and quota totals; the amount and request count default to zero.
 */
package com.peldavo.claw.pages.recharge.model

data class TokenDailyUsage(
    val date: String,
    val totalTokens: Long,
    val quotaUsed: Long,
    val amountUsd: Double = 0.0,
    val requestCount: Long = 0L
)
