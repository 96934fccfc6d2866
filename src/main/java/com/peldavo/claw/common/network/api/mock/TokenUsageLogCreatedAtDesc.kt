/*
 * Comparator that orders usage logs by createdAt, passing o2 before o1 to compareValues; equal
 * times compare as 0.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.recharge.model.TokenUsageLog

import kotlin.comparisons.compareValues

/** CreatedAt 降序,最近一条在前 */
class TokenUsageLogCreatedAtDesc : Comparator<TokenUsageLog> {
    override fun compare(o1: TokenUsageLog, o2: TokenUsageLog): Int = compareValues(o2.createdAt, o1.createdAt)
}
