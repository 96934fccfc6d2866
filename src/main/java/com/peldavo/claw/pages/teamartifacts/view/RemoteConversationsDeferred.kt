/*
 * Fetches the user's conversations through chatApi.getConversations inside loadShareTargetList,
 * passing 5_000L rather than the 3_000L the team and lobster loaders pass.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.Conversation

suspend fun remoteConversationsDeferred(chatApi: ChatApi, userId: String): List<Conversation> =
    loadShareTargetList(5_000L) {
        chatApi.getConversations(userId)
    }
