/*
 * Builds the chat message list each time the lazy list scope is filled. It reads the current
 * rendered message items and emits one keyed lazy item per entry, drawn by
 * ChatScreenItemsIndexedContent. It then appends one thinking-indicator row, but only when the
 * work-progress entry is enabled and the view model reports work in progress. Conversation flags
 * and shared Compose state holders come in through the constructor and are passed on unchanged, so
 * the rows read and write the same state objects as the screen.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember

/**
 * Being a plain (LazyListScope) -> Unit, an instance can be handed straight to a lazy list as its
 * content; writes to the MutableState fields made by rows land in state that the screen owns.
 */
internal class ChatScreenLazyListContent(
    private val viewModel: ChatViewModel,
    private val renderedMessageItems: State<List<ChatRenderMessageItem>>,
    private val isPeerLobsterConversation: Boolean,
    private val conversationId: String,
    private val rawConversationId: String,
    private val isGroupConversation: Boolean,
    private val effectiveAiDisclaimerVisible: State<Boolean>,
    private val voiceTranscriptStates: MutableState<Map<String, VoiceTranscriptUiState>>,
    private val textToSpeechStates: MutableState<Map<String, TextToSpeechUiState>>,
    private val forwardSelectedMessageIds: MutableState<Set<String>>,
    private val isGroupAccessRestricted: Boolean,
    private val userAvatarLabel: String,
    private val previewingMediaId: MutableState<String?>,
    private val animatedImageLoader: ImageLoader,
    private val contextMenuMessage: MutableState<Message?>,
    private val inputSelection: MutableState<TextRange>,
    private val selectedMentions: MutableState<List<GroupMentionMember>>,
    private val requestedSelection: MutableState<Int?>,
    private val inputFocusRequestSignal: MutableState<Int>,
    private val currentUserMentionLabels: State<Set<String>>,
    private val highlightedMessageId: MutableState<String?>,
    private val repliesByQuotedMessageId: State<Map<String, List<Message>>>,
    private val pendingQuotedLocateMessageId: MutableState<String?>,
    private val replyListTargetMessageId: MutableState<String?>,
    private val showReEditReplaceConfirm: MutableState<Boolean>,
    private val context: Context,
    private val contextMenuAnchorOffset: MutableState<IntOffset>,
    private val contextMenuAnchorSize: MutableState<IntSize>,
    private val forwardSelectingMessages: MutableState<Boolean>,
    private val showWorkProgressEntry: State<Boolean>,
    private val showWorkProgressPopup: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // The list is read once into a local, so the count, key and contentType lambdas all index
        // the same snapshot; a later change is picked up on the next invoke.
        val messageItems = renderedMessageItems.value
        lazyListScope.items(
            count = messageItems.size,
            key = { index -> ChatScreenItemKey(index, messageItems[index]) },
            contentType = { index -> messageItems[index]; null },
            itemContent = ChatScreenItemsIndexedContent(
                messageItems,
                viewModel,
                isPeerLobsterConversation,
                conversationId,
                rawConversationId,
                isGroupConversation,
                effectiveAiDisclaimerVisible,
                voiceTranscriptStates,
                textToSpeechStates,
                forwardSelectedMessageIds,
                isGroupAccessRestricted,
                userAvatarLabel,
                previewingMediaId,
                animatedImageLoader,
                contextMenuMessage,
                inputSelection,
                selectedMentions,
                requestedSelection,
                inputFocusRequestSignal,
                currentUserMentionLabels,
                highlightedMessageId,
                repliesByQuotedMessageId,
                pendingQuotedLocateMessageId,
                replyListTargetMessageId,
                showReEditReplaceConfirm,
                context,
                contextMenuAnchorOffset,
                contextMenuAnchorSize,
                forwardSelectingMessages
            )
        )
        // Both the screen-level toggle and the view model's in-progress flag must be true; the row
        // goes after every message, so it is always last.
        if (showWorkProgressEntry.value && viewModel.lobsterWorkInProgress) {
            lazyListScope.item(key = "lobster_work_thinking_indicator") {
                ThinkingMessageRow(
                    viewModel.state.peerAvatar,
                    viewModel.state.title,
                    WorkProgressPopupToggle(showWorkProgressPopup),
                    Modifier.padding(top = if (renderedMessageItems.value.isEmpty()) 16.dp else 6.dp)
                )
            }
        }
    }
}
