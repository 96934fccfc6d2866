/*
 * Wraps three suspend endpoints of ApiProvider.apiService, each run through BaseApi's call helper:
 * fetching a user's lobster profiles, listing guide queries, and submitting chosen query ids for a
 * user.
 */
package com.peldavo.claw.pages.guide.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.api.GuideQueryItem
import com.peldavo.claw.common.network.api.GuideQuerySubmitResult
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

class GuideApi : BaseApi() {

    suspend fun getLobsters(userId: String): List<ClawProfile> =
        call { ApiProvider.apiService.getLobsters(userId) }

    suspend fun getGuideQueries(): List<GuideQueryItem> =
        call { ApiProvider.apiService.getGuideQueries() }

    /**
     * Passes the user id and query id list through unchanged, so blank, empty or duplicate ids are
     * not filtered here.
     */
    suspend fun submitGuideQueryTasks(
        userId: String,
        queryIds: List<String>,
    ): GuideQuerySubmitResult = call {
        ApiProvider.apiService.submitGuideQueryTasks(userId, queryIds)
    }

}
