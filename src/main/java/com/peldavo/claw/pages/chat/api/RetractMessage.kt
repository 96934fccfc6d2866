/*
 * Retracts one message in a conversation for the given user through the shared API service.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider

suspend fun retractMessage(userId: String, messageId: String, conversationId: String) {
    ApiProvider.apiService.retractMessage(userId = userId, messageId = messageId, conversationId = conversationId)
}
