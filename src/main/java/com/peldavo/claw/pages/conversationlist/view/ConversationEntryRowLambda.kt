/*
 * Holds one conversation, its two display flags and a click callback. When invoked during
 * composition, it renders a ConversationRow with a remembered no-argument click handler.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.peldavo.claw.pages.conversationlist.model.Conversation

internal class ConversationEntryRowLambda(
    private val conversation: Conversation,
    private val isPersonalUserConversation: Boolean,
    private val isTeamGroupConversation: Boolean,
    private val onConversationClick: (Conversation) -> Unit,
) {
    /**
     * This can only be called from a composable context, because it uses remember and emits UI.
     */
    @Composable
    operator fun invoke() {
        // Keep the click handler stable until the callback or conversation changes.
        val onClick: () -> Unit = remember(onConversationClick, conversation) {
            { onConversationClick(conversation) }
        }
        // The flags pass through unchanged. Only the click is wrapped, so tapping the row reports
        // this conversation to onConversationClick.
        ConversationRow(
            conversation,
            isPersonalUserConversation,
            isTeamGroupConversation,
            onClick,
        )
    }
}
