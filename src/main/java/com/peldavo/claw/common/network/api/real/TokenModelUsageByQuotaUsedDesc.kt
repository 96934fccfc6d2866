package com.peldavo.claw.common.network.api.real

import com.peldavo.claw.pages.recharge.model.TokenModelUsage

/** 用量：按额度消耗**降序**。 */
private val TOKEN_MODEL_USAGE_BY_QUOTA_DESC = Comparator<TokenModelUsage> { a, b ->
    compareValues(b.quotaUsed, a.quotaUsed)
}
