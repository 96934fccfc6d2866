/*
 * Forwards a message downstream unless the user sent it. User-sent messages of SYSTEM type still
 * pass, so only ordinary user messages are dropped.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import kotlinx.coroutines.flow.FlowCollector

internal class NonUserMessageCollector(
    private val collector: FlowCollector<Message>
) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        if (value.sender != MessageSenderType.USER || value.type == MessageType.SYSTEM) {
            collector.emit(value)
        }
    }
}
