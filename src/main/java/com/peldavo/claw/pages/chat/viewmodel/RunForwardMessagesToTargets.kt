/*
 * Sends messages to several conversations in order, as the current user, either as one merged
 * bundle or message by message per target, each followed by a non-blank note. Completion records
 * the target count; an exception stops the loop and is reported, and the submit ends in either
 * case.
 */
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
        // An exception at one target skips all remaining targets, while targets already handled
        // stay forwarded.
        normalizedTargets.forEach { targetConversation ->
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
        }
        // Reached only if every target succeeded, so three targets record 3 and an empty list
        // records 0.
        forwardCompletedCount = normalizedTargets.size
        forwardCompletedAt = System.currentTimeMillis()
    } catch (error: Exception) {
        emitForwardSubmitError(error = error)
    } finally {
        endForwardSubmit()
    }
}
