/*
 * Loads forward conversations through loadShareTargetList with a 4,000 ms timeout, half the
 * timeout used for friends and groups.
 */
package com.peldavo.claw.pages.teamartifacts.view

import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun loadConversationShareTargets(chatApi: ChatApi): List<Conversation> {
    return loadShareTargetList(timeoutMs = 4_000L) {
        fetchForwardConversations(chatApi)
    }
}
