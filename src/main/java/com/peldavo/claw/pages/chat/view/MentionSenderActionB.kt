/*
 * Inserts a mention of a message's sender into the composer. The sender's mention member comes
 * from findMentionMemberForSender, keyed by the message's sender id and falling back to the
 * supplied group member. The member is then passed to insertMention. The MutableState fields go
 * through unchanged, so insertMention's edits to selection, selected mentions, requested
 * selection, the focus signal and the context-menu message land in the caller's own holders.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class MentionSenderActionB(
    private val displayMessage: Message,
    private val groupMember: GroupMember?,
    private val viewModel: ChatViewModel,
    private val isGroupConversation: Boolean,
    private val contextMenuMessageState: MutableState<Message?>,
    private val inputSelectionState: MutableState<TextRange>,
    private val selectedMentionsState: MutableState<List<GroupMentionMember>>,
    private val requestedSelectionState: MutableState<Int?>,
    private val inputFocusRequestSignalState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        mentionSender()
    }

    private fun mentionSender() {
        // When no member is found, insertMention is never called and the composer state is left
        // untouched.
        findMentionMemberForSender(
            viewModel = viewModel,
            senderUserId = displayMessage.senderUserId,
            fallbackMember = groupMember
        )?.let { member ->
            insertMention(
                isGroupConversation = isGroupConversation,
                viewModel = viewModel,
                contextMenuMessageState = contextMenuMessageState,
                inputSelectionState = inputSelectionState,
                selectedMentionsState = selectedMentionsState,
                requestedSelectionState = requestedSelectionState,
                inputFocusRequestSignalState = inputFocusRequestSignalState,
                member = member
            )
        }
    }
}
