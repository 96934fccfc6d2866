/*
 * Deletes the captured target conversation through the view model, then clears the pending-delete
 * state.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class DeleteConversationAction(
    private val viewModel: ConversationListViewModel,
    private val deleteTarget: Conversation,
    private val pendingDeleteConversation: MutableState<Conversation?>
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteConversation(deleteTarget)
        // The state is cleared only after deleteConversation returns, so if that call throws, the
        // pending target stays set.
        setPendingDeleteConversation(pendingDeleteConversation, null)
    }
}
