/*
 * Failure callback for a history load. If the failed request is still the current one for the same
 * conversation id and type, it records the wall-clock completion time and leaves the messages
 * unchanged.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlin.jvm.internal.Lambda

internal class ChatViewModelLoadHistory5(
    private val requestToken: Long,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val conversationType: ConversationType
) : Lambda<Unit>(1), Function1<Throwable, Unit> {

    override fun invoke(it: Throwable) {
        if (requestToken == viewModel.historyLoadToken &&
            viewModel.state.conversationId == conversationId &&
            viewModel.state.conversationType == conversationType
        ) {
            // A stale or mismatched failure leaves this timestamp as it was.
            viewModel.historyLoadCompletedAt = System.currentTimeMillis()
        }
    }
}
