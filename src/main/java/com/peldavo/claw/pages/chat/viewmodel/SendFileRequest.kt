/*
 * Sends a file message for the current conversation through the API as the signed-in user and
 * returns the server's Message.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.Message

internal suspend fun ChatViewModel.sendFileRequest(fileMeta: FileMeta): Message {
    return api.sendFileMessage(
        state.conversationId,
        AuthState.userId(),
        fileMeta,
        state.conversationType
    )
}
