/*
 * Clears unread counts and mention flags for the conversation named by a read event, and publishes
 * the list only when some entry actually changed.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationReadUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationReadCollector(
    private val viewModel: ConversationListViewModel
) : FlowCollector<ConversationReadUpdate> {
    override suspend fun emit(value: ConversationReadUpdate) {
        var changed = false
        val updated = viewModel.conversations.map { conversation ->
            val shouldClear =
                isConversationMatched(conversation, value.conversationId, value.conversationType) &&
                    (conversation.unreadCount > 0 || conversation.hasMentionMe)
            if (shouldClear) {
                changed = true
                conversation.copy(unreadCount = 0, hasMentionMe = false)
            } else {
                conversation
            }
        }
        // Unlike the pin path, this path neither re-sorts nor persists the list.
        if (changed) {
            viewModel.conversations = updated
            ConversationUiSync.updateCachedConversations(viewModel.conversations)
            viewModel.refreshGuideOnboardingState(viewModel.conversations)
        }
    }
}
