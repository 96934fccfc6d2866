/*
 * Sorts model usage entries by quota used, from highest to lowest.
 */
package com.peldavo.claw.pages.recharge.view

import com.peldavo.claw.pages.recharge.model.TokenModelUsage
import kotlin.comparisons.compareValues

internal class ModelUsageQuotaComparator : Comparator<TokenModelUsage> {
  /**
   * b is compared before a, so larger quotaUsed values come first.
   */
  override fun compare(a: TokenModelUsage, b: TokenModelUsage): Int =
    compareValues(b.quotaUsed, a.quotaUsed)
}
