/*
 * Wraps a message flow so that each collection goes through a ConversationFilterCollector bound to
 * the given view model and conversation id, which drops messages from other conversations.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationFilterFlow(
    private val flow: Flow<Message>,
    private val viewModel: ChatViewModel,
    private val conversationId: String
) : Flow<Message> {
    override suspend fun collect(collector: FlowCollector<Message>) {
        flow.collect(
            ConversationFilterCollector(
                collector = collector,
                viewModel = viewModel,
                conversationId = conversationId
            )
        )
    }
}
