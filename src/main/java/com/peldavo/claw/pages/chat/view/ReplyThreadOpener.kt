/*
 * Opens the reply thread for one message: asks the view model to load it, then marks that message
 * as the reply list target.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class ReplyThreadOpener(
    private val viewModel: ChatViewModel,
    private val message: Message,
    private val replyListTargetMessageId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.ensureReplyThreadLoaded(message.id, true)
        replyListTargetMessageId.value = message.id
    }
}
