package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.recharge.model.TokenDailyUsage

/** 用量：按日期正序。 */
private val TOKEN_DAILY_BY_DATE = Comparator<TokenDailyUsage> { a, b ->
    compareValues(a.date, b.date)
}
