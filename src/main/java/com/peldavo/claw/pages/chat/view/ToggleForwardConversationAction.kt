/*
 * Handles a tap on a forward target: in multi-select mode it toggles the conversation's key in the
 * selected set, otherwise it opens confirmation for just that conversation with a cleared note and
 * submitting flag.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ToggleForwardConversationAction(
    private val conversationKey: String,
    private val conversation: Conversation,
    private val multiSelect: MutableState<Boolean>,
    private val selectedConversationKeys: MutableState<Set<String>>,
    private val confirmingConversations: MutableState<List<Conversation>>,
    private val noteText: MutableState<String>,
    private val confirmSubmitting: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        if (multiSelect.value) {
            // Assigns a new set instead of mutating the old one, so the state change is observed;
            // for example, {a} tapped with key b becomes {a, b}, and tapping b again gives {a}.
            selectedConversationKeys.value =
                if (conversationKey in selectedConversationKeys.value) selectedConversationKeys.value - conversationKey else selectedConversationKeys.value + conversationKey
        } else {
            confirmingConversations.value = listOf(conversation); noteText.value =
                ""; confirmSubmitting.value = false
        }
    }
}
