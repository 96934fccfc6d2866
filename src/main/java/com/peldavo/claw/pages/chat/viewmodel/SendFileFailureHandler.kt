/*
 * Error callback for a file send: stops its timeout and marks the local message FAILED.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.MessageStatus

internal class SendFileFailureHandler(
    private val viewModel: ChatViewModel,
    private val localId: String
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        viewModel.cancelSendStatusTimeout(localId)
        viewModel.updateStatus(localId, MessageStatus.FAILED)
    }
}
