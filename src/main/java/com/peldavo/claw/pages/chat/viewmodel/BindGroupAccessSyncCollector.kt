/*
 * Passes on group-access sync updates only while a group conversation is open and the update names
 * that conversation. A null event puts the view model back to NORMAL with persist set to false,
 * and any other event goes to applyGroupAccessSyncEvent.
 */
package com.peldavo.claw.pages.chat.viewmodel

import com.peldavo.claw.pages.chat.model.GroupAccessState
import com.peldavo.claw.pages.chat.model.GroupAccessSyncUpdate
import com.peldavo.claw.pages.conversationlist.model.ConversationType

import kotlinx.coroutines.flow.FlowCollector

internal class BindGroupAccessSyncCollector(private val viewModel: ChatViewModel) : FlowCollector<GroupAccessSyncUpdate> {
    override suspend fun emit(update: GroupAccessSyncUpdate) {
        if (viewModel.state.conversationType != ConversationType.GROUP) {
            return
        }
        // The IDs are compared ignoring case, so an update for "AB12" still matches an open
        // conversation stored as "ab12".
        if (!viewModel.state.conversationId.equals(update.conversationId, ignoreCase = true)) {
            return
        }
        val event = update.event
        if (event == null) {
            // No pending event means access is back to normal.
            viewModel.setGroupAccessState(GroupAccessState.NORMAL, persist = false)
        } else {
            viewModel.applyGroupAccessSyncEvent(event)
        }
    }
}
