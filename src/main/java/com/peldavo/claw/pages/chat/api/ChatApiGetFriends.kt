/*
 * Fetches a user's friend list from ApiProvider.apiService, passing the user id unchanged.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.friends.model.Friend

internal suspend fun chatApiGetFriends(userId: String): List<Friend> =
    ApiProvider.apiService.getFriends(userId)
