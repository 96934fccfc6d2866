/*
 * Fetches the conversations that can be forwarded to by calling ChatApi.getForwardConversations
 * directly, with no user id.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun fetchForwardConversations(chatApi: ChatApi): List<Conversation> {
    return chatApi.getForwardConversations()
}
