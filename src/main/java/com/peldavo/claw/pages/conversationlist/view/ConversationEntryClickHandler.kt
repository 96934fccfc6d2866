/*
 * Click handler for a conversation row: if the view model says the chat cannot be entered yet, it
 * reports that through notifyDeployingNotReady and does not navigate.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel

internal class ConversationEntryClickHandler(
    private val viewModel: ConversationListViewModel,
) : (Conversation) -> Unit {
    override fun invoke(conversation: Conversation) {
        if (!viewModel.canEnterChat(conversation)) {
            viewModel.notifyDeployingNotReady(conversation)
            return
        }
        navigateToConversation(conversation)
    }
}
