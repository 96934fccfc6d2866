/*
 * Clears the pending-delete conversation by writing null through setPendingDeleteConversation,
 * exactly as CancelPendingDeleteAction does with the same kind of state.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ClearPendingDeleteAction(private val pendingDeleteConversation: MutableState<Conversation?>) : () -> Unit {
    override fun invoke() {
        setPendingDeleteConversation(pendingDeleteConversation, null)
    }
}
