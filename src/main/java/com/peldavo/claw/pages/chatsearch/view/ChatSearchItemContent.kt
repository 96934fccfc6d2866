/*
 * Draws one chat search result inside a lazy list item. The constructor holds the shown messages,
 * the keyword, three per-message resolvers (name, avatar, lobster flag) and the click handler.
 * Each call looks up a message by index, resolves its sender values and passes them to
 * SearchMessageRow.
 */
package com.peldavo.claw.pages.chatsearch.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.pages.chat.model.Message

internal class ChatSearchItemContent(
    private val items: List<Message>,
    private val keyword: String,
    private val senderNameResolver: (Message) -> String,
    private val senderAvatarResolver: (Message) -> String,
    private val senderLobsterResolver: (Message) -> Boolean,
    private val onMessageClick: (Message) -> Unit,
    private val messages: List<Message>,
) {
    // One search result row, followed by a divider unless it is the last row.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws for an index outside items, so the list must be sized from items.
        val message = items[index]
        SearchMessageRow(
            message,
            keyword,
            senderNameResolver(message),
            senderAvatarResolver(message),
            senderLobsterResolver(message),
            onMessageClick,
        )
        // The check uses messages, not items: with three messages, index 2 gets no divider.
        if (index != messages.lastIndex) {
            HorizontalDivider(
                thickness = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardItemDivider,
            )
        }
    }
}
