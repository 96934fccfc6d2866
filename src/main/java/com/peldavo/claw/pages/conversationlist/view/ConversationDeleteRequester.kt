/*
 * Stores the conversation the user asked to delete in shared state; a later request overwrites any
 * still-pending one.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ConversationDeleteRequester(
    private val pendingDeleteConversation: MutableState<Conversation?>,
) : (Conversation) -> Unit {
    override fun invoke(it: Conversation) {
        pendingDeleteConversation.value = it
    }
}
