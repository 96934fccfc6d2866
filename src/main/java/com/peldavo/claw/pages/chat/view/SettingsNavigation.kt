/*
 * Opens the chat settings route. The conversation id, type and resolved title are encoded as path
 * segments. The raw id, pin flag, mute flag and peer avatar are passed as query parameters.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import java.net.URLEncoder

internal class SettingsNavigation(
    private val conversationId: String,
    private val conversationType: String,
    private val viewModel: ChatViewModel,
    private val rawConversationId: String,
    private val conversationTitle: String,
    private val defaultConversationTitle: String,
) : () -> Unit {
    override fun invoke() {
        val encodedConversationId = URLEncoder.encode(conversationId, "UTF-8")
        val encodedConversationType = URLEncoder.encode(conversationType, "UTF-8")
        // The title is the first non-blank of the view model title, conversationTitle and
        // defaultConversationTitle.
        val encodedTitle = URLEncoder.encode(
            viewModel.state.title.ifBlank {
                conversationTitle.ifBlank { defaultConversationTitle }
            },
            "UTF-8",
        )
        val encodedRawConversationId = URLEncoder.encode(rawConversationId, "UTF-8")
        // Encoding turns slashes and ampersands into %2F and %26, so an avatar URL cannot split
        // the path or add extra query parameters.
        val encodedPeerAvatar = URLEncoder.encode(viewModel.state.peerAvatar, "UTF-8")
        // isPinned and isMuted are interpolated unencoded as the literal text true or false.
        RouterManager.navigate(
            "pages/chat/settings/$encodedConversationId/" +
                "$encodedConversationType/$encodedTitle?" +
                "rawConversationId=$encodedRawConversationId&" +
                "isPinned=${viewModel.state.isPinned}&" +
                "isMuted=${viewModel.state.isMuted}&" +
                "peerAvatar=$encodedPeerAvatar"
        )
    }
}
