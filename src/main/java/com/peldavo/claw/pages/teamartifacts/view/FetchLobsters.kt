/*
 * Suspending wrapper that returns the given user's lobster profiles straight from
 * ChatApi.getLobsters, without filtering.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi

internal suspend fun fetchLobsters(chatApi: ChatApi, userId: String): List<ClawProfile> {
    return chatApi.getLobsters(userId)
}
