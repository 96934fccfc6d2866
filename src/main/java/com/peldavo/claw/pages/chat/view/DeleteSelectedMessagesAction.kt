/*
 * Builds a callback that deletes each selected message locally by id through the view model, then
 * leaves selection mode. On an empty selection nothing happens, so the mode stays on.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal fun DeleteSelectedMessagesAction(
    forwardSelectedMessages: State<List<Message>>,
    viewModel: ChatViewModel,
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>
): () -> Unit = {
    if (forwardSelectedMessages.value.isNotEmpty()) {
        forwardSelectedMessages.value.forEach { message ->
            viewModel.deleteLocalMessage(message.id)
        }
        // The reset runs only after every delete call and mirrors the two writes in
        // ClearForwardSelectionAction.
        forwardSelectingMessages.value = false
        forwardSelectedMessageIds.value = emptySet()
    }
}
