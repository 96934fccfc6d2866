/*
 * Copies the current forward selection into the confirming list when the user confirms, and resets
 * the note text and the submitting flag so the confirm step starts fresh.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ConfirmForwardSelectionAction(
    private val selectedConversations: State<List<Conversation>>,
    private val confirmingConversations: MutableState<List<Conversation>>,
    private val noteText: MutableState<String>,
    private val confirmSubmitting: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // An empty selection leaves every state untouched.
        if (selectedConversations.value.isNotEmpty()) {
            confirmingConversations.value = selectedConversations.value; noteText.value =
                ""; confirmSubmitting.value = false
        }
    }
}
