/*
 * Gives callers one place to observe and send conversation summary events. observe returns
 * ConversationUiSync's summary stream. publish hands a chat message to ConversationUiSync, which
 * turns it into a ConversationSummaryUpdate and emits it.
 */
package com.peldavo.claw.pages.conversationlist.model

import com.peldavo.claw.pages.chat.model.Message
import kotlinx.coroutines.flow.SharedFlow

/**
 * 会话摘要同步门面，委托给 ConversationUiSync。
 */
object ConversationSummarySync {
    fun observe(): SharedFlow<ConversationSummaryUpdate> = ConversationUiSync.observeSummaryUpdates()

    fun publish(
        conversationId: String,
        conversationType: ConversationType,
        message: Message
    ) {
        ConversationUiSync.publishMessage(
            conversationId = conversationId,
            conversationType = conversationType,
            message = message
        )
    }
}
