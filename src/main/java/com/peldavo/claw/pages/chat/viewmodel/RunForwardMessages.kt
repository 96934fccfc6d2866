/*
 * Forwards messages to a single conversation as the current user, either as one merged bundle or
 * one message at a time, then sends a non-blank note as a separate message. Success records a
 * completion count of one and a timestamp. Any exception is passed to the error emitter, and the
 * submit is ended whether it succeeded or failed.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun ChatViewModel.runForwardMessages(
    merged: Boolean,
    normalizedMessages: List<Message>,
    targetConversation: Conversation,
    normalizedNote: String,
) {
    val senderId = AuthState.userId()
    try {
        if (merged) {
            api.forwardMergedMessage(
                conversationId = targetConversation.id,
                userId = senderId,
                bundle = buildMergedForwardBundle(normalizedMessages),
                conversationType = targetConversation.conversationType,
            )
        } else {
            normalizedMessages.forEach { message ->
                forwardSequentialMessage(
                    message = message,
                    targetConversation = targetConversation,
                    userId = senderId,
                )
            }
        }
        if (normalizedNote.isNotBlank()) {
            api.forwardMessage(
                conversationId = targetConversation.id,
                userId = senderId,
                content = normalizedNote,
                conversationType = targetConversation.conversationType,
            )
        }
        // Reached only after every send succeeds; if a send fails part-way, earlier sends stay
        // delivered but no completion is recorded.
        forwardCompletedCount = 1
        forwardCompletedAt = System.currentTimeMillis()
    } catch (error: Exception) {
        emitForwardSubmitError(error = error)
    } finally {
        endForwardSubmit()
    }
}
