/*
 * Applies group access changes to matching group conversations. An update with no event triggers a
 * full reload through loadConversations(false) instead. When at least one group matched, the list
 * is re-sorted, pushed to the shared UI cache, used to refresh onboarding state and persisted.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

import com.peldavo.claw.pages.chat.model.GroupAccessSyncUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import kotlinx.coroutines.flow.FlowCollector

internal class GroupAccessCollector(
    private val viewModel: ConversationListViewModel
) : FlowCollector<GroupAccessSyncUpdate> {
    override suspend fun emit(value: GroupAccessSyncUpdate) {
        // A null event carries nothing to merge, so the whole list is reloaded rather than
        // patched.
        if (value.event == null) {
            viewModel.loadConversations(false)
            return
        }
        var changed = false
        val updated = viewModel.conversations.map { conversation ->
            if (conversation.conversationType != ConversationType.GROUP) {
                return@map conversation
            }
            if (!viewModel.matchesGroupAccessConversation(conversation, value.conversationId)) {
                return@map conversation
            }
            // The changed flag is set for any matching group, even if the override leaves that
            // entry equal.
            changed = true
            viewModel.applyGroupAccessOverride(conversation, value.event)
        }
        if (changed) {
            viewModel.conversations = viewModel.sortConversations(updated)
            ConversationUiSync.updateCachedConversations(viewModel.conversations)
            viewModel.refreshGuideOnboardingState(viewModel.conversations)
            viewModel.persistConversationCache()
        }
    }
}
