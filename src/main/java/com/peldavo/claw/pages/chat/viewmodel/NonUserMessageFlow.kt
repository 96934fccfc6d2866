/*
 * Wraps a message flow so that each collection filters through NonUserMessageCollector, which
 * drops ordinary user-sent messages before they reach the caller's collector.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NonUserMessageFlow(
    private val flow: Flow<Message>
) : Flow<Message> {
    override suspend fun collect(collector: FlowCollector<Message>) {
        flow.collect(NonUserMessageCollector(collector))
    }
}
