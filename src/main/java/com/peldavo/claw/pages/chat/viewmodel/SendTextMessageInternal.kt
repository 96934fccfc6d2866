/*
 * Sends text to the bound conversation as the current user, with mentions and, for a quote, its
 * id, sender and summary; blank quote fields go as null, and the server's message is returned.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message

internal suspend fun ChatViewModel.sendTextMessageWork(
    quoted: Message?,
    content: String,
    atUserIds: List<String>?
): Message {
    val refMessageId = quoted?.id?.takeIf { it.isNotBlank() }
    val refSenderUserId = quoted?.senderUserId?.takeIf { it.isNotBlank() }
    val refSummaryText = quoted?.summaryText?.takeIf { it.isNotBlank() }
    return api.send(
        conversationId = state.conversationId,
        userId = AuthState.userId(),
        content = content,
        atUserIds = atUserIds.orEmpty(),
        quotedMessageId = refMessageId,
        quotedSenderUserId = refSenderUserId,
        quotedPreview = refSummaryText,
        conversationType = state.conversationType
    )
}
