/*
 * Suspending extension that asks the IM client to mark a conversation as read on the server. It
 * passes the view model's raw conversation id along with the given id and type.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal suspend fun ChatViewModel.markConversationReadRemotely(
    conversationId: String,
    conversationType: ConversationType
) {
    IMClient.markConversationRead(
        conversationId = conversationId,
        conversationType = conversationType,
        rawConversationId = rawConversationId
    )
}
