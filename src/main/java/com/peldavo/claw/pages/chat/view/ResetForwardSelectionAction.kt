/*
 * Toggles multi-select mode for forwarding and, in either direction, empties the selected keys and
 * clears any pending confirmation, note text and submitting flag.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ResetForwardSelectionAction(
    private val multiSelect: MutableState<Boolean>,
    private val selectedConversationKeys: MutableState<Set<String>>,
    private val confirmingConversations: MutableState<List<Conversation>>,
    private val noteText: MutableState<String>,
    private val confirmSubmitting: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Both branches clear the selection, so no keys carry over between single-select and
        // multi-select modes.
        if (multiSelect.value) {
            multiSelect.value = false; selectedConversationKeys.value = emptySet()
        } else {
            multiSelect.value = true; selectedConversationKeys.value = emptySet()
        }
        confirmingConversations.value = emptyList(); noteText.value =
            ""; confirmSubmitting.value = false
    }
}
