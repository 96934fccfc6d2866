/*
 * Shared in-memory stream of incoming messages: emit pushes each message to every active collector
 * of observeMessages, and nothing is replayed to late subscribers.
 */
package com.peldavo.claw.common.network.im.tencent

import com.peldavo.claw.common.network.im.MessageReceiver
import com.peldavo.claw.pages.chat.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object TencentMessageReceiver : MessageReceiver {
    private val incoming = MutableSharedFlow<Message>(
        replay = 0,
        extraBufferCapacity = 64,
    )

    override fun observeMessages(): Flow<Message> = incoming.asSharedFlow()

    fun emit(message: Message) {
        // tryEmit never suspends, and a message is lost when no one is collecting or 64 are
        // already buffered.
        incoming.tryEmit(message)
    }
}
