/*
 * Fetches six recommended smart group queries from the Discover API; failures propagate to the
 * caller as exceptions.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.network.api.SmartGroupQuery
import com.peldavo.claw.pages.discover.api.DiscoverApi

internal suspend fun loadSmartPartyPromptsRequest(api: DiscoverApi): List<SmartGroupQuery> {
    return api.recommendSmartGroupQueries(num = 6)
}
