/*
 * A stateless conversation handler that discards its argument, passed as the delete callback so
 * deletes do nothing.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal object IgnoreConversationLongPressAction : (Conversation) -> Unit {
    override fun invoke(it: Conversation) {}
}
