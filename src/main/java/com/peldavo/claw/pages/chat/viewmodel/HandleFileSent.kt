/*
 * Finishes a pending file send by stopping its send timeout, marking the server's message SENT,
 * swapping it in for the local placeholder and publishing a summary.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageStatus

internal fun ChatViewModel.handleFileSent(
    localId: String,
    sent: Message
) {
    cancelSendStatusTimeout(localId)
    val message = sanitizeMessageForState(sent).copy(status = MessageStatus.SENT)
    replacePendingMessage(localId, message, true)
    publishLatestMessageSummary(message)
}
