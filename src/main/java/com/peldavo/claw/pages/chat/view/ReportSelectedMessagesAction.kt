/*
 * Builds the report callback for selected messages, which delegates to
 * openReportReasonWithSelection. That function publishes the selected ids, resolves a title, opens
 * the report reason screen and clears the selection, in that order.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.compliance.view.ReportChatEvidenceSelectionResult
import com.peldavo.claw.pages.compliance.view.ReportChatEvidenceSelectionStore
import com.peldavo.claw.pages.compliance.view.navigateToReportReason
import com.peldavo.claw.pages.conversationlist.model.ConversationType

internal fun ReportSelectedMessagesAction(
    conversationId: String,
    routeConversationType: ConversationType,
    viewModel: ChatViewModel,
    forwardSelectedMessages: State<List<Message>>,
    conversationTitle: String,
    defaultConversationTitle: String,
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>
): () -> Unit =
    {
        openReportReasonWithSelection(
            conversationId,
            routeConversationType,
            viewModel,
            forwardSelectedMessages,
            conversationTitle,
            defaultConversationTitle,
            forwardSelectingMessages,
            forwardSelectedMessageIds,
        )
    }

/**
 * Opens the report flow for this chat with the selected messages as its chat evidence: the pending
 * result waits in the store until the evidence step consumes it. Selection mode ends.
 */
internal fun openReportReasonWithSelection(
    conversationId: String, routeConversationType: ConversationType, viewModel: ChatViewModel, forwardSelectedMessages: State<List<Message>>,
    conversationTitle: String, defaultConversationTitle: String,
    forwardSelectingMessages: MutableState<Boolean>, forwardSelectedMessageIds: MutableState<Set<String>>,
) {
    // Unlike the evidence-forward action there is no empty check here, so an empty selection
    // publishes an empty id set.
    ReportChatEvidenceSelectionStore.publish(
        ReportChatEvidenceSelectionResult(conversationId, forwardSelectedMessages.value.map { it.id }.toSet())
    )
    // The title falls back twice: the view model's title unless blank, else the passed title, else
    // the default. For example, a blank state title and a title of only spaces yield the default.
    val title = mutableStateOf(viewModel.state.title.ifBlank { conversationTitle.ifBlank { defaultConversationTitle } })
    // The same state object fills both title arguments, and the group flag is true only for GROUP
    // conversations.
    navigateToReportReason(conversationId, routeConversationType, routeConversationType == ConversationType.GROUP, title, title)
    // Builds the clear callback and invokes it at once, ending selection mode after navigation has
    // started.
    ClearForwardSelectionAction(forwardSelectingMessages, forwardSelectedMessageIds)()
}
