/*
 * Immutable snapshot of one conversation screen: header info, flags, message list, draft input and
 * chosen model.
 */
package com.peldavo.claw.pages.chat.model

import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Defaults describe a LOBSTER conversation with a personal peer and nothing loaded.
 */
data class ChatState(
    val conversationId: String,
    val conversationType: ConversationType = ConversationType.LOBSTER,
    val title: String = "",
    val subtitle: String = "",
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val peerAvatar: String = "",
    val peerIsPersonalUser: Boolean = true,
    val messages: List<Message> = emptyList(),
    val userAvatar: String = "",
    val inputText: String = "",
    val selectedModel: String = "",
)
