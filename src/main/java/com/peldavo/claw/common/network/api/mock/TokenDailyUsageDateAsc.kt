/*
 * Comparator that orders daily usage entries by date ascending, using the natural order of the
 * date field.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.recharge.model.TokenDailyUsage

import kotlin.comparisons.compareValues

/** Date 正序 */
class TokenDailyUsageDateAsc : Comparator<TokenDailyUsage> {
    override fun compare(o1: TokenDailyUsage, o2: TokenDailyUsage): Int = compareValues(o1.date, o2.date)
}
