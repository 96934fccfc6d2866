package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Applies a history result only while its token and conversation are still current.
 */
internal fun ChatViewModel.applyHistoryMessagesOnMain(
    requestToken: Long,
    conversationId: String,
    conversationType: ConversationType,
    markHistoryLoaded: Boolean,
    prehydratedMessages: List<Message>,
    sendPendingPromptAfter: Boolean
) {
    // Ignore results of a stale load or one for another conversation.
    if (requestToken != historyLoadToken ||
        state.conversationId != conversationId ||
        state.conversationType != conversationType
    ) {
        return
    }
    // A partial result must not overwrite the full history already applied for this request.
    if (!markHistoryLoaded && fullHistoryAppliedToken == requestToken) {
        return
    }
    val merged = mergeLocalOutgoingMessages(prehydratedMessages, state.messages)
    state = state.copy(messages = merged)
    hydrateMissingFileSizes(merged)
    persistHistoryCache(merged)
    if (markHistoryLoaded) {
        // Recording the token makes any later partial result for this request return early above.
        fullHistoryAppliedToken = requestToken
        historyLoadCompletedAt = System.currentTimeMillis()
    }
    // Runs after state and cache hold the merged list, whether or not this result was full.
    if (sendPendingPromptAfter) {
        sendPendingDiscoverPromptIfReady(conversationId, conversationType)
    }
}
