/*
 * Fetches a user's conversation list from ApiProvider.apiService, whichever implementation it
 * currently holds.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun chatApiGetConversations(userId: String): List<Conversation> =
    ApiProvider.apiService.getConversations(userId)
