package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal suspend fun ChatViewModel.runForwardMessagesToTargets(
    normalizedTargets: List<Conversation>,
    merged: Boolean,
    normalizedMessages: List<Message>,
    normalizedNote: String,
) {
    val senderId = AuthState.userId()
    try {
        // Targets are sent to one after another; an exception on any target stops the loop, so
        // later targets get nothing while earlier ones keep what was sent.
        normalizedTargets.forEach { targetConversation ->
            if (merged) {
                // The bundle is rebuilt for each target from the same messages.
                api.forwardMergedMessage(
                    targetConversationId = targetConversation.id,
                    senderId = senderId,
                    bundle = buildMergedForwardBundle(normalizedMessages),
                    targetConversationType = targetConversation.conversationType,
                )
            } else {
                normalizedMessages.forEach { message ->
                    forwardSequentialMessage(
                        message = message,
                        targetConversation = targetConversation,
                        senderId = senderId,
                    )
                }
            }
            if (normalizedNote.isNotBlank()) {
                api.forwardMessage(
                    targetConversationId = targetConversation.id,
                    senderId = senderId,
                    body = normalizedNote,
                    targetConversationType = targetConversation.conversationType,
                )
            }
        }
        // Counts every target and is reached only if all of them succeeded.
        setForwardCompletedCount(count = normalizedTargets.size)
        setForwardCompletedAt(completedAt = System.currentTimeMillis())
    } catch (error: Exception) {
        emitForwardSubmitError(error = error)
    } finally {
        endForwardSubmit()
    }
}
