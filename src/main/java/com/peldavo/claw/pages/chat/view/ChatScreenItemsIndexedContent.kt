/*
 * Builds the per-index renderer that a lazy chat list calls for each item, turning one render
 * item, which is a segment of a possibly split message, into a bubble row. For the item it works
 * out the sender's group member, localized group system text, lobster styling and AI-disclaimer
 * flags, the quoted sender's name, and any team-card or work-item payload. All of that, plus the
 * shared screen state, goes into RenderMessageContentLambda. The bubble is then placed either in a
 * forward-selection row with an indicator column and a tap overlay, or in a plain padded box.
 * Per-message row offset and size state is remembered by source id and filled by a layout tracker
 * on the outer container.
 */
package com.peldavo.claw.pages.chat.view

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.model.parseTeamCardPayload
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Returns a lambda, not content: the lazy list invokes it with an index, and `items[it]` throws if
 * the index is out of range. `message` is the segment being drawn, while `source` is the whole
 * message. Voice transcript state, TTS state, forward selection and row position are all keyed by
 * `source.id`, so every segment of one message shares them.
 */
internal fun ChatScreenItemsIndexedContent(
    items: List<ChatRenderMessageItem>,
    viewModel: ChatViewModel,
    isPeerLobsterConversation: Boolean,
    conversationId: String,
    rawConversationId: String?,
    isGroupConversation: Boolean,
    effectiveAiDisclaimerVisible: State<Boolean>,
    voiceTranscriptStates: MutableState<Map<String, VoiceTranscriptUiState>>,
    textToSpeechStates: MutableState<Map<String, TextToSpeechUiState>>,
    forwardSelectedMessageIds: MutableState<Set<String>>,
    isGroupAccessRestricted: Boolean,
    userAvatarLabel: String,
    previewingMediaId: MutableState<String?>,
    animatedImageLoader: ImageLoader,
    contextMenuMessage: MutableState<Message?>,
    inputSelection: MutableState<TextRange>,
    selectedMentions: MutableState<List<GroupMentionMember>>,
    requestedSelection: MutableState<Int?>,
    inputFocusRequestSignal: MutableState<Int>,
    currentUserMentionLabels: State<Set<String>>,
    highlightedMessageId: MutableState<String?>,
    repliesByQuotedMessageId: State<Map<String, List<Message>>>,
    pendingQuotedLocateMessageId: MutableState<String?>,
    replyListTargetMessageId: MutableState<String?>,
    showReEditReplaceConfirm: MutableState<Boolean>,
    context: Context,
    contextMenuAnchorOffset: MutableState<IntOffset>,
    contextMenuAnchorSize: MutableState<IntSize>,
    forwardSelectingMessages: MutableState<Boolean>,
): @Composable LazyItemScope.(index: Int) -> Unit =
    {
        val item = items[it]
        val source = item.source
        // Render segments instead of the full source message
        val message = item.message
        val isFirstSegment = item.segmentIndex == 0

        val groupMember =
            if (viewModel.state.conversationType == ConversationType.GROUP) {
                // A member is looked up only in group conversations; in other kinds it is null.
                // Later steps handle a null member by falling back to the message's own sender id
                // and display name.
                findGroupMemberBySenderUserId(viewModel.groupMembers, source.senderUserId)
            } else {
                null
            }
        val displayMessage =
            if (
                viewModel.state.conversationType == ConversationType.GROUP &&
                    message.type == MessageType.SYSTEM
            ) {
                // Only group system messages are rewritten: their content is recomputed against
                // the member list, so text produced from member data can differ from the stored
                // content.
                val localizedContent =
                    resolveGroupSystemMessageContent(
                        message = message,
                        sender = groupMember,
                        members = viewModel.groupMembers,
                    )
                val senderDisplayName =
                    groupMemberDisplayName(
                        sender = groupMember,
                        fallbackUserId = message.senderUserId,
                        members = viewModel.groupMembers,
                        friends = viewModel.friendDirectory,
                        displayName = message.senderDisplayName,
                    )
                // If the resolved name is blank or equals the generic group-member fallback label,
                // the stored `senderDisplayName` is kept. For example, when the helper can only
                // produce the fallback text, `localizedSender` becomes the message's original
                // display name.
                val fallbackGroupMemberName = L10n.text(R.string.pages_chat_group_member_fallback)
                val localizedSender =
                    senderDisplayName.takeIf { it.isNotBlank() && it != fallbackGroupMemberName }
                        ?: message.senderDisplayName
                // When neither content nor sender changed, the original instance is returned, and
                // `copy` is only made when localization produced something different.
                if (localizedContent == message.content && localizedSender == message.senderDisplayName) {
                    message
                } else {
                    message.copy(
                        content = localizedContent,
                        senderDisplayName = localizedSender,
                    )
                }
            } else {
                message
            }
        val groupMemberIsLobster =
            viewModel.state.conversationType == ConversationType.GROUP &&
                (groupMember?.let { member ->
                    isLobsterGroupMember(
                        userType = member.userType,
                        userId = member.userId,
                    )
                } ?: isLobsterGroupMember(
                    userType = "",
                    userId = message.senderUserId,
                ))
        val lobsterBubbleStyle =
            when (viewModel.state.conversationType) {
                // In groups the lobster style follows whether the sender is a lobster member. With
                // no member record, the check runs with an empty user type and the message's
                // `senderUserId`. In lobster conversations it follows the peer flag for every
                // message, including the user's own.
                ConversationType.GROUP -> groupMemberIsLobster
                ConversationType.LOBSTER -> isPeerLobsterConversation
            }
        val aiDisclaimerForAssistantMessage =
            if (!effectiveAiDisclaimerVisible.value) {
                // If the effective disclaimer setting is off, no message in any conversation type
                // shows the AI-generated note.
                false
            } else {
                when (viewModel.state.conversationType) {
                    ConversationType.GROUP -> groupMemberIsLobster
                    // In lobster conversations only non-user messages get the disclaimer. In
                    // groups it depends solely on whether the sender is a lobster member.
                    ConversationType.LOBSTER ->
                        isPeerLobsterConversation && message.sender != MessageSenderType.USER
                }
            }
        val messageFromOwnedLobster =
            when (viewModel.state.conversationType) {
                // Both conditions must hold: the sender is a lobster member, and the member's
                // ownership check against the current auth user id, identity ids and lobster ids
                // returns true. A null member yields false through `== true`.
                ConversationType.GROUP ->
                    groupMemberIsLobster &&
                        groupMember?.isOwnedLobsterGroupMember(
                            ownerUserId = AuthState.userId(),
                            ownedUserIds = viewModel.currentUserIdentityIds,
                            ownedLobsterIds = viewModel.currentUserLobsterIds,
                        ) == true
                // In a lobster conversation a message counts as owned only when the peer is a
                // lobster and the conversation ids identify the current user's own lobster via
                // `AuthState.clawId()`.
                ConversationType.LOBSTER ->
                    isPeerLobsterConversation &&
                        isSelfLobsterConversation(conversationId, rawConversationId, AuthState.clawId())
            }

        val replyQuote = message.quotedMessage
        val replyQuoteSenderName =
            if (replyQuote == null) {
                ""
            } else {
                // The quote's sender name is resolved independently of this message's sender,
                // because the quoted author can be someone else. A missing quote gives an empty
                // string.
                when (viewModel.state.conversationType) {
                    ConversationType.GROUP ->
                        if (replyQuote.sender == MessageSenderType.USER) {
                            stringResource(R.string.pages_chat_sender_user)
                        } else {
                            // For a non-user quote in a group, the member is looked up by the
                            // quote's own `senderUserId`, falling back to that id and the quote's
                            // stored display name.
                            groupMemberDisplayName(
                                sender = findGroupMemberBySenderUserId(viewModel.groupMembers, replyQuote.senderUserId),
                                fallbackUserId = replyQuote.senderUserId,
                                members = viewModel.groupMembers,
                                friends = viewModel.friendDirectory,
                                displayName = replyQuote.senderDisplayName,
                            )
                        }
                    ConversationType.LOBSTER ->
                        if (replyQuote.sender == MessageSenderType.USER) {
                            stringResource(R.string.pages_chat_sender_user)
                        } else {
                            // In lobster conversations a non-user quote is named by the
                            // conversation title, or by the quoted sender id when the title is
                            // blank.
                            viewModel.state.title.ifBlank { replyQuote.senderUserId }
                        }
                }
            }

        val senderName =
            if (
                viewModel.state.conversationType == ConversationType.GROUP &&
                    message.sender != MessageSenderType.USER
            ) {
                // Only incoming group messages get a visible sender name. It is built from
                // `displayMessage`, so a localized system-message sender name flows through. Every
                // other case yields an empty string.
                groupMemberDisplayName(
                    sender = groupMember,
                    fallbackUserId = displayMessage.senderUserId,
                    members = viewModel.groupMembers,
                    friends = viewModel.friendDirectory,
                    displayName = displayMessage.senderDisplayName,
                )
            } else {
                ""
            }
        val onAssistantSenderClick =
            if (message.sender != MessageSenderType.USER) {
                // A sender-click handler exists only for non-user messages. For the user's own
                // messages this stays null and the bubble receives `NoOpAction` instead.
                when (viewModel.state.conversationType) {
                    ConversationType.GROUP ->
                        OpenGroupMemberProfile(groupMember, displayMessage, conversationId, viewModel)
                    ConversationType.LOBSTER ->
                        OpenConversationProfile(conversationId, viewModel, isPeerLobsterConversation)
                }
            } else {
                null
            }

        val voiceUi = voiceTranscriptStates.value[source.id] ?: VoiceTranscriptUiState()
        val ttsUi = textToSpeechStates.value[source.id] ?: TextToSpeechUiState()
        val groupTeamCard =
            if (
                isGroupConversation &&
                    message.type == MessageType.TEXT &&
                    message.sender != MessageSenderType.USER
            ) {
                // Team cards are parsed only from incoming text messages in group conversations.
                // Note that this uses the `isGroupConversation` parameter rather than the view
                // model's conversation type.
                parseTeamCardPayload(message.content)
            } else {
                null
            }
        val singleAgentWorkItems =
            if (
                !isGroupConversation &&
                    isPeerLobsterConversation &&
                    message.sender != MessageSenderType.USER &&
                    message.type == MessageType.TEXT
            ) {
                // Work items are parsed only for incoming text in one-to-one conversations with a
                // lobster peer; all other items get an empty list.
                parseSingleAgentWorkItems(message.content)
            } else {
                emptyList()
            }
        val rowOffset = remember(source.id) { mutableStateOf(IntOffset.Zero) }
        val rowSize = remember(source.id) { mutableStateOf(IntSize.Zero) }
        // Only allow selecting real messages (skip system notices). If a message is split, only its first segment is selectable.
        val isSelectableForForward =
            isFirstSegment && message.type != MessageType.SYSTEM
        val isForwardSelected = forwardSelectedMessageIds.value.contains(source.id)
        val bubbleRow: @Composable () -> Unit = {
            RenderMessageContentLambda(
                teamCardPayload = groupTeamCard,
                groupMember = groupMember,
                displayMessage = displayMessage,
                viewModel = viewModel,
                incomingSenderName = senderName,
                showMessageAiGeneratedDisclaimer = aiDisclaimerForAssistantMessage,
                openIncomingProfile = onAssistantSenderClick ?: NoOpAction,
                isGroupAccessRestricted = isGroupAccessRestricted,
                singleAgentWorkLines = singleAgentWorkItems,
                segmentMessage = source,
                isGroupLobsterSender = groupMemberIsLobster,
                isPeerLobsterConversation = isPeerLobsterConversation,
                isFirstSegment = isFirstSegment,
                voiceTranscriptState = voiceUi,
                textToSpeechState = ttsUi,
                renderItem = item,
                userAvatarLabel = userAvatarLabel,
                quotedSenderName = replyQuoteSenderName,
                showPeerAiBadge = lobsterBubbleStyle,
                peerAiBadgeOwn = messageFromOwnedLobster,
                previewingMediaIdState = previewingMediaId,
                animatedImageLoader = animatedImageLoader,
                isGroupConversation = isGroupConversation,
                contextMenuMessageState = contextMenuMessage,
                inputSelectionState = inputSelection,
                selectedMentionsState = selectedMentions,
                requestedSelectionState = requestedSelection,
                inputFocusRequestSignalState = inputFocusRequestSignal,
                currentUserMentionLabelsState = currentUserMentionLabels,
                highlightedMessageIdState = highlightedMessageId,
                conversationId = conversationId,
                repliesByQuotedMessageIdState = repliesByQuotedMessageId,
                pendingQuotedLocateMessageIdState = pendingQuotedLocateMessageId,
                replyListTargetMessageIdState = replyListTargetMessageId,
                showReEditReplaceConfirmState = showReEditReplaceConfirm,
                context = context,
                messageWindowOffsetState = rowOffset,
                contextMenuAnchorOffsetState = contextMenuAnchorOffset,
                messageSizeState = rowSize,
                contextMenuAnchorSizeState = contextMenuAnchorSize,
            ).invoke()
        }

        if (forwardSelectingMessages.value) {
            // Only selected rows get the selection background; unselected rows stay transparent,
            // so the list looks unchanged apart from the indicator column.
            val selectedBg =
                if (isForwardSelected) {
                    UniClawDesignSpec.Colors.chatMessageSelectionBg
                } else {
                    Color.Transparent
                }
            // The first segment of a message gets 16.dp of space above it, and later segments of
            // the same message use the design spec's `messageGap`.
            val optionAreaTopPadding = if (isFirstSegment) 16.dp else UniClawDesignSpec.Spacing.messageGap
            // Does nothing for rows that cannot be selected.
            val toggleForwardSelection = ToggleForwardSelectionLambda(isSelectableForForward, isForwardSelected, source, forwardSelectedMessageIds)
            // The tracker is remembered against the two state objects, which are themselves keyed
            // by `source.id`. It is therefore rebuilt only when the row starts showing a different
            // message. It writes the row's window position and size that the bubble receives as
            // `messageWindowOffsetState` and `messageSizeState`.
            val onRowPositioned = remember(rowOffset, rowSize) {
                MessageWindowLayoutTracker(rowOffset, rowSize)
            }
            // In selection mode the tracker is attached to the full-width row, background and
            // padding included, rather than only the bubble.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(selectedBg)
                        .padding(top = optionAreaTopPadding)
                        .onGloballyPositioned(onRowPositioned),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The indicator column has a fixed width of 34.dp even when it is empty, so
                // selectable and non-selectable bubbles start at the same horizontal position.
                Box(
                    modifier =
                        Modifier
                            .width(34.dp)
                            .padding(top = 14.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // System notices and non-first segments get no indicator, which leaves the
                    // column blank for them.
                    if (isSelectableForForward) {
                        ForwardMultiSelectIndicator(
                            selected = isForwardSelected,
                            onClick = toggleForwardSelection,
                        )
                    }
                }
                // The bubble area takes all the width left after the indicator column.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    bubbleRow()
                    // The interaction source is remembered so the overlay keeps the same instance
                    // across recompositions of this item.
                    val forwardClickInteractionSource = remember { MutableInteractionSource() }
                    // The overlay is drawn after the bubble and matches its parent's size, so it
                    // sits on top and routes taps in selection mode to the toggle instead of the
                    // bubble's own handlers. It has no ripple (`indication = null`), and its empty
                    // long-click handler means long presses do nothing. It is disabled for rows
                    // that cannot be selected.
                    Box(
                        modifier =
                            Modifier
                                .matchParentSize()
                                .combinedClickable(
                                    interactionSource = forwardClickInteractionSource,
                                    indication = null,
                                    enabled = isSelectableForForward,
                                    onLongClick = {},
                                    onClick = toggleForwardSelection,
                                ),
                    )
                }
            }
        } else {
            // Outside selection mode the same spacing rule applies: 16.dp above a message's first
            // segment and `messageGap` above later segments, applied as top padding.
            val rowBottomPadding = if (isFirstSegment) 16.dp else UniClawDesignSpec.Spacing.messageGap
            // A different tracker is used here, and it is attached to the box that wraps only the
            // bubble, so the recorded position and size are those of that box rather than a
            // full-width row.
            val onBubblePositioned = remember(rowOffset, rowSize) {
                MessageWindowLayoutTracker2(rowOffset, rowSize)
            }
            Box(
                modifier =
                    Modifier
                        .padding(top = rowBottomPadding)
                        .onGloballyPositioned(onBubblePositioned),
                contentAlignment = Alignment.TopStart,
            ) {
                // The bubble is rendered with no overlay, so its own click, long-press and
                // context-menu handling stays active.
                bubbleRow()
            }
        }
    }
