/*
 * Asks the Discover API for three smart group recommendations for a topic the caller has already
 * normalized.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.common.network.api.SmartGroupRecommendation
import com.peldavo.claw.pages.discover.api.DiscoverApi

internal suspend fun startSmartPartyRequest(
    api: DiscoverApi,
    normalizedTopic: String,
): List<SmartGroupRecommendation> {
    return api.recommendSmartGroup(query = normalizedTopic, num = 3)
}
