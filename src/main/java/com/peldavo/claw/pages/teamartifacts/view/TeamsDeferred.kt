/*
 * Fetches the user's teams through chatApi.getTeams inside loadShareTargetList, passing 3_000L as
 * lobstersDeferred does.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.teams.model.Team

suspend fun teamsDeferred(chatApi: ChatApi, userId: String): List<Team> =
    loadShareTargetList(3_000L) { chatApi.getTeams(userId) }
