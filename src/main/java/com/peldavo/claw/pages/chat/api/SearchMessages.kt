package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.Message

/**
 * A null type is passed to the service unchanged.
 */
suspend fun searchMessages(
    userId: String,
    conversationId: String,
    keyword: String,
    type: String?
): List<Message> = ApiProvider.apiService.searchMessages(userId, conversationId, keyword, type)
