/*
 * A stateless conversation handler that discards its argument, used where conversation taps must
 * do nothing.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal object IgnoreConversationAction : (Conversation) -> Unit {
    override fun invoke(it: Conversation) {}
}
