/*
 * Opens the team artifacts route. The conversation id, conversation type and resolved title go in
 * the path, and the raw conversation id is a query parameter, all URL-encoded.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import java.net.URLEncoder

internal class TeamArtifactsNavigation(
    private val conversationId: String,
    private val viewModel: ChatViewModel,
    private val rawConversationId: String,
    private val conversationTitle: String,
    private val defaultConversationTitle: String,
) : () -> Unit {
    override fun invoke() {
        val encodedConversationId = URLEncoder.encode(conversationId, "UTF-8")
        // Unlike the other values, the type is not a constructor argument; it is read from the
        // view model's state each time the handler runs.
        val encodedConversationType = URLEncoder.encode(viewModel.state.conversationType.value, "UTF-8")
        val encodedTitle = URLEncoder.encode(
            viewModel.state.title.ifBlank {
                conversationTitle.ifBlank { defaultConversationTitle }
            },
            "UTF-8",
        )
        val encodedRawConversationId = URLEncoder.encode(rawConversationId, "UTF-8")
        RouterManager.navigate(
            "pages/chat/team-artifacts/$encodedConversationId/" +
                "$encodedConversationType/$encodedTitle?" +
                "rawConversationId=$encodedRawConversationId"
        )
    }
}
