/*
 * Navigates to the group announcement detail route. The conversation id and a resolved title go in
 * the path, and the raw conversation id goes in the query, each URL-encoded first.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import java.net.URLEncoder

internal class AnnouncementDetailNavigation(
    private val conversationId: String,
    private val viewModel: ChatViewModel,
    private val rawConversationId: String,
    private val conversationTitle: String,
    private val defaultConversationTitle: String,
) : () -> Unit {
    override fun invoke() {
        val encodedConversationId = URLEncoder.encode(conversationId, "UTF-8")
        // The title is the first non-blank of the view model title, conversationTitle and
        // defaultConversationTitle, so whitespace-only values are skipped. Encoding turns spaces
        // into plus signs, so "Team Chat" becomes "Team+Chat".
        val encodedTitle = URLEncoder.encode(
            viewModel.state.title.ifBlank {
                conversationTitle.ifBlank { defaultConversationTitle }
            },
            "UTF-8",
        )
        val encodedRawConversationId = URLEncoder.encode(rawConversationId, "UTF-8")
        RouterManager.navigate(
            "pages/group/announcement/detail/" +
                "$encodedConversationId/$encodedTitle?" +
                "rawConversationId=$encodedRawConversationId"
        )
    }
}
