/*
 * Builds the long-press menu for one chat message by wrapping MessageContextMenu in a Box whose
 * layout callback goes to MeasureContextMenuSizeAction along with contextMenuPopupSize. It creates
 * one callable object per menu entry, each holding the pressed message plus the screen's
 * MutableState holders and ChatViewModel it needs. Each action class defined here does its work by
 * writing those states or calling the view model, then sets contextMenuMessage to null as its last
 * step. Voice-transcript and text-to-speech handlers are null when the message does not qualify.
 * Their current on/off state is read from maps keyed by message id.
 */
package com.peldavo.claw.pages.chat.view

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import kotlinx.coroutines.CoroutineScope

    // Popup content for the long-pressed message; reports its measured size so the popup can be placed.
    @Composable
    internal fun MessageContextMenuContent(
        contextMenuPopupSize: MutableState<IntSize>,
        selectedMessage: Message,
        density: Density,
        showMenuBelow: Boolean,
        clipboardManager: ClipboardManager,
        copyText: String,
        contextMenuMessage: MutableState<Message?>,
        viewModel: ChatViewModel,
        isGroupConversation: Boolean,
        inputSelection: MutableState<TextRange>,
        selectedMentions: MutableState<List<GroupMentionMember>>,
        requestedSelection: MutableState<Int?>,
        inputFocusRequestSignal: MutableState<Int>,
        forwardingSourceMessages: MutableState<List<Message>>,
        forwardingSourceMerged: MutableState<Boolean>,
        forwardSelectingMessages: MutableState<Boolean>,
        forwardSelectedMessageIds: MutableState<Set<String>>,
        screenScope: CoroutineScope,
        voiceTranscriptStates: MutableState<Map<String, VoiceTranscriptUiState>>,
        context: Context,
        textToSpeechStates: MutableState<Map<String, TextToSpeechUiState>>,
        arrowCenterPx: Int,
    ) {
        // onGloballyPositioned runs after layout, so any size this Box reports is known only once
        // the menu has been laid out at least once.
        Box(
            modifier = Modifier.onGloballyPositioned(MeasureContextMenuSizeAction(contextMenuPopupSize))
        ) {
            // The handlers are rebuilt on each recomposition; the action classes below keep no
            // state of their own beyond references to the shared holders.
            val onCopy =
                CopyMessageAction(clipboardManager, copyText, contextMenuMessage)
            val onReply =
                QuoteMessageAction(
                    viewModel,
                    selectedMessage,
                    isGroupConversation,
                    contextMenuMessage,
                    inputSelection,
                    selectedMentions,
                    requestedSelection,
                    inputFocusRequestSignal
                )
            val onForward =
                ForwardMessageAction(
                    selectedMessage,
                    viewModel,
                    forwardingSourceMessages,
                    forwardingSourceMerged,
                    forwardSelectingMessages,
                    forwardSelectedMessageIds,
                    contextMenuMessage
                )
            val onSelectMore =
                SelectMoreMessagesAction(
                    selectedMessage,
                    viewModel,
                    forwardSelectingMessages,
                    forwardSelectedMessageIds,
                    contextMenuMessage
                )
            val onDeleteLocal = DeleteLocalMessageAction(viewModel, selectedMessage, contextMenuMessage)
            val onRetract = RetractMessageAction(viewModel, selectedMessage, contextMenuMessage)
            // Voice transcription is only offered for voice messages
            val onVoiceTranscript: (() -> Unit)? =
                if (selectedMessage.type == MessageType.VOICE) {
                    ToggleVoiceTranscriptAction(
                        selectedMessage,
                        screenScope,
                        voiceTranscriptStates,
                        viewModel,
                        context,
                        contextMenuMessage
                    )
                } else {
                    // A null handler here marks the transcript entry as not applicable to this
                    // message.
                    null
                }
            // Text-to-speech is only offered for non-blank text messages
            val onTextToSpeech: (() -> Unit)? =
                if (selectedMessage.type == MessageType.TEXT && selectedMessage.content.isNotBlank()) {
                    ToggleTextToSpeechAction(
                        selectedMessage,
                        screenScope,
                        textToSpeechStates,
                        context,
                        viewModel,
                        contextMenuMessage
                    )
                } else {
                    null
                }
            // Example: if voiceTranscriptStates maps "m1" to a state with visible true and the
            // message id is "m1", this is true; a missing entry yields null, and null == true
            // gives false.
            val voiceTranscriptVisible = voiceTranscriptStates.value[selectedMessage.id]?.visible == true
            val textToSpeechVisible = textToSpeechStates.value[selectedMessage.id]?.visible == true
            // Arguments are positional, so they must follow MessageContextMenu's parameter order
            // exactly; arrowCenterPx is turned into dp with the screen density, e.g. 300 px at
            // density 2.0 gives 150 dp.
            MessageContextMenu(
                selectedMessage,
                true,
                onCopy,
                onReply,
                onForward,
                onSelectMore,
                onDeleteLocal,
                onRetract,
                onVoiceTranscript,
                onTextToSpeech,
                voiceTranscriptVisible,
                textToSpeechVisible,
                with(density) { arrowCenterPx.toDp() },
                showMenuBelow
            )
        }
    }

    /**
     * Forwards only the pressed message: the four forwarding states are handed to
     * openForwardPickerForMessage together with selectedMessage, and then the menu closes.
     */
    internal class ForwardMessageAction(
        private val selectedMessage: Message,
        private val viewModel: ChatViewModel,
        private val forwardingSourceMessages: MutableState<List<Message>>,
        private val forwardingSourceMerged: MutableState<Boolean>,
        private val forwardSelectingMessages: MutableState<Boolean>,
        private val forwardSelectedMessageIds: MutableState<Set<String>>,
        private val contextMenuMessage: MutableState<Message?>,
    ) : Function0<Unit> {
        override fun invoke() {
            openForwardPickerForMessage(
                viewModel,
                forwardingSourceMessages,
                forwardingSourceMerged,
                forwardSelectingMessages,
                forwardSelectedMessageIds,
                selectedMessage
            )
            // Setting contextMenuMessage to null closes the popup; every action class in this file
            // does this after its own work is done.
            this.contextMenuMessage.value = null
        }
    }

    // Enters multi-select mode with the pressed message preselected
    internal class SelectMoreMessagesAction(
        private val selectedMessage: Message,
        private val viewModel: ChatViewModel,
        private val forwardSelectingMessages: MutableState<Boolean>,
        private val forwardSelectedMessageIds: MutableState<Set<String>>,
        private val contextMenuMessage: MutableState<Message?>,
    ) : Function0<Unit> {
        override fun invoke() {
            this.forwardSelectingMessages.value = true
            // Replaces any earlier selection with a set holding just this id, so ids from a
            // previous selection do not carry over.
            this.forwardSelectedMessageIds.value = setOf(selectedMessage.id)
            // Asks the view model for forward target conversations while the user is still picking
            // messages.
            viewModel.ensureForwardConversationsLoaded()
            this.contextMenuMessage.value = null
        }
    }

    internal class DeleteLocalMessageAction(
        private val viewModel: ChatViewModel,
        private val selectedMessage: Message,
        private val contextMenuMessage: MutableState<Message?>,
    ) : Function0<Unit> {
        override fun invoke() {
            // Only the message id is passed; what gets removed is decided by deleteLocalMessage.
            viewModel.deleteLocalMessage(selectedMessage.id)
            this.contextMenuMessage.value = null
        }
    }

    internal class RetractMessageAction(
        private val viewModel: ChatViewModel,
        private val selectedMessage: Message,
        private val contextMenuMessage: MutableState<Message?>,
    ) : Function0<Unit> {
        override fun invoke() {
            // No check of sender or message age happens here before calling retractMessage.
            viewModel.retractMessage(selectedMessage.id)
            this.contextMenuMessage.value = null
        }
    }

    internal class ToggleVoiceTranscriptAction(
        private val selectedMessage: Message,
        private val screenScope: CoroutineScope,
        private val voiceTranscriptStates: MutableState<Map<String, VoiceTranscriptUiState>>,
        private val viewModel: ChatViewModel,
        private val context: Context,
        private val contextMenuMessage: MutableState<Message?>,
    ) : Function0<Unit> {
        override fun invoke() {
            // The popup is dismissed right after this returns, so toggleVoiceTranscript is given
            // screenScope instead of anything tied to the popup.
            toggleVoiceTranscript(screenScope, voiceTranscriptStates, viewModel, context, selectedMessage)
            this.contextMenuMessage.value = null
        }
    }

    internal class ToggleTextToSpeechAction(
        private val selectedMessage: Message,
        private val screenScope: CoroutineScope,
        private val textToSpeechStates: MutableState<Map<String, TextToSpeechUiState>>,
        private val context: Context,
        private val viewModel: ChatViewModel,
        private val contextMenuMessage: MutableState<Message?>,
    ) : Function0<Unit> {
        override fun invoke() {
            // As with the transcript toggle, the screen's scope is passed because the popup closes
            // immediately afterwards.
            toggleTextToSpeech(screenScope, textToSpeechStates, context, viewModel, selectedMessage)
            this.contextMenuMessage.value = null
        }
    }
