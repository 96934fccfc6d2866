/*
 * Supplies list item keys for conversations by ignoring the index and delegating to
 * forwardConversationKey.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal val ForwardConversationKeyFactory = object : Function2<Int, Conversation, Any> {
        override fun invoke(index: Int, item: Conversation): Any = forwardConversationKey(item)
    }
