package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Passes every argument through unchanged; the selection State is read only when the lambda runs,
 * so later selection changes are seen.
 */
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
