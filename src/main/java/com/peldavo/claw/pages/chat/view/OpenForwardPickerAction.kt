/*
 * Builds the plain forward callback: it passes every selection state holder to
 * openForwardPickerFromSelection with false as the last argument, while the merged variant differs
 * only by passing true. The lambda hands over the holders rather than their values.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal fun ForwardSelectedMessagesAction(
    viewModel: ChatViewModel,
    forwardSelectedMessages: State<List<Message>>,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>
): () -> Unit =
    {
        openForwardPickerFromSelection(
            viewModel,
            forwardSelectedMessages,
            forwardingSourceMessages,
            forwardingSourceMerged,
            forwardSelectingMessages,
            forwardSelectedMessageIds,
            false,
        )
    }
