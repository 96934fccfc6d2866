/*
 * Handles each incoming message of a chat and uses the sanitized copy for every later step. Hidden
 * messages are skipped, and work progress markers only update progress state. Any other message is
 * stored, triggers related refreshes, is published to the conversation list and marks the
 * conversation read.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveIncomingCollector(
    private val viewModel: ChatViewModel,
    private val conversationId: String
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        val sanitizedMessage = viewModel.sanitizeMessageForState(value)
        // A hidden message returns here, before any state change or read marking.
        if (viewModel.isMessageHiddenInCurrentConversation(sanitizedMessage.id)) {
            return
        }
        // A marker is consumed and marks the conversation read, but it is never appended or
        // published.
        if (viewModel.isLobsterWorkProgressMarkerMessage(sanitizedMessage)) {
            viewModel.consumeLobsterWorkProgressMarker(sanitizedMessage)
            viewModel.markConversationRead(conversationId, viewModel.state.conversationType)
            return
        }
        // The pending flag is read before the reset below runs.
        val needsArtifactRefresh = viewModel.lobsterWorkArtifactPendingRefresh
        // A real message that arrives while progress is shown clears that progress, and the nonce
        // goes up only when an artifact refresh was pending.
        if (
            viewModel.lobsterWorkProgressEntries.isNotEmpty() ||
            viewModel.lobsterWorkInProgress
        ) {
            viewModel.resetLobsterWorkProgressState()
            if (needsArtifactRefresh) {
                viewModel.lobsterWorkArtifactRefreshNonce += 1L
            }
        }
        viewModel.appendOrReplace(sanitizedMessage)
        viewModel.scheduleGroupMetaRefreshAfterIncoming(sanitizedMessage)
        viewModel.scheduleMainAgentProfileRefreshAfterIncoming(sanitizedMessage)
        viewModel.refreshFriendVerificationStateOnIncoming()
        sanitizedMessage.quotedMessageId?.takeIf { it.isNotBlank() }?.let { quotedId ->
            viewModel.ensureReplyThreadLoaded(quotedId)
        }
        ConversationUiSync.publishMessage(
            conversationId = viewModel.state.conversationId,
            conversationType = viewModel.state.conversationType,
            message = sanitizedMessage
        )
        viewModel.markConversationRead(conversationId, viewModel.state.conversationType)
    }
}
