/*
 * Sends a friend request from userId to friendId through apiService; the function returns Unit and
 * ignores whatever the call returns.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

suspend fun sendFriendRequest(
    userId: String,
    friendId: String,
    message: String,
    source: String
) {
    ApiProvider.apiService.sendFriendRequest(
        userId = userId,
        friendId = friendId,
        message = message,
        source = source
    )
}
