/*
 * Token and quota totals for one model alias, with amountUsd defaulting to 0.0.
 */
package com.peldavo.claw.pages.recharge.model

data class TokenModelUsage(val modelAlias: String, val totalTokens: Long, val quotaUsed: Long, val amountUsd: Double = 0.0)
