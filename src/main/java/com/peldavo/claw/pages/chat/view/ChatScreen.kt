/*
 * Builds the chat page as one Compose tree around a ChatViewModel. It binds the view model to the
 * route's conversation and derives list rows, reply groups and media preview entries from
 * vm.state.messages. Page-level UI state lives in remembered MutableState holders that are passed
 * down to the message list, the context menu, the forward bars and the input area, which all read
 * and write the same holders. The bottom area is picked on each composition, in this order:
 * forward picker, evidence confirm, multi-select bar, input area. ChatInputArea handles recording,
 * attachment launchers and mention lookup, and reruns its LaunchedEffects whenever the Int signals
 * it watches change.
 */
package com.peldavo.claw.pages.chat.view

import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.PageTopBar
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.chat.model.ChatHistoryClearRequest
import com.peldavo.claw.pages.chat.model.ChatHistoryClearSync
import com.peldavo.claw.pages.chat.model.LocalMediaDraft
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageType
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.chat.viewmodel.GroupMentionMember
import com.peldavo.claw.pages.compliance.view.REPORT_CHAT_EVIDENCE_PICK_MODE
import com.peldavo.claw.pages.compliance.view.ReportChatEvidenceSelectionStore
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * 会话页：标题栏、消息列表（ChatScreenLazyListContent 的各行）、长按菜单、多选转发条、转发目标选择、
 * 回复列表、@ 成员面板和输入区（文字、按住说话、相册 / 拍照 / 文件）。
 */
@Composable
fun ChatScreen(
    conversationId: String,
    conversationType: String,
    conversationTitle: String,
    rawConversationId: String = "",
    mode: String = "",
    viewModel: ChatViewModel? = null,
) {
    // Without a given view model, the one of this destination (cleared when the chat leaves the back stack).
    val vm = viewModel ?: androidx.lifecycle.viewmodel.compose.viewModel<ChatViewModel>()
    // The context is taken once per composition and passed to the loader, the list content and the
    // input area's content resolver lookups.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The route's type string is parsed once here. Every group or lobster branch below compares
    // against this value, not against the view model's state.
    val routeConversationType = ConversationType.from(conversationType)
    val isGroupConversation = routeConversationType == ConversationType.GROUP
    // The effect is keyed on id, type and raw id only. A title change alone does not rebind, and
    // the title is used just as the initial label.
    LaunchedEffect(conversationId, routeConversationType, rawConversationId) {
        vm.bindConversation(conversationId, routeConversationType, conversationTitle, rawConversationId)
    }
    // A clear of this chat's history empties it: its settings' (kept until consumed, as the chat is off screen then) or
    // one published while it is open.
    LaunchedEffect(vm, conversationId) {
        // One collector serves both sources. A request that does not match this conversation is
        // neither applied nor consumed, so it stays pending for the chat it belongs to.
        merge(
            ChatHistoryClearSync.observePendingRequest().filterNotNull(),
            ConversationUiSync.observeClearUpdates().map { ChatHistoryClearRequest(it.conversationId, it.conversationType, it.rawConversationId) },
        ).collect { request ->
            if (ChatHistoryClearSync.matches(request, conversationId, routeConversationType, rawConversationId)) {
                // The view model is cleared before the request is consumed. A request is only
                // taken off the pending slot after this screen has acted on it.
                vm.onConversationHistoryCleared()
                ChatHistoryClearSync.consume(request)
            }
        }
    }
    // A lobster chat counts as a peer lobster only when the peer is not a personal user. This
    // reads view model state during composition, so a change to peerIsPersonalUser recomposes the
    // page.
    val isPeerLobsterConversation = routeConversationType == ConversationType.LOBSTER && !vm.state.peerIsPersonalUser
    // Any access state other than NORMAL counts as restricted, so new states added later are
    // treated as restricted here.
    val isGroupAccessRestricted = vm.groupAccessState != com.peldavo.claw.pages.chat.model.GroupAccessState.NORMAL

    // Each message becomes exactly one row item keyed by its id. derivedStateOf recomputes only
    // when vm.state.messages changes, and remember(vm) rebuilds the derivation for a new view
    // model.
    val renderedMessageItems = remember(vm) {
        derivedStateOf { vm.state.messages.map { ChatRenderMessageItem(it.id, it, it, 0, 1) } }
    }
    // Replies are grouped under the id they quote. The non-null assertion cannot fail, because the
    // filter has already dropped messages without a quotedMessageId. Each group is then sorted by
    // QuotedReplyTimestampComparator.
    val repliesByQuotedMessageId = remember(vm) {
        derivedStateOf {
            vm.state.messages.filter { it.quotedMessageId != null }.groupBy { it.quotedMessageId!! }
                .mapValues { it.value.sortedWith(QuotedReplyTimestampComparator<Message>()) }
        }
    }
    // rememberUpdatedState keeps one state object across compositions while its value is
    // recomputed each time, so list rows holding the object always read the current visibility. A
    // blank disclaimer string hides it even in group or peer lobster chats.
    val effectiveAiDisclaimerVisible = rememberUpdatedState(
        (isPeerLobsterConversation || isGroupConversation) && AiDisclaimerNotBlank(stringResource(R.string.pages_chat_ai_generated_disclaimer))
    )
    // Blank entries are dropped, so an unset display name leaves only the all-members label in the
    // set.
    val currentUserMentionLabels = remember(vm) {
        derivedStateOf { setOf(vm.currentUserDisplayName, "所有人").filter(String::isNotBlank).toSet() }
    }
    // The top bar entry appears as soon as there is at least one work progress entry and goes away
    // when the list empties.
    val showWorkProgressEntry = remember(vm) { derivedStateOf { vm.lobsterWorkProgressEntries.isNotEmpty() } }
    val showWorkProgressPopup = remember { mutableStateOf(false) }
    // Per-message voice transcript and text-to-speech states are keyed by message id. They are
    // shared by the list rows and the context menu, so both see the same state.
    val voiceTranscriptStates = remember { mutableStateOf<Map<String, VoiceTranscriptUiState>>(emptyMap()) }
    val textToSpeechStates = remember { mutableStateOf<Map<String, TextToSpeechUiState>>(emptyMap()) }
    // Opened from the report's evidence step: selecting from the start, with the evidence already chosen there.
    val isEvidenceSelectMode = mode == REPORT_CHAT_EVIDENCE_PICK_MODE
    // In evidence mode, selection starts switched on.
    val forwardSelectingMessages = remember { mutableStateOf(isEvidenceSelectMode) }
    // The store is read only once, because remember keeps the first result. The also block clears
    // the store's initial selection right after it is read, so the same ids are not applied again.
    val forwardSelectedMessageIds = remember {
        mutableStateOf(if (!isEvidenceSelectMode) emptySet() else ReportChatEvidenceSelectionStore.peek(conversationId)?.selectedMessageIds.orEmpty()
            .also { ReportChatEvidenceSelectionStore.clearInitialSelection(conversationId) })
    }
    val forwardSelectedMessages = remember(vm) {
        // Selected messages keep the chat's order. An id with no message in vm.state.messages is
        // left out.
        derivedStateOf { vm.state.messages.filter { it.id in forwardSelectedMessageIds.value } }
    }
    // A non-empty list here opens the forward picker instead of the input area (see the when
    // below). forwardingSourceMerged records whether those messages go out merged.
    val forwardingSourceMessages = remember { mutableStateOf<List<Message>>(emptyList()) }
    val forwardingSourceMerged = remember { mutableStateOf(false) }
    val showInviteDialog = remember { mutableStateOf(false) }
    val selectedInviteIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val invitableFriends = remember(vm) { derivedStateOf { vm.invitableFriends } }
    val showRenameDialog = remember { mutableStateOf(false) }
    val renameValue = remember { mutableStateOf("") }
    // A group action that went through closes its dialog.
    LaunchedEffect(vm.groupActionCompletedAt) { showInviteDialog.value = false; showRenameDialog.value = false }
    val previewingMediaId = remember { mutableStateOf<String?>(null) }
    val contextMenuMessage = remember { mutableStateOf<Message?>(null) }
    // The anchor offset and size describe the long-pressed bubble, and the host offset and size
    // describe this page's Column. ChatContextMenuPopup subtracts one offset from the other to
    // place the menu in page coordinates.
    val contextMenuAnchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    val contextMenuAnchorSize = remember { mutableStateOf(IntSize.Zero) }
    val contextMenuPopupSize = remember { mutableStateOf(IntSize.Zero) }
    val contextMenuHostWindowOffset = remember { mutableStateOf(IntOffset.Zero) }
    val contextMenuHostSize = remember { mutableStateOf(IntSize.Zero) }
    // The input's selection, its chosen mentions, a pending cursor request and the focus signal
    // are owned here. The list, the context menu and the input area share them, so a quote or
    // mention started from a bubble reaches the text field.
    val inputSelection = remember { mutableStateOf(TextRange(0)) }
    val selectedMentions = remember { mutableStateOf<List<GroupMentionMember>>(emptyList()) }
    val requestedSelection = remember { mutableStateOf<Int?>(null) }
    val inputFocusRequestSignal = remember { mutableStateOf(0) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    val pendingQuotedLocateMessageId = remember { mutableStateOf<String?>(null) }
    val replyListTargetMessageId = remember { mutableStateOf<String?>(null) }
    val showReEditReplaceConfirm = remember { mutableStateOf(false) }
    // Picked media and files wait here until sent or removed. Either list being non-empty turns
    // the "+" into a send button.
    val pendingMediaDrafts = remember { mutableStateOf<List<LocalMediaDraft>>(emptyList()) }
    val pendingFileDrafts = remember { mutableStateOf<List<PendingFileDraft>>(emptyList()) }
    val dismissInputSignal = remember { mutableStateOf(0) }
    // A new loader is built only when the context changes, and the DisposableEffect is keyed on
    // that loader, so each loader gets its own disposal.
    val animatedImageLoader = remember(context) { buildAnimatedImageLoader(context) }
    DisposableEffect(animatedImageLoader) { ImageLoaderDisposable(animatedImageLoader) }
    val listState = rememberLazyListState()
    val initialBottomAnchorPending = remember(calculation = InitialBottomAnchorPendingState)
    val messageListReadyForDisplay = remember(calculation = MessageListReadyForDisplayState)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // A tapped image or video opens the media preview on every picture and video of the chat.
    val mediaPreviewEntries = remember(vm) {
        derivedStateOf {
            vm.state.messages.filter { it.type == MessageType.IMAGE || it.type == MessageType.VIDEO }
                .map { MediaPreviewEntry(it.id, it.type, it.playableUri ?: it.previewUri.orEmpty(), it.previewUri.orEmpty()) }
        }
    }
    // The result is -1 when no entry has the previewed id, and also when previewingMediaId is
    // null.
    val previewInitialIndex = remember(vm) { derivedStateOf { mediaPreviewEntries.value.indexOfFirst { it.messageId == previewingMediaId.value } } }
    LaunchedEffect(previewingMediaId.value) { mediaPreviewEffect(previewInitialIndex, mediaPreviewEntries, previewingMediaId) }
    // A tapped quote scrolls to the quoted message and highlights it.
    LaunchedEffect(pendingQuotedLocateMessageId.value) {
        // A null id means there is nothing to locate, so the effect ends at once.
        val id = pendingQuotedLocateMessageId.value ?: return@LaunchedEffect
        val index = renderedMessageItems.value.indexOfFirst { it.source.id == id }
        // An id that is not in the list skips the scroll but is still highlighted.
        if (index >= 0) listState.animateScrollToItem(index)
        highlightedMessageId.value = id
        // Resetting to null at the end lets the same quote be tapped again: the effect is keyed on
        // this value, so null and back to the id restarts it.
        pendingQuotedLocateMessageId.value = null
    }
    // The list shows once it first stands at its newest message, so the history's top never flashes.
    LaunchedEffect(renderedMessageItems.value.size) {
        if (renderedMessageItems.value.isNotEmpty()) {
            listState.scrollToItem(renderedMessageItems.value.lastIndex)
            // Readiness flips only once, on the first non-empty scroll. Later size changes only
            // scroll.
            if (initialBottomAnchorPending.value) {
                initialBottomAnchorPending.value = false
                messageListReadyForDisplay.value = true
            }
        }
    }
    // This runs whenever the reply list target changes, including when it changes to null.
    LaunchedEffect(replyListTargetMessageId.value) { ensureReplyThreadLoadedIfNeeded(replyListTargetMessageId.value, vm) }

    Column(
        Modifier.fillMaxSize().background(UniClawPageStyle.pageBackground)
            .onGloballyPositioned(ContextMenuHostLayoutHandler(contextMenuHostWindowOffset, contextMenuHostSize))
    ) {
        PageTopBar(
            title = vm.state.title.ifBlank { conversationTitle },
            onBackClick = ChatScreenBackAction,
            trailingContent = { Row(verticalAlignment = Alignment.CenterVertically) {
                if (showWorkProgressEntry.value) {
                    Text(
                        stringResource(R.string.pages_chat_lobster_work_progress_entry),
                        Modifier.clickable(onClick = ShowWorkProgressPopupLambda(showWorkProgressPopup)).padding(8.dp),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(fontSize = 14.dpText),
                    )
                }
                if (isGroupConversation) {
                    // Opening the invite dialog clears any earlier pick. Opening rename fills the
                    // field with the current title.
                    BarAction(stringResource(R.string.pages_chat_group_invite)) { selectedInviteIds.value = emptySet(); showInviteDialog.value = true }
                    BarAction(stringResource(R.string.pages_chat_group_rename)) { renameValue.value = vm.state.title; showRenameDialog.value = true }
                }
                BarAction(
                    stringResource(R.string.pages_chat_team_artifacts_entry),
                    TeamArtifactsNavigation(conversationId, vm, rawConversationId, conversationTitle, stringResource(R.string.pages_chat_default_title)),
                )
                // The settings action gets conversationTitle twice, once for each of the last two
                // arguments.
                Text(
                    text = "···",
                    modifier = Modifier.clickable(
                        onClick = SettingsNavigation(conversationId, conversationType, vm, rawConversationId, conversationTitle, conversationTitle)
                    ).padding(8.dp),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = TextStyle(fontSize = 18.dpText),
                )
            } },
        )
        // A missing group info or description gives an empty string, which hides the strip below.
        val announcement = vm.groupInfo?.description.orEmpty()
        if (isGroupConversation && announcement.isNotBlank()) {
            Text(
                stringResource(R.string.pages_chat_group_announcement) + "：" + announcement,
                Modifier.fillMaxWidth().background(Color.White)
                    .clickable(onClick = AnnouncementDetailNavigation(conversationId, vm, rawConversationId, conversationTitle, stringResource(R.string.pages_chat_default_title)))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = UniClawDesignSpec.Colors.textSecondary, maxLines = 1,
            )
        }
        // Taps on the list area go to detectDismissInputTaps with dismissInputSignal.
        // ChatInputArea watches that signal and clears focus when it changes.
        Box(Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { detectDismissInputTaps(focusManager, keyboardController, dismissInputSignal) }) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().alpha(if (messageListReadyForDisplay.value || renderedMessageItems.value.isEmpty()) 1f else 0f),
                content = ChatScreenLazyListContent(
                    vm, renderedMessageItems, isPeerLobsterConversation, conversationId, rawConversationId,
                    isGroupConversation, effectiveAiDisclaimerVisible, voiceTranscriptStates, textToSpeechStates,
                    forwardSelectedMessageIds, isGroupAccessRestricted, vm.currentUserDisplayName, previewingMediaId,
                    animatedImageLoader, contextMenuMessage, inputSelection, selectedMentions, requestedSelection,
                    inputFocusRequestSignal, currentUserMentionLabels, highlightedMessageId, repliesByQuotedMessageId,
                    pendingQuotedLocateMessageId, replyListTargetMessageId, showReEditReplaceConfirm, context,
                    contextMenuAnchorOffset, contextMenuAnchorSize, forwardSelectingMessages, showWorkProgressEntry,
                    showWorkProgressPopup,
                ),
            )
            if (showWorkProgressPopup.value) {
                // The popup is drawn over the top of the list area, capped at 240dp tall. A tap
                // anywhere on it runs HideWorkProgressPopupAction.
                LazyColumn(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp).heightIn(max = 240.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color.White)
                        .clickable(onClick = HideWorkProgressPopupAction(showWorkProgressPopup)).padding(12.dp),
                    content = WorkProgressPopupItems(vm.lobsterWorkProgressEntries),
                )
            }
        }
        // The value is read into a local so the null check smart-casts, and the popup gets a
        // non-null message.
        val menuMessage = contextMenuMessage.value
        if (menuMessage != null) {
            ChatContextMenuPopup(
                menuMessage, vm, isGroupConversation, contextMenuMessage, contextMenuAnchorOffset, contextMenuAnchorSize,
                contextMenuPopupSize, contextMenuHostWindowOffset, contextMenuHostSize, inputSelection, selectedMentions, requestedSelection, inputFocusRequestSignal,
                forwardingSourceMessages, forwardingSourceMerged, forwardSelectingMessages, forwardSelectedMessageIds,
                voiceTranscriptStates, textToSpeechStates, scope,
            )
        }
        val replyTarget = replyListTargetMessageId.value
        if (replyTarget != null) {
            Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(stringResource(R.string.pages_chat_reply_list_title), color = UniClawDesignSpec.Colors.textPrimary)
                    Text(stringResource(R.string.pages_chat_media_preview_close), Modifier.clickable(onClick = ClearReplyListTargetAction(replyListTargetMessageId)))
                }
                // A thread loaded into replyThreadMap wins. Otherwise the replies grouped locally
                // under the quoted id are shown, or none.
                ReplyListSection(
                    vm.replyThreadMap[replyTarget] ?: repliesByQuotedMessageId.value[replyTarget].orEmpty(), vm, replyListTargetMessageId, pendingQuotedLocateMessageId, isPeerLobsterConversation,
                )
            }
        }
        if (showReEditReplaceConfirm.value) {
            ChatConfirmDialog(
                R.string.pages_chat_re_edit_replace_title, R.string.pages_chat_re_edit_replace_message,
                ReEditReplaceConsumeAction(vm, showReEditReplaceConfirm), ReEditReplaceDismiss(showReEditReplaceConfirm),
            )
        }
        if (showInviteDialog.value) {
            androidx.compose.material3.AlertDialog(
                onDismissRequest = DismissInviteDialogAction(showInviteDialog),
                title = { Text(stringResource(R.string.pages_chat_group_invite)) },
                text = { InviteFriendPicker(invitableFriends, selectedInviteIds) },
                confirmButton = { AddMembersButton(vm, selectedInviteIds) },
                dismissButton = { CloseInviteButton(showInviteDialog) },
            )
        }
        if (showRenameDialog.value) {
            androidx.compose.material3.AlertDialog(
                onDismissRequest = RenameDialogDismiss(showRenameDialog),
                title = { Text(stringResource(R.string.pages_chat_group_rename)) },
                text = { RenameTextField(renameValue) },
                confirmButton = { RenameGroupButton(vm, renameValue) },
                dismissButton = { CloseRenameButton(showRenameDialog) },
            )
        }
        // The verification label switches once friendVerificationSent is true. The same action
        // stays attached either way.
        if (vm.requiresFriendVerification) {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.pages_chat_friend_verify_hint), Modifier.weight(1f), color = UniClawDesignSpec.Colors.textSecondary)
                BarAction(
                    stringResource(if (vm.friendVerificationSent) R.string.pages_chat_friend_verify_sent_action else R.string.pages_chat_friend_verify_action),
                    SendFriendVerificationRequestAction(vm),
                )
            }
        }
        when {
            // Only the first matching branch shows. An open forward picker hides everything else,
            // and evidence mode shows only a confirm button, which takes the place of the forward
            // bar even while selecting.
            forwardingSourceMessages.value.isNotEmpty() -> ForwardPicker(vm, forwardingSourceMessages, forwardingSourceMerged)
            isEvidenceSelectMode -> Row(Modifier.fillMaxWidth().background(Color.White), horizontalArrangement = Arrangement.Center) {
                // Confirm hands the selected messages, in chat order, to
                // ForwardEvidenceSelectionAction for this conversation.
                BarAction(stringResource(R.string.common_action_confirm), ForwardEvidenceSelectionAction(conversationId, forwardSelectedMessages))
            }
            // The report action gets the selection state and the default title, so it can act on
            // the selected messages and end selection mode.
            forwardSelectingMessages.value -> ForwardSelectionBar(
                vm, forwardSelectedMessages, forwardingSourceMessages, forwardingSourceMerged, forwardSelectingMessages, forwardSelectedMessageIds,
                ReportSelectedMessagesAction(
                    conversationId, routeConversationType, vm, forwardSelectedMessages, conversationTitle,
                    stringResource(R.string.pages_chat_default_title), forwardSelectingMessages, forwardSelectedMessageIds,
                ),
            )
            else -> ChatInputArea(
                vm, isGroupConversation, inputSelection, selectedMentions, requestedSelection, inputFocusRequestSignal,
                contextMenuMessage, pendingMediaDrafts, pendingFileDrafts, dismissInputSignal,
            )
        }
    }
}

@Composable
private fun ChatContextMenuPopup(
    message: Message,
    vm: ChatViewModel,
    isGroupConversation: Boolean,
    contextMenuMessage: MutableState<Message?>,
    anchorOffset: MutableState<IntOffset>,
    anchorSize: MutableState<IntSize>,
    popupSize: MutableState<IntSize>,
    hostOffset: MutableState<IntOffset>,
    hostSize: MutableState<IntSize>,
    inputSelection: MutableState<TextRange>,
    selectedMentions: MutableState<List<GroupMentionMember>>,
    requestedSelection: MutableState<Int?>,
    inputFocusRequestSignal: MutableState<Int>,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
    forwardSelectingMessages: MutableState<Boolean>,
    forwardSelectedMessageIds: MutableState<Set<String>>,
    voiceTranscriptStates: MutableState<Map<String, VoiceTranscriptUiState>>,
    textToSpeechStates: MutableState<Map<String, TextToSpeechUiState>>,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    // Density is passed down so the menu content can convert between pixels and dp.
    val density = LocalDensity.current
    // The menu sits above the pressed bubble, or below it when there is no room above, kept inside the page
    // (the bubble's window position taken into the page's own).
    val anchorX = anchorOffset.value.x - hostOffset.value.x
    // The anchor is turned from window coordinates into the page's own by subtracting the host
    // Column's window offset.
    val anchorY = anchorOffset.value.y - hostOffset.value.y
    // There is room above only if the bubble's top is at least the popup height plus a 48px margin
    // below the page top. For example, a 200px menu over a bubble at y 150 needs 248, so it opens
    // below at 150 plus the bubble height. While popupSize is still zero, only the 48px margin
    // counts.
    val showBelow = anchorY < popupSize.value.height + 48
    val y = if (showBelow) anchorY + anchorSize.value.height else anchorY - popupSize.value.height
    // The right edge is clamped first and the left edge last, so 0 wins when the menu is wider
    // than the page. For example, anchorX 900 with host 1080 and popup 400 gives min(900, 680) =
    // 680.
    val x = anchorX.coerceAtMost(hostSize.value.width - popupSize.value.width).coerceAtLeast(0)
    // Dismissing the popup runs ClearContextMenuMessageAction on contextMenuMessage, the same
    // state that decides whether this popup is composed.
    Popup(offset = IntOffset(x, y), onDismissRequest = ClearContextMenuMessageAction(contextMenuMessage)) {
        MessageContextMenuContent(
            popupSize, message, density, showBelow, LocalContext.current.getSystemService(android.content.ClipboardManager::class.java)!!, message.content, contextMenuMessage, vm,
            isGroupConversation, inputSelection, selectedMentions, requestedSelection, inputFocusRequestSignal,
            forwardingSourceMessages, forwardingSourceMerged, forwardSelectingMessages, forwardSelectedMessageIds, scope,
            voiceTranscriptStates, LocalContext.current, textToSpeechStates, anchorX - x + anchorSize.value.width / 2,
        )
    }
}

@Composable
private fun BarAction(text: String, onClick: () -> Unit) {
    // The padding is applied after clickable, so it falls inside the click area and enlarges the
    // tap target by 12dp on each side.
    Text(text, Modifier.clickable(onClick = onClick).padding(12.dp), color = UniClawDesignSpec.Colors.textPrimary, style = TextStyle(fontSize = 14.dpText))
}

@Composable
private fun ForwardSelectionBar(
    vm: ChatViewModel,
    selected: androidx.compose.runtime.State<List<Message>>,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    onReport: () -> Unit,
) {
    // All five actions share the same selection state. Each one gets the selected messages plus
    // the flags it needs to end selection or start forwarding.
    Row(Modifier.fillMaxWidth().background(Color.White), horizontalArrangement = Arrangement.SpaceEvenly) {
        BarAction(stringResource(R.string.pages_chat_forward_mode_sequential), ForwardSelectedMessagesAction(vm, selected, forwardingSourceMessages, forwardingSourceMerged, selecting, selectedIds))
        BarAction(stringResource(R.string.pages_chat_forward_mode_merged), MergeForwardSelectedMessagesAction(vm, selected, forwardingSourceMessages, forwardingSourceMerged, selecting, selectedIds))
        BarAction(stringResource(R.string.pages_chat_context_delete_short), DeleteSelectedMessagesAction(selected, vm, selecting, selectedIds))
        BarAction(stringResource(R.string.pages_chat_settings_report), onReport)
        BarAction(stringResource(R.string.common_choice_no), ClearForwardSelectionAction(selecting, selectedIds))
    }
}

@Composable
private fun ForwardPicker(
    vm: ChatViewModel,
    forwardingSourceMessages: MutableState<List<Message>>,
    forwardingSourceMerged: MutableState<Boolean>,
) {
    // All of this picker state is local, so it is reset whenever the picker leaves composition,
    // which happens when forwardingSourceMessages empties.
    val multiSelect = remember { mutableStateOf(false) }
    val selectedKeys = remember { mutableStateOf<Set<String>>(emptySet()) }
    val confirming = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val note = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val pendingTarget = remember { mutableStateOf<Conversation?>(null) }
    val candidates = remember(vm) { derivedStateOf { vm.forwardConversations } }
    // Picked conversations keep the candidates' order. A key with no matching candidate is
    // dropped.
    val selectedConversations = remember(vm) { derivedStateOf { candidates.value.filter { forwardConversationKey(it) in selectedKeys.value } } }
    val focusedField = remember { mutableStateOf<ForwardConfirmFocusedField?>(null) }
    // The row content is rebuilt on every composition from the current candidates and the shared
    // picker state.
    val rowContent = ForwardConversationPickerRowContent(candidates.value, multiSelect, selectedKeys, confirming, note, submitting, candidates)
    // The confirm action receives the forwarding source state, so it can act on the source
    // messages and reset them.
    val confirm = ForwardConfirmAction(vm, pendingTarget, forwardingSourceMessages, forwardingSourceMerged)
    Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(stringResource(R.string.pages_chat_forward_picker_title), color = UniClawDesignSpec.Colors.textPrimary)
            BarAction(stringResource(if (multiSelect.value) R.string.common_action_cancel else R.string.pages_chat_forward_multi_select),
                ResetForwardSelectionAction(multiSelect, selectedKeys, confirming, note, submitting))
            BarAction(stringResource(R.string.common_choice_no), ClearForwardingSourceAction(forwardingSourceMessages, forwardingSourceMerged))
        }
        // Confirm appears only in multi-select mode with at least one conversation picked and no
        // confirmation already open.
        if (multiSelect.value && selectedConversations.value.isNotEmpty() && confirming.value.isEmpty()) {
            BarAction(stringResource(R.string.common_action_confirm), ConfirmForwardSelectionAction(selectedConversations, confirming, note, submitting))
        }
        if (confirming.value.isNotEmpty()) {
            // The note sent with the forwarded messages; its frame darkens while it has focus.
            BasicTextField(
                note.value, { note.value = it },
                Modifier.fillMaxWidth().onFocusChanged { focusedField.value = if (it.isFocused) ForwardConfirmFocusedField.NOTE else null }
                    .border(1.dp, if (focusedField.value == ForwardConfirmFocusedField.NOTE) UniClawDesignSpec.Colors.textPrimary else UniClawDesignSpec.Colors.textSecondary, RoundedCornerShape(8.dp))
                    .padding(12.dp),
                decorationBox = { inner ->
                    if (note.value.isEmpty()) Text(stringResource(R.string.pages_chat_forward_note_hint), color = UniClawDesignSpec.Colors.textSecondary)
                    inner()
                },
            )
            // Sending passes the confirming targets and the note to the confirm action, then
            // empties confirming, which hides the note field. The note text itself is not cleared
            // here.
            BarAction(stringResource(R.string.pages_chat_forward_send_action)) { confirm(confirming.value, note.value); confirming.value = emptyList() }
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            // Items are keyed by ForwardConversationKeyFactory, so rows keep their identity when
            // candidates change order.
            itemsIndexed(candidates.value, key = ForwardConversationKeyFactory) { index, _ -> rowContent(this, index) }
        }
    }
}

@Composable
private fun ChatInputArea(
    vm: ChatViewModel,
    isGroupConversation: Boolean,
    inputSelection: MutableState<TextRange>,
    selectedMentions: MutableState<List<GroupMentionMember>>,
    requestedSelection: MutableState<Int?>,
    inputFocusRequestSignal: MutableState<Int>,
    contextMenuMessage: MutableState<Message?>,
    pendingMediaDrafts: MutableState<List<LocalMediaDraft>>,
    pendingFileDrafts: MutableState<List<PendingFileDraft>>,
    dismissInputSignal: MutableState<Int>,
) {
    val context = LocalContext.current
    // The text/voice mode is local to the input area, so it resets whenever the input area leaves
    // composition, for example while a forward bar is shown.
    val inputMode = remember { mutableStateOf(ChatInputMode.TEXT) }
    val isInputFocused = remember { mutableStateOf(false) }
    val inputFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val isVoiceRecording = remember { mutableStateOf(false) }
    // The recorder, its output file, the start time, the elapsed time and the cancel hint are
    // shared by the start, stop and disposal handlers, which must all see the same recording.
    val voiceRecorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val voiceRecordFile = remember { mutableStateOf<File?>(null) }
    val voiceRecordStartedAt = remember { mutableStateOf(0L) }
    val voiceRecordElapsedMs = remember { mutableStateOf(0L) }
    val voiceRecordCancelHint = remember { mutableStateOf(false) }
    val showMicrophonePermissionDisclosure = remember { mutableStateOf(false) }
    val showCameraPermissionDisclosure = remember { mutableStateOf(false) }
    // The capture address and type are kept between launching the camera and its result. The
    // result callbacks read them back from here.
    val pendingCaptureUri = remember { mutableStateOf<Uri?>(null) }
    val pendingCaptureType = remember { mutableStateOf<MessageType?>(null) }
    // A null address, from a cancelled pick or capture, adds nothing. A draft counts as video if
    // video was asked for or if the MIME type starts with "video/", so an album pick of a video
    // becomes a VIDEO draft even though the album passes IMAGE.
    val mediaDraft: (Uri?, MessageType) -> Unit = { uri, type ->
        if (uri != null) {
            val mime = context.contentResolver.getType(uri).orEmpty()
            val isVideo = type == MessageType.VIDEO || mime.startsWith("video/")
            pendingMediaDrafts.value = pendingMediaDrafts.value + LocalMediaDraft(
                "local_media_${UUID.randomUUID().toString().take(8)}",
                if (isVideo) MessageType.VIDEO else MessageType.IMAGE,
                uri.toString(), mime.ifBlank { if (isVideo) "video/mp4" else "image/jpeg" }, uri.lastPathSegment.orEmpty(),
            )
        }
    }
    val pickAlbum = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { mediaDraft(it, MessageType.IMAGE) }
    // A file draft is named by the provider's display name, falling back to the address's last
    // path segment. Its id and its FileMeta address are both the content address string.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            pendingFileDrafts.value = pendingFileDrafts.value + PendingFileDraft(
                uri.toString(),
                com.peldavo.claw.pages.chat.model.FileMeta(queryContentUriDisplayName(context, uri) ?: uri.lastPathSegment.orEmpty(), queryContentUriSize(context, uri), uri.toString(), context.contentResolver.getType(uri).orEmpty()),
            )
        }
    }
    // The camera writes to pendingCaptureUri, which must be set before launch. If it is null on
    // return, mediaDraft adds nothing. A missing capture type defaults to IMAGE.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) mediaDraft(pendingCaptureUri.value, pendingCaptureType.value ?: MessageType.IMAGE)
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        if (ok) mediaDraft(pendingCaptureUri.value, MessageType.VIDEO)
    }
    // One handler serves the "album", "camera" and "file" keys used by the buttons below. It
    // receives the launchers, the capture state and the camera disclosure flag.
    val onAttachment = ChatAttachmentActionHandler(
        pickAlbum, pickFile, vm, dismissInputSignal, context, takePicture, captureVideo, pendingCaptureUri, pendingCaptureType, showCameraPermissionDisclosure,
    )
    // rememberUpdatedState lets the gesture loop under pointerInput(Unit), which is never
    // restarted, call the handlers built in the latest composition.
    val onVoiceStart = rememberUpdatedState<() -> Boolean>(VoiceRecordStartHandler(
        context, isVoiceRecording, voiceRecorder, voiceRecordFile, voiceRecordStartedAt, voiceRecordElapsedMs, voiceRecordCancelHint, showMicrophonePermissionDisclosure,
    ))
    val onVoiceFinish = rememberUpdatedState<(Boolean) -> Unit>(VoiceRecordStopHandler(
        context, vm, voiceRecorder, voiceRecordFile, voiceRecordStartedAt, isVoiceRecording, voiceRecordElapsedMs, voiceRecordCancelHint,
    ))
    val onCancelHint = rememberUpdatedState<(Boolean) -> Unit>(VoiceRecordCancelHintHandler(voiceRecordCancelHint))
    val recordAudioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // noOpFlag fills the two gesture callbacks this area does not use.
    val noOpFlag = rememberUpdatedState<(Boolean) -> Unit>({})
    // Leaving the chat while holding to talk stops the recorder and drops the recording.
    DisposableEffect(Unit) {
        VoiceRecordingDisposable(this, voiceRecorder, voiceRecordFile, isVoiceRecording, voiceRecordElapsedMs, voiceRecordCancelHint)
    }
    // The app going to the background while holding to talk drops the recording too.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // This only reacts while recording. Passing true to the finish handler is how a pause
        // drops the recording rather than sending it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && isVoiceRecording.value) onVoiceFinish.value(true)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ChatInputBarLifecycleDisposable(lifecycleOwner, observer)
    }
    // A picked mention or a quote asks the text input for focus; an attachment or a tap on the list lets it go.
    LaunchedEffect(inputFocusRequestSignal.value) {
        // The counter starts at 0, so the first composition never grabs focus. Focus is only
        // requested in text mode when the field is not already focused. runCatching swallows the
        // failure when the requester is not attached.
        if (inputFocusRequestSignal.value > 0 && !isInputFocused.value && inputMode.value == ChatInputMode.TEXT) {
            runCatching { inputFocusRequester.requestFocus() }
        }
    }
    // This also runs on the first composition, but it only clears focus when the field is focused.
    LaunchedEffect(dismissInputSignal.value) { if (isInputFocused.value) focusManager.clearFocus() }
    val onInputChanged = InputChangedAction(vm, requestedSelection, inputSelection, selectedMentions)
    val send = SendCurrentMessageAction(isGroupConversation, vm, pendingMediaDrafts, pendingFileDrafts, selectedMentions, requestedSelection, inputSelection)
    // The input text lives in the view model, so it survives this composable leaving and
    // returning.
    val text = vm.state.inputText
    // The "@query" the cursor stands in, which the member panel completes.
    val mentionQuery = if (isGroupConversation) {
        // For example, "hi @bo" with the cursor at 6: the last '@' before it is at 3, and "bo" has
        // no whitespace, giving a query of "bo" from 3 to 6. "hi @bo x" with the cursor at 8
        // contains a space, so no panel opens. A cursor at 0 searches from -1, finds no '@' and
        // gives null.
        val cursor = inputSelection.value.max.coerceAtMost(text.length)
        val at = text.lastIndexOf('@', cursor - 1)
        if (at >= 0 && text.substring(at + 1, cursor).none(Char::isWhitespace)) MentionContext(at, cursor, text.substring(at + 1, cursor)) else null
    } else null
    // The mention handler reads the current "@query" through this state, so a selection always
    // works on the latest cursor and text.
    val mentionContext = rememberUpdatedState(mentionQuery)

    if (showMicrophonePermissionDisclosure.value) {
        ChatConfirmDialog(
            R.string.common_permission_microphone_title, R.string.common_permission_microphone_message,
            MicrophonePermissionRequest(recordAudioPermission, showMicrophonePermissionDisclosure),
            MicrophonePermissionDismiss(showMicrophonePermissionDisclosure),
        )
    }
    if (showCameraPermissionDisclosure.value) {
        ChatConfirmDialog(
            R.string.common_permission_camera_chat_title, R.string.common_permission_camera_chat_message,
            CameraPermissionRequest(cameraPermission, showCameraPermissionDisclosure),
            CameraCaptureReset(showCameraPermissionDisclosure, pendingCaptureUri, pendingCaptureType),
        )
    }
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        vm.quotedMessage?.let { quoted ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(quoted.summaryText, color = UniClawDesignSpec.Colors.textSecondary, maxLines = 1, modifier = Modifier.weight(1f))
                Text("×", Modifier.clickable(onClick = ClearQuotedMessageAction(vm)).padding(horizontal = 8.dp))
            }
        }
        if (mentionQuery != null) {
            // The all-members entry always comes first, followed by members ordered by
            // MentionDisplayNameComparator wrapped around MentionLobsterFirstComparator.
            val all = GroupMentionMember("__kImSDK_MesssageAtALL__", "所有人", "", "", isAll = true)
            val candidates = (listOf(all) + vm.mentionMembers.sortedWith(MentionDisplayNameComparator<GroupMentionMember>(MentionLobsterFirstComparator<GroupMentionMember>())))
                .filter { it.displayName.contains(mentionQuery.query, ignoreCase = true) }
            val onSelect = MentionSelectionHandler(vm, mentionContext, true, contextMenuMessage, inputSelection, selectedMentions, requestedSelection, inputFocusRequestSignal)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
                // Each row is keyed by MentionMemberKey on its index and member.
                items(candidates.size, key = { MentionMemberKey(it, candidates[it]) }) { index -> MentionPanelItem(candidates, onSelect, candidates, index) }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The toggle shows the send label in voice mode and the voice label in text mode, with
            // square brackets trimmed from both ends.
            Text(
                stringResource(if (inputMode.value == ChatInputMode.VOICE) R.string.pages_chat_send else R.string.pages_chat_summary_voice).trim('[', ']'),
                Modifier.clickable {
                    inputMode.value = if (inputMode.value == ChatInputMode.VOICE) ChatInputMode.TEXT else ChatInputMode.VOICE
                }.padding(end = 8.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
            )
            if (inputMode.value == ChatInputMode.VOICE) {
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(UniClawDesignSpec.Colors.bgSurface)
                        .pointerInput(Unit) {
                            // awaitEachGesture handles one press at a time, from down to release.
                            // chatVoiceInputGesture calls start, the cancel hint and finish
                            // through the updated state holders.
                            awaitEachGesture { chatVoiceInputGesture(onVoiceStart, onCancelHint, noOpFlag, noOpFlag, onVoiceFinish) }
                        }
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(
                            when {
                                // The cancel hint text replaces the normal hint while
                                // voiceRecordCancelHint is true.
                                voiceRecordCancelHint.value -> R.string.pages_chat_voice_recording_cancel_hint
                                else -> R.string.pages_chat_voice_recording_hint
                            }
                        ),
                        color = UniClawDesignSpec.Colors.textPrimary,
                    )
                }
            } else {
                // A pending cursor request wins over the stored selection and is clamped to the
                // text. For example, a request of 12 on a 5-character text puts the cursor at 5.
                // Clearing the request is left to the change handler.
                val requested = requestedSelection.value
                BasicTextField(
                    value = TextFieldValue(text, if (requested != null) TextRange(requested.coerceIn(0, text.length)) else inputSelection.value),
                    onValueChange = { onInputChanged(it.text, it.selection.start, it.selection.end) },
                    modifier = Modifier.weight(1f).focusRequester(inputFocusRequester).onFocusChanged { InputFocusHandler(isInputFocused)(it.isFocused) }
                        .clip(RoundedCornerShape(8.dp)).background(UniClawDesignSpec.Colors.bgSurface).padding(12.dp),
                    textStyle = TextStyle(fontSize = 15.dpText, color = UniClawDesignSpec.Colors.textPrimary),
                    decorationBox = { inner ->
                        if (text.isEmpty()) Text(stringResource(R.string.pages_chat_input_hint), color = UniClawDesignSpec.Colors.textSecondary)
                        inner()
                    },
                )
            }
            // Whitespace-only text with no drafts counts as empty, so it shows "+", which opens
            // the album.
            if (text.isNotBlank() || pendingMediaDrafts.value.isNotEmpty() || pendingFileDrafts.value.isNotEmpty()) {
                BarAction(stringResource(R.string.pages_chat_send), send)
            } else {
                BarAction("+") { onAttachment("album") }
            }
        }
        if (pendingMediaDrafts.value.isNotEmpty() || pendingFileDrafts.value.isNotEmpty()) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip removes its own draft by id: the client message id for media, the
                // draft id for files.
                pendingMediaDrafts.value.forEach { draft ->
                    Text(draft.fileName.ifBlank { "media" } + " ×", Modifier.clickable { RemovePendingMediaDraftAction(pendingMediaDrafts)(draft.clientMessageId) })
                }
                pendingFileDrafts.value.forEach { draft ->
                    Text(draft.fileMeta.fileName + " ×", Modifier.clickable { RemovePendingFileDraftAction(pendingFileDrafts)(draft.id) })
                }
            }
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            BarAction(stringResource(R.string.pages_chat_quick_album)) { onAttachment("album") }
            BarAction(stringResource(R.string.pages_chat_quick_camera)) { onAttachment("camera") }
            BarAction(stringResource(R.string.pages_chat_summary_file).trim('[', ']')) { onAttachment("file") }
        }
    }
}

/** A plain confirm dialog (permission disclosures, replacing the input with the re-edited text). */
@Composable
private fun ChatConfirmDialog(title: Int, message: Int, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Both the dismiss request and the cancel button run onDismiss, so tapping outside the dialog
    // acts like cancel.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(stringResource(message)) },
        confirmButton = { BarAction(stringResource(R.string.common_action_confirm), onConfirm) },
        dismissButton = { BarAction(stringResource(R.string.common_action_cancel), onDismiss) },
    )
}

/** The display name the provider gives for a content address, or null when it has none. */
private fun queryContentUriDisplayName(context: android.content.Context, uri: Uri): String? =
    runCatching {
        // Only the display-name column is queried, and use closes the cursor. A null cursor, a
        // missing column, an empty result or a null cell all give null.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) cursor.getString(index) else null
        }
    }.getOrNull()?.takeIf { it.isNotBlank() }
