/*
 * Marks a message FAILED if it is still SENDING after timeoutMs, cancelling its media progress job
 * first.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.MessageStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun ChatViewModel.scheduleSendStatusTimeout(timeoutMs: Long, messageId: String) {
    scope.launch {
        delay(timeoutMs)
        val stillSending = state.messages.any { item ->
            item.id == messageId && item.status == MessageStatus.SENDING
        }
        // A message that was already sent, already failed or removed leaves nothing to time out.
        if (!stillSending) {
            return@launch
        }
        mediaProgressJobs.remove(messageId)?.cancel()
        updateStatus(messageId, MessageStatus.FAILED)
    }
}
