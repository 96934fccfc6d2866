/*
 * Binds one conversation to a delete callback, so invoking this no-argument function passes that
 * conversation to the callback.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ConversationEntryDeleteAction(
    private val onDeleteConversation: (Conversation) -> Unit,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() = onDeleteConversation(conversation)
}
