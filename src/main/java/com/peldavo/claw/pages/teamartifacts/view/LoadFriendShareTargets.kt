/*
 * Loads the user's friends as share targets through loadShareTargetList with an 8,000 ms timeout.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.friends.model.Friend

internal suspend fun loadFriendShareTargets(chatApi: ChatApi, userId: String): List<Friend> {
    return loadShareTargetList(timeoutMs = 8_000L) {
        fetchFriends(chatApi, userId)
    }
}
