/*
 * Handles a tap on a search result. It publishes the message id to locate in the conversation. It
 * then either goes back or replaces the current page with a chat route built from the trimmed type
 * and title.
 */
package com.peldavo.claw.pages.chatsearch.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.chat.model.ChatLocateSync
import com.peldavo.claw.pages.chat.model.Message

import java.net.URLEncoder

internal class ChatSearchMessageClick(
    private val conversationId: String,
    private val entry: String,
    private val conversationType: String,
    private val conversationTitle: String,
    private val rawConversationId: String,
) : (Message) -> Unit {
    override fun invoke(selected: Message) {
        // Published before any navigation.
        ChatLocateSync.publish(conversationId, selected.id)
        // When entry is "chat", no route is built.
        if (entry == "chat") {
            RouterManager.back()
            return
        }
        val type = conversationType.trim()
        val title = conversationTitle.trim()
        // A blank type or title cannot fill the route, so this falls back to back().
        if (type.isBlank() || title.isBlank()) {
            RouterManager.back()
        } else {
            // For example, " Team A " is trimmed and then encoded as "Team+A". conversationId goes
            // into the path unencoded.
            val encodedTitle = URLEncoder.encode(title, "UTF-8")
            val rawId = URLEncoder.encode(rawConversationId, "UTF-8")
            RouterManager.navigateReplacingCurrent(
                "pages/chat/$conversationId/$type/$encodedTitle?rawConversationId=$rawId",
            )
        }
    }
}
