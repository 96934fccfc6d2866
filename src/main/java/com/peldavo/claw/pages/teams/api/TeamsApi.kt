/*
 * Fetches and creates teams for a user by passing ApiProvider.apiService requests through
 * BaseApi's call helper.
 */
package com.peldavo.claw.pages.teams.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.teams.model.Team

class TeamsApi : BaseApi() {
  suspend fun getTeams(userId: String): List<Team> {
    return call { ApiProvider.apiService.getTeams(userId) }
  }

  suspend fun createTeam(userId: String, name: String): Team {
    // The name is trimmed first, so leading or trailing whitespace never reaches the service.
    return call { ApiProvider.apiService.createTeam(userId, name.trim()) }
  }
}
