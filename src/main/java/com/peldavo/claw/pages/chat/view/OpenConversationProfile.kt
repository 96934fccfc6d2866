/*
 * Opens the friend detail for a conversation, reading the title and peer avatar from the view
 * model's state when invoked, not when constructed.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

internal class OpenConversationProfile(
    private val conversationId: String,
    private val viewModel: ChatViewModel,
    private val isPeerLobsterConversation: Boolean,
) : () -> Unit {
    override fun invoke() {
        openConversationFriendDetail(
            conversationId,
            viewModel.state.title,
            viewModel.state.peerAvatar,
            isPeerLobsterConversation,
        )
    }
}
