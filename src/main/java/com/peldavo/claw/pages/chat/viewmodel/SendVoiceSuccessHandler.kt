/*
 * Success callback for a voice send: cancels the timeout, marks the sanitized server copy SENT,
 * swaps it in for the local message keeping its timestamp, and updates the list.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageStatus

internal class SendVoiceSuccessHandler(
    private val viewModel: ChatViewModel,
    private val localId: String
) : (Message) -> Unit {
    override fun invoke(sent: Message) {
        viewModel.cancelSendStatusTimeout(localId)
        val sanitized = viewModel.sanitizeMessageForState(sent)
            .copy(status = MessageStatus.SENT)
        viewModel.replacePendingMessage(localId, sanitized, keepPendingTimestamp = true)
        viewModel.publishLatestMessageSummary(sanitized)
    }
}
