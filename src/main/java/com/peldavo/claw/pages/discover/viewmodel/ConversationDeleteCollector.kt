/*
 * Listens to conversation deletions and, for group conversations only, asks the Discover view
 * model to drop the team claim state tied to that group's conversation id; other conversation
 * types are ignored.
 */
package com.peldavo.claw.pages.discover.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationDeleteUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationDeleteCollector(
    private val viewModel: DiscoverViewModel,
) : FlowCollector<ConversationDeleteUpdate> {
    override suspend fun emit(value: ConversationDeleteUpdate) {
        if (value.conversationType != ConversationType.GROUP) return
        viewModel.removeTeamClaimStateByGroup(value.conversationId)
    }
}
