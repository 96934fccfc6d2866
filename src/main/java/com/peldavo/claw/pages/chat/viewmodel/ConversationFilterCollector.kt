/*
 * Passes a message downstream only when its conversation id and the target id, normalized the same
 * way, match ignoring case. The normalizer is picked from the view model's current conversation
 * type at each emit: group identifiers for GROUP, peer account ids for every other type.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationFilterCollector(
    private val collector: FlowCollector<Message>,
    private val viewModel: ChatViewModel,
    private val conversationId: String
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        val matches = when (viewModel.state.conversationType) {
            ConversationType.GROUP -> {
                val messageConversationId = viewModel.normalizedGroupIdentifier(value.conversationId)
                val targetConversationId = viewModel.normalizedGroupIdentifier(conversationId)
                // A blank normalized message id never matches, even when the target id also
                // normalizes to blank.
                messageConversationId.isNotBlank() && messageConversationId.equals(targetConversationId, ignoreCase = true)
            }
            else -> {
                val messageConversationId = viewModel.normalizePeerAccountId(value.conversationId)
                val targetConversationId = viewModel.normalizePeerAccountId(conversationId)
                messageConversationId.isNotBlank() && messageConversationId.equals(targetConversationId, ignoreCase = true)
            }
        }
        if (matches) {
            collector.emit(value)
        }
    }
}
