/*
 * Resolves a picked user id to a mention member and passes it, with the current mention context's
 * start and end, to insertMention. The everyone id gets a member built on the spot with isAll set
 * and an empty subtitle and avatar. Any other id must already be in the view model's
 * mentionMembers.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

internal class MentionSelectionHandler(
    private val viewModel: ChatViewModel,
    private val mentionContext: State<MentionContext?>,
    private val isGroupConversation: Boolean,
    private val contextMenuMessage: MutableState<Message?>,
    private val inputSelection: MutableState<TextRange>,
    private val selectedMentions: MutableState<List<GroupMentionMember>>,
    private val requestedSelection: MutableState<Int?>,
    private val inputFocusRequestSignal: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(userId: String) {
        // Without an active mention context there is no range to pass on, so the pick is ignored,
        // even for a valid id.
        val ctx = mentionContext.value ?: return
        // The SDK's special user id for mentioning everyone in the group
        val member = if (userId == "__kImSDK_MesssageAtALL__") {
            GroupMentionMember(
                userId = "__kImSDK_MesssageAtALL__",
                displayName = "所有人",
                subtitle = "",
                avatar = "",
                isAll = true,
            )
        } else {
            // An id missing from mentionMembers ends the call silently, with nothing inserted.
            viewModel.mentionMembers.find { it.userId == userId } ?: return
        }
        insertMention(
            isGroupConversation,
            viewModel,
            contextMenuMessage,
            inputSelection,
            selectedMentions,
            requestedSelection,
            inputFocusRequestSignal,
            member,
            ctx.start,
            ctx.end,
        )
    }
}
