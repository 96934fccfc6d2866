/*
 * Renders one row of the forward-target picker from the conversation at a given index, and marks
 * it selected when its key is in the shared selected-key set. Its click action is built from the
 * shared selection, confirmation, note and submitting state holders, and is cached across
 * recompositions.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.peldavo.claw.pages.conversationlist.model.Conversation

class ForwardConversationPickerRowContent(
    private val items: List<Conversation>,
    private val multiSelectState: MutableState<Boolean>,
    private val selectedConversationKeysState: MutableState<Set<String>>,
    private val confirmingConversationsState: MutableState<List<Conversation>>,
    private val noteTextState: MutableState<String>,
    private val confirmSubmittingState: MutableState<Boolean>,
    private val filteredCandidatesState: State<List<Conversation>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index]
        // Selection is tracked by this derived key, not by the Conversation object itself.
        val key = forwardConversationKey(conversation)
        val selected = key in selectedConversationKeysState.value
        val multiSelect = multiSelectState.value
        val isFirst = index == 0
        // Last-row detection measures against the filtered candidate list rather than items; with
        // three filtered candidates, only index 2 gets last = true.
        val isLast = index == filteredCandidatesState.value.lastIndex
        // Keys are the state holders, not their values, so the cached action survives selection
        // changes and is rebuilt only when the key or conversation changes.
        val onClick =
            remember(
                multiSelectState,
                selectedConversationKeysState,
                key,
                confirmingConversationsState,
                conversation,
                noteTextState,
                confirmSubmittingState,
            ) {
                ToggleForwardConversationAction(
                    key,
                    conversation,
                    multiSelectState,
                    selectedConversationKeysState,
                    confirmingConversationsState,
                    noteTextState,
                    confirmSubmittingState,
                )
            }
        ForwardTargetPickerRow(
            conversation = conversation,
            selected = selected,
            multiSelect = multiSelect,
            enabled = true,
            first = isFirst,
            last = isLast,
            onClick = onClick,
        )
    }
}
