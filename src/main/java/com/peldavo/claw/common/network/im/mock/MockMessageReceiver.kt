/*
 * Keeps one process-wide message stream that emit feeds and observeMessages exposes read-only to
 * every collector.
 */
package com.peldavo.claw.common.network.im.mock

import com.peldavo.claw.common.network.im.MessageReceiver
import com.peldavo.claw.pages.chat.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object MockMessageReceiver : MessageReceiver {
    /**
     * There is no replay, so messages emitted while nobody collects are dropped and late
     * collectors miss them.
     */
    private val incoming = MutableSharedFlow<Message>(extraBufferCapacity = 32)

    override fun observeMessages(): Flow<Message> = incoming.asSharedFlow()

    suspend fun emit(message: Message) {
        incoming.emit(message)
    }
}
