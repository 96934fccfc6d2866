/*
 * Deletes a conversation by passing its id, type and raw id straight to
 * IMClient.deleteConversation, with no other steps.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal suspend fun chatApiDeleteConversation(
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String
) {
    IMClient.deleteConversation(conversationId, conversationType, rawConversationId)
}
