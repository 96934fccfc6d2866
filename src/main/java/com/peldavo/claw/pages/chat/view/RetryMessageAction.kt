/*
 * Binds one message so that invoking the callback asks the view model to retry it by id.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class RetryMessageAction(
    private val viewModel: ChatViewModel,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryMessage(message.id)
    }
}
