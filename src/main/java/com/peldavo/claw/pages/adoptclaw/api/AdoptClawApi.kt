/*
 * Adopts a claw for a user by passing the request to the shared API service's createClaw endpoint
 * and returning the resulting profile.
 */
package com.peldavo.claw.pages.adoptclaw.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.adoptclaw.model.AdoptClawRequest
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile

class AdoptClawApi : BaseApi() {

    suspend fun adopt(userId: String, request: AdoptClawRequest): ClawProfile {
        return call {
            ApiProvider.apiService.createClaw(userId, request)
        }
    }
}
