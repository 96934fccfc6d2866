/*
 * Builds the send callback by capturing the group flag, the view model and every composer state
 * holder, then passing them in a fixed order to sendCurrentMessage each time it fires. The holders
 * themselves are passed, not their values.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

internal fun SendCurrentMessageAction(
    isGroupConversation: Boolean,
    viewModel: ChatViewModel,
    pendingMediaDrafts: MutableState<List<LocalMediaDraft>>,
    pendingFileDrafts: MutableState<List<PendingFileDraft>>,
    selectedMentions: MutableState<List<GroupMentionMember>>,
    requestedSelection: MutableState<Int?>,
    inputSelection: MutableState<TextRange>
): () -> Unit =
    {
        sendCurrentMessage(
            isGroupConversation,
            viewModel,
            pendingMediaDrafts,
            pendingFileDrafts,
            selectedMentions,
            requestedSelection,
            inputSelection,
        )
    }
