/*
 * Quotes a message from the context menu and, in group chats, adds an @-mention of its sender to
 * the input. The view model gets the quote first. The sender is then looked up among group members
 * to resolve a mention member, which is either inserted through insertMention with the shared
 * selection and focus states or, if already typed, only moved in the selected-mention list. The
 * menu state is cleared at the end in every case.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

internal class QuoteMessageAction(
    private val viewModel: ChatViewModel,
    private val selectedMessage: Message,
    private val isGroupConversation: Boolean,
    private val contextMenuMessage: MutableState<Message?>,
    private val inputSelection: MutableState<TextRange>,
    private val selectedMentions: MutableState<List<GroupMentionMember>>,
    private val requestedSelection: MutableState<Int?>,
    private val inputFocusRequestSignal: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        viewModel.quoteMessage(selectedMessage)
        // The current user's own messages get no mention, and one-to-one chats never get one.
        if (isGroupConversation && selectedMessage.sender != MessageSenderType.USER) {
            val member = findGroupMemberBySenderUserId(
                viewModel.groupMembers,
                selectedMessage.senderUserId
            )
            val mentionMember = findMentionMemberForSender(
                viewModel,
                selectedMessage.senderUserId,
                member
            )
            if (mentionMember != null) {
                val mentionToken = "@${mentionMember.displayName}"
                // For example, a member named Ann gives "@Ann"; if the input already contains it,
                // no second copy is inserted.
                if (!viewModel.state.inputText.contains(mentionToken)) {
                    insertMention(
                        isGroupConversation,
                        viewModel,
                        contextMenuMessage,
                        inputSelection,
                        selectedMentions,
                        requestedSelection,
                        inputFocusRequestSignal,
                        mentionMember,
                        0,
                        0
                    )
                } else {
                    // Mention text already present: keep a single entry for this member at the end.
                    selectedMentions.value = selectedMentions.value
                        .filterNot { it.userId == mentionMember.userId } + mentionMember
                }
            }
        }
        contextMenuMessage.value = null
    }
}
