/*
 * Builds the rows of the conversation list inside a LazyColumn. ConversationListEntriesContent
 * holds the precomputed entries, the friend lookup, the team-group sets and the
 * system-notification summary, and when invoked passes them to conversationEntriesItems along with
 * handlers wired to the view model and the pending-delete state. After those rows it adds an
 * empty-state hint if the view model has no conversations. ConversationEmptyHint renders that hint
 * text.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel
import com.peldavo.claw.pages.friends.model.Friend

/**
 * Except for viewModel, which is read at invoke time, the inputs are fixed at construction, so
 * changed data needs a new instance.
 */
internal class ConversationListEntriesContent(
    private val listEntries: List<ConversationListEntry>,
    private val friendByNormalizedId: Map<String, Friend>,
    private val teamGroupConversationIds: Set<String>,
    private val teamGroupNames: Set<String>,
    private val systemNotificationSubtitle: String,
    private val systemNotificationUnreadCount: Int,
    private val viewModel: ConversationListViewModel,
    private val pendingDeleteConversation: MutableState<Conversation?>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // New handler objects are created on each invoke; the literal true is passed by position,
        // so its meaning comes from the conversationEntriesItems signature.
        lazyColumn.conversationEntriesItems(
            listEntries,
            friendByNormalizedId,
            teamGroupConversationIds,
            teamGroupNames,
            systemNotificationSubtitle,
            systemNotificationUnreadCount,
            true,
            ConversationListSystemNotificationsOpener(viewModel),
            ConversationDeleteRequester(pendingDeleteConversation),
            ConversationEntryClickHandler(viewModel),
            viewModel::togglePinned,
            viewModel::toggleMuted,
        )
        // 会话列表空状态：提示用户如何创建群聊。
        if (viewModel.conversations.isEmpty()) {
            // The check reads viewModel.conversations, not listEntries, so the hint depends only
            // on the conversation data; the fixed key keeps it a separate lazy item.
            lazyColumn.item(
                key = "conversation_empty_hint",
            ) {
                ConversationEmptyHint()
            }
        }
    }
}

@Composable
internal fun ConversationEmptyHint() {
    // The padding is start 72, top 32, end 24 and bottom 0 dp, and the text spans the full width.
    Text(
        UiText.ConversationCreateGroupHint.resolveText(),
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(72.dp, 32.dp, 24.dp, 0.dp),
        fontSize = 28.sp,
        color = UniClawDesignSpec.Colors.textSecondary,
    )
}
