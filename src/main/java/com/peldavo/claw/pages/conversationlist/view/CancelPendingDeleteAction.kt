/*
 * Writes null into the pending-delete conversation state through setPendingDeleteConversation, so
 * no conversation remains marked as the delete target.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class CancelPendingDeleteAction(private val pendingDeleteConversation: MutableState<Conversation?>) : () -> Unit {
    override fun invoke() {
        setPendingDeleteConversation(pendingDeleteConversation, null)
    }
}
