/*
 * Renders one chat message segment as a Compose row, choosing a team card, a single-agent work
 * card or a general message bubble from the data it was built with. The class captures everything
 * at construction and, when invoked as a composable, reads the ChatViewModel and shared state
 * holders to fill in avatars, names and flags. User actions are wired as small callable objects
 * that write back to those same holders, such as the context menu target, input selection,
 * highlighted message and reply list target. Two messages are kept apart: displayMessage supplies
 * sender and content, while segmentMessage keys per-segment actions like highlighting, replies,
 * retry and re-edit.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import coil.ImageLoader

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.TeamCardPayload
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupMember

import android.content.Context

/**
 * Each field is either a value fixed for this render or a state holder owned by the caller, so two
 * instances given the same holders act on the same UI state.
 */
internal class RenderMessageContentLambda(
    private val teamCardPayload: TeamCardPayload?,
    private val groupMember: GroupMember?,
    private val displayMessage: Message,
    private val viewModel: ChatViewModel,
    private val incomingSenderName: String,
    private val showMessageAiGeneratedDisclaimer: Boolean,
    private val openIncomingProfile: () -> Unit,
    private val isGroupAccessRestricted: Boolean,
    private val singleAgentWorkLines: List<String>,
    private val segmentMessage: Message,
    private val isGroupLobsterSender: Boolean,
    private val isPeerLobsterConversation: Boolean,
    private val isFirstSegment: Boolean,
    private val voiceTranscriptState: VoiceTranscriptUiState,
    private val textToSpeechState: TextToSpeechUiState,
    private val renderItem: ChatRenderMessageItem,
    private val userAvatarLabel: String,
    private val quotedSenderName: String,
    private val showPeerAiBadge: Boolean,
    private val peerAiBadgeOwn: Boolean,
    private val previewingMediaIdState: MutableState<String?>,
    private val animatedImageLoader: ImageLoader,
    private val isGroupConversation: Boolean,
    private val contextMenuMessageState: MutableState<Message?>,
    private val inputSelectionState: MutableState<TextRange>,
    private val selectedMentionsState: MutableState<List<GroupMentionMember>>,
    private val requestedSelectionState: MutableState<Int?>,
    private val inputFocusRequestSignalState: MutableState<Int>,
    private val currentUserMentionLabelsState: State<Set<String>>,
    private val highlightedMessageIdState: MutableState<String?>,
    private val conversationId: String,
    private val repliesByQuotedMessageIdState: State<Map<String, List<Message>>>,
    private val pendingQuotedLocateMessageIdState: MutableState<String?>,
    private val replyListTargetMessageIdState: MutableState<String?>,
    private val showReEditReplaceConfirmState: MutableState<Boolean>,
    private val context: Context,
    private val messageWindowOffsetState: MutableState<IntOffset>,
    private val contextMenuAnchorOffsetState: MutableState<IntOffset>,
    private val messageSizeState: MutableState<IntSize>,
    private val contextMenuAnchorSizeState: MutableState<IntSize>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The branches are checked in order, so a message with a team card payload is shown as a
        // team card even if work lines are also present; the general bubble renders only when both
        // are absent.
        if (teamCardPayload != null) {
            TeamCardMessageRow(
                payload = teamCardPayload,
                avatarUrl = groupMemberAvatarUrl(
                    member = groupMember,
                    senderUserId = displayMessage.senderUserId,
                    friendDirectory = viewModel.friendDirectory,
                    senderAvatar = displayMessage.senderAvatar,
                ),
                senderName = incomingSenderName.ifBlank { displayMessage.senderUserId },
                headerSenderName = incomingSenderName,
                showAiGeneratedDisclaimer = showMessageAiGeneratedDisclaimer,
                enabled = viewModel.submittedTeamCardMessageIds.contains(displayMessage.id),
                onRespond = TeamCardSubmitter(
                    viewModel = viewModel,
                    displayMessage = displayMessage,
                ),
                onOpenSenderProfile = openIncomingProfile,
                onMentionSender = if (
                    viewModel.state.conversationType == ConversationType.GROUP &&
                    displayMessage.sender != MessageSenderType.USER &&
                    !isGroupAccessRestricted
                ) {
                    {
                        // The mention action is built and run inside the tap callback, so a new
                        // instance is made on each tap; it is offered only in group conversations,
                        // for senders other than the user, and when group access is not
                        // restricted.
                        MentionSenderActionA(
                            displayMessage = displayMessage,
                            groupMember = groupMember,
                            viewModel = viewModel,
                            isGroupConversation = isGroupConversation,
                            contextMenuMessageState = contextMenuMessageState,
                            inputSelectionState = inputSelectionState,
                            selectedMentionsState = selectedMentionsState,
                            requestedSelectionState = requestedSelectionState,
                            inputFocusRequestSignalState = inputFocusRequestSignalState,
                        ).invoke()
                    }
                } else {
                    // A null callback is how the row learns there is no mention action: non-group
                    // conversations, the user's own messages and restricted groups.
                    null
                },
            )
        } else if (singleAgentWorkLines.isNotEmpty()) {
            // Unlike the team card, the header name here falls back to the conversation title when
            // the sender name is blank, so an empty incomingSenderName with title "Ops" gives the
            // header "Ops".
            SingleAgentWorkCardMessageRow(
                avatarUrl = groupMemberAvatarUrl(
                    member = groupMember,
                    senderUserId = displayMessage.senderUserId,
                    friendDirectory = viewModel.friendDirectory,
                    senderAvatar = displayMessage.senderAvatar,
                ),
                senderName = incomingSenderName.ifBlank { displayMessage.senderUserId },
                headerSenderName = incomingSenderName.ifBlank { viewModel.state.title },
                lines = singleAgentWorkLines,
                showAiGeneratedDisclaimer = showMessageAiGeneratedDisclaimer,
                onOpenSenderProfile = openIncomingProfile,
                onMentionSender = if (
                    viewModel.state.conversationType == ConversationType.GROUP &&
                    displayMessage.sender != MessageSenderType.USER &&
                    !isGroupAccessRestricted
                ) {
                    {
                        MentionSenderActionB(
                            displayMessage = displayMessage,
                            groupMember = groupMember,
                            viewModel = viewModel,
                            isGroupConversation = isGroupConversation,
                            contextMenuMessageState = contextMenuMessageState,
                            inputSelectionState = inputSelectionState,
                            selectedMentionsState = selectedMentionsState,
                            requestedSelectionState = requestedSelectionState,
                            inputFocusRequestSignalState = inputFocusRequestSignalState,
                        ).invoke()
                    }
                } else {
                    null
                },
            )
        } else {
            // Reading a State's value during composition subscribes this composable, so a change
            // to the current user's mention labels recomposes the bubble.
            val currentUserAvatarUrl = viewModel.state.userAvatar
            val currentUserMentionLabels = currentUserMentionLabelsState.value
            // Every mention member's display name plus one fixed literal label, collected into a
            // set, so two members sharing a display name yield a single label.
            val senderMentionLabels = (
                viewModel.mentionMembers.map(GroupMentionMember::displayName).toSet() +
                    "所有人"
                )
            // Reply count, re-edit, text to speech, retry and the incoming avatar and meta apply
            // only to the first segment, and highlighting compares against segmentMessage's id.
            // Re-edit also needs segmentMessage to be the view model's re-edit source, non-null
            // re-edit text, and reEditExpireAt at most 0, meaning no expiry, or still in the
            // future: an expiry of 0 always allows it, a past timestamp never does.
            MessageBubble(
                message = displayMessage,
                userAvatarUrl = currentUserAvatarUrl,
                userAvatarLabel = userAvatarLabel,
                peerAvatarUrl = when (viewModel.state.conversationType) {
                    // In groups the avatar is resolved per sender from the member, friend
                    // directory and message avatar, since senders differ; in a lobster
                    // conversation there is one peer, so the conversation's peer avatar is used.
                    ConversationType.GROUP -> groupMemberAvatarUrl(
                        member = groupMember,
                        senderUserId = displayMessage.senderUserId,
                        friendDirectory = viewModel.friendDirectory,
                        senderAvatar = displayMessage.senderAvatar,
                    )

                    ConversationType.LOBSTER -> viewModel.state.peerAvatar
                },
                peerAvatarLabel = when (viewModel.state.conversationType) {
                    ConversationType.GROUP -> incomingSenderName.ifBlank { displayMessage.senderUserId }
                    ConversationType.LOBSTER -> viewModel.state.title
                },
                incomingSenderName = when (viewModel.state.conversationType) {
                    // Group names fall back from incomingSenderName to the message's display name
                    // and then to the sender id, so blank values for both names show the raw user
                    // id; the lobster branch tries the conversation title first instead.
                    ConversationType.GROUP -> incomingSenderName.ifBlank {
                        displayMessage.senderDisplayName.ifBlank { displayMessage.senderUserId }
                    }
                    ConversationType.LOBSTER -> viewModel.state.title.ifBlank {
                        displayMessage.senderDisplayName.ifBlank { displayMessage.senderUserId }
                    }
                },
                quotedSenderName = quotedSenderName,
                showPeerAiBadge = showPeerAiBadge,
                peerAiBadgeOwn = peerAiBadgeOwn,
                highlighted = highlightedMessageIdState.value == segmentMessage.id,
                onPeerAvatarClick = openIncomingProfile,
                onPeerAvatarLongClick = if (
                    viewModel.state.conversationType == ConversationType.GROUP &&
                    displayMessage.sender != MessageSenderType.USER &&
                    !isGroupAccessRestricted
                ) {
                    // Here the action object itself is the long-press callback rather than being
                    // wrapped in a lambda, so one instance is made each time this composes and
                    // reused for every long press until the next recomposition.
                    MentionSenderActionC(
                        displayMessage = displayMessage,
                        groupMember = groupMember,
                        viewModel = viewModel,
                        isGroupConversation = isGroupConversation,
                        contextMenuMessageState = contextMenuMessageState,
                        inputSelectionState = inputSelectionState,
                        selectedMentionsState = selectedMentionsState,
                        requestedSelectionState = requestedSelectionState,
                        inputFocusRequestSignalState = inputFocusRequestSignalState,
                    )
                } else {
                    null
                },
                // Created once per composition slot; the callback only writes to the state it holds.
                onQuotedMessageClick = remember { QuotedMessageLocator(pendingQuotedLocateMessageIdState) },
                // Mentions open the member's profile in group conversations only.
                onMentionClick = if (viewModel.state.conversationType == ConversationType.GROUP) {
                    // Built only for groups; in a lobster conversation the null callback leaves
                    // mention labels without a click action.
                    MentionLookupHandler(viewModel, incomingSenderName, displayMessage, groupMember, conversationId)
                } else {
                    null
                },
                peerIsLobster = when (viewModel.state.conversationType) {
                    // The lobster flag is per sender in groups and per conversation otherwise,
                    // matching how the avatar and name are chosen above.
                    ConversationType.GROUP -> isGroupLobsterSender
                    ConversationType.LOBSTER -> isPeerLobsterConversation
                },
                replyCount = if (isFirstSegment) {
                    // Only the first segment shows a count, taken from the replies grouped under
                    // its id; an id with no entry gives 0, as do later segments, so three replies
                    // quoting "m1" show 3 on that first segment.
                    repliesByQuotedMessageIdState.value[segmentMessage.id]?.size ?: 0
                } else 0,
                onReplyCountClick = ReplyThreadOpener(viewModel, segmentMessage, replyListTargetMessageIdState),
                canReEdit = isFirstSegment &&
                    segmentMessage.id == viewModel.reEditSourceMessageId &&
                    viewModel.reEditText != null &&
                    (viewModel.reEditExpireAt <= 0L || viewModel.reEditExpireAt > System.currentTimeMillis()),
                onReEditClick = ReEditTextHandler(viewModel, showReEditReplaceConfirmState),
                onFileClick = FileMessageOpener(context),
                voiceTranscriptVisible = voiceTranscriptState.visible,
                voiceTranscriptLoading = voiceTranscriptState.loading,
                voiceTranscriptText = voiceTranscriptState.text,
                textToSpeechVisible = isFirstSegment && textToSpeechState.visible,
                textToSpeechLoading = isFirstSegment && textToSpeechState.loading,
                textToSpeechVoiceMeta = if (isFirstSegment) textToSpeechState.voiceMeta else null,
                textToSpeechStatusText = if (isFirstSegment) textToSpeechState.statusText else "",
                showAiGeneratedDisclaimer = showMessageAiGeneratedDisclaimer,
                // Keyed on the state holder, so a new callback is made only when a different
                // holder is passed in; images and videos write the same state.
                onImageClick = remember(previewingMediaIdState) { PreviewMessageSelector(previewingMediaIdState) },
                onVideoClick = remember(previewingMediaIdState) { PreviewMessageSelector2(previewingMediaIdState) },
                showSystemIcon = displayMessage.type == MessageType.SYSTEM,
                onRetry = RetryMessageAction(viewModel, segmentMessage),
                canRetry = isFirstSegment && viewModel.canRetry(segmentMessage),
                onLongPress = MessageContextMenuAction(
                    displayMessage,
                    segmentMessage,
                    contextMenuMessageState,
                    messageWindowOffsetState,
                    contextMenuAnchorOffsetState,
                    messageSizeState,
                    contextMenuAnchorSizeState,
                ),
                onForwardRecordClick = ForwardRecordNavigation(displayMessage),
                onArtifactShareClick = ArtifactShareNavigation(context),
                selfMentionLabels = currentUserMentionLabels,
                mentionLabels = senderMentionLabels,
                imageLoader = animatedImageLoader,
                showIncomingAvatar = isFirstSegment,
                showIncomingMeta = isFirstSegment,
            )
        }
    }
}
