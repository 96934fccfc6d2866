/*
 * Loads the user's ClawProfile list by running fetchLobsters inside loadShareTargetList, passing
 * 3_000L as its first argument.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi

suspend fun lobstersDeferred(chatApi: ChatApi, userId: String): List<ClawProfile> =
    loadShareTargetList(3_000L) { fetchLobsters(chatApi, userId) }
