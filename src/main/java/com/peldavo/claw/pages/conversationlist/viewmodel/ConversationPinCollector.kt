/*
 * Applies a pin or unpin event to the view model's conversation list. Every matching conversation
 * gets the new pinned flag and the list is re-sorted. Only when the result differs from the
 * current list is it stored, pushed to the shared UI cache, used to refresh onboarding state and
 * persisted.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationPinUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationPinCollector(
    private val viewModel: ConversationListViewModel
) : FlowCollector<ConversationPinUpdate> {
    override suspend fun emit(value: ConversationPinUpdate) {
        val updated = viewModel.conversations.map { conversation ->
            if (isConversationMatched(
                    conversation,
                    value.conversationId,
                    value.conversationType,
                    value.rawConversationId
                )
            ) {
                conversation.copy(isPinned = value.pinned)
            } else {
                conversation
            }
        }
        val sorted = viewModel.sortConversations(updated)
        // Comparing the re-sorted list with the current one skips every side effect when the event
        // repeats a pin state that is already shown.
        if (sorted != viewModel.conversations) {
            viewModel.conversations = sorted
            ConversationUiSync.updateCachedConversations(viewModel.conversations)
            viewModel.refreshGuideOnboardingState(viewModel.conversations)
            viewModel.persistConversationCache()
        }
    }
}
