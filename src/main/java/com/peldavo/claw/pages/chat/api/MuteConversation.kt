/*
 * Sets a conversation's muted flag through the IM client, passing along both its id and its raw
 * id.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.conversationlist.model.ConversationType

suspend fun muteConversation(
    conversationId: String,
    conversationType: ConversationType,
    rawConversationId: String,
    muted: Boolean
) {
    // No server API call is made here, so the muted state is not sent to the server by this
    // function.
    IMClient.muteConversation(
        conversationId = conversationId,
        conversationType = conversationType,
        rawConversationId = rawConversationId,
        muted = muted
    )
}
