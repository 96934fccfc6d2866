/*
 * Callable object run when a forward is confirmed with target conversations and a note. It records
 * the first target as pending, passes the current source messages, targets, merged flag and note
 * to the view model's forwardMessagesToTargets, and then clears the selection in the same way as
 * ClearForwardingSourceAction.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ForwardConfirmAction(
    viewModel: ChatViewModel,
    pendingForwardTarget: MutableState<Conversation?>,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
) : Function2<List<Conversation>, String, Unit> {
    private val viewModel: ChatViewModel = viewModel
    private val pendingForwardTarget: MutableState<Conversation?> = pendingForwardTarget
    private val forwardingSourceMessages: MutableState<List<Message>> = forwardingSourceMessages
    private val forwardingSourceMerged: MutableState<Boolean> = forwardingSourceMerged

    override fun invoke(targetConversations: List<Conversation>, note: String) {
        // If the target list is empty, firstOrNull stores null here.
        pendingForwardTarget.value = targetConversations.firstOrNull()
        viewModel.forwardMessagesToTargets(forwardingSourceMessages.value, targetConversations, forwardingSourceMerged.value, note)
        // The reset comes after the call, so the view model gets the values read before they are
        // cleared.
        forwardingSourceMessages.value = emptyList()
        forwardingSourceMerged.value = false
    }
}
