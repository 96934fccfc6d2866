/*
 * Suspending wrapper that returns the given user's friends straight from ChatApi.getFriends,
 * without filtering.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.friends.model.Friend

internal suspend fun fetchFriends(chatApi: ChatApi, userId: String): List<Friend> {
    return chatApi.getFriends(userId)
}
