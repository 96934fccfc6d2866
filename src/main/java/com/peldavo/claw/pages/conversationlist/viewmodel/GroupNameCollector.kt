/*
 * Renames the group conversation whose normalized id matches the update, stores the new name in
 * clawName, then refreshes onboarding state and persists the cache.
 */
package com.peldavo.claw.pages.conversationlist.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationGroupNameUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.flow.FlowCollector

internal class GroupNameCollector(
    private val viewModel: ConversationListViewModel
) : FlowCollector<ConversationGroupNameUpdate> {
    override suspend fun emit(value: ConversationGroupNameUpdate) {
        val normalizedGroupId = normalizeGroupConversationId(value.conversationId)
        // Both ids are normalized before they are compared. Non-group entries are skipped, and
        // only the first match is renamed.
        val targetIndex = viewModel.conversations.indexOfFirst { item ->
            item.conversationType == ConversationType.GROUP &&
                normalizeGroupConversationId(item.id) == normalizedGroupId
        }
        if (targetIndex < 0) {
            return
        }
        // The list is not re-sorted after a rename, so the entry keeps its position.
        viewModel.conversations = viewModel.conversations.toMutableList().apply {
            this[targetIndex] = this[targetIndex].copy(clawName = value.newName)
        }
        viewModel.refreshGuideOnboardingState(viewModel.conversations)
        viewModel.persistConversationCache()
    }
}
