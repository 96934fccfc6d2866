/*
 * Models conversation list rows as a closed set of entries, each giving a stable key and a content
 * type for identifying and grouping items.
 */
package com.peldavo.claw.pages.conversationlist.view

import com.peldavo.claw.pages.conversationlist.model.Conversation

internal sealed interface ConversationListEntry {
    val stableKey: String
    val contentType: String

    data class ChatConversation(
        val conversation: Conversation,
    ) : ConversationListEntry {
        /**
         * Includes the type so two conversations that share an id still get distinct keys.
         */
        override val stableKey: String = "conversation_${conversation.id}_${conversation.conversationType.value}"
        override val contentType: String = "chat_conversation"
    }

    data object SystemNotification : ConversationListEntry {
        override val stableKey: String = "system_notification_card"
        override val contentType: String = "system_notification"
    }
}
