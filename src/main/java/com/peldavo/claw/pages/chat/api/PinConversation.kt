/*
 * Pins or unpins a conversation: when a session exists it first tries to tell the server, then
 * always updates the IM client's local pin state.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType

suspend fun pinConversation(
    conversationId: String,
    rawConversationId: String,
    conversationType: ConversationType,
    pinned: Boolean
) {
    if (AuthState.hasSession()) {
        val userId = AuthState.userId().trim()
        // The server id is built from both ids and the type; if it comes back blank, the server
        // call is skipped.
        val serverId = resolveServerPinConversationId(conversationId, rawConversationId, conversationType)
        if (userId.isNotBlank() && serverId.isNotBlank()) {
            // Server sync is best effort; the local pin state is updated regardless.
            runCatching {
                ApiProvider.apiService.pinConversation(userId, serverId, pinned)
            }
        }
    }
    // Reached even when there is no session, an id is blank or the server call threw.
    IMClient.pinConversation(
        conversationId = conversationId,
        conversationType = conversationType,
        rawConversationId = rawConversationId,
        pinned = pinned
    )
}
