/*
 * Comparator that orders model usage by quotaUsed descending, so the model with the largest usage
 * comes first.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.recharge.model.TokenModelUsage

import kotlin.comparisons.compareValues

/** QuotaUsed 降序 */
class TokenModelQuotaUsedDesc : Comparator<TokenModelUsage> {
    override fun compare(o1: TokenModelUsage, o2: TokenModelUsage): Int = compareValues(o2.quotaUsed, o1.quotaUsed)
}
