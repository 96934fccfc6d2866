package com.peldavo.claw.pages.conversationlist.view

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.chat.MainAgentSupport
import com.peldavo.claw.common.network.api.PublicGroupTemplate
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.SwipeAction
import com.peldavo.claw.common.ui.SwipeToRevealRow
import com.peldavo.claw.common.ui.UniClawBottomNavWithMask
import com.peldavo.claw.common.ui.UniClawDangerNoticeDialog
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.update.AppUpdateDialogHost
import com.peldavo.claw.common.update.AppUpdateDialogPresentation
import com.peldavo.claw.common.update.AppUpdateViewModel
import com.peldavo.claw.common.util.TimeFormatter
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GuideOnboardingState
import com.peldavo.claw.pages.conversationlist.model.GuideOverlayStage
import com.peldavo.claw.pages.conversationlist.viewmodel.ConversationListViewModel
import com.peldavo.claw.pages.conversationlist.viewmodel.normalizeGroupConversationId
import com.peldavo.claw.pages.friends.model.Friend

@Suppress("NOTHING_TO_INLINE")
internal inline fun setPendingDeleteConversation(state: MutableState<Conversation?>, value: Conversation?) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun setShowActionMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
internal inline fun setExpandedGuidePopupBottomPx(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Opens the chat of a list entry; the title and raw id are URI-encoded into the route.
 */
internal fun navigateToConversation(conversation: Conversation) {
    RouterManager.navigate(
        "pages/chat/${Uri.encode(conversation.id)}/${conversation.conversationType.value}/" +
            "${Uri.encode(conversation.clawName)}?rawConversationId=${Uri.encode(conversation.rawConversationId)}"
    )
}

/**
 * The home tab: conversations (system notices first), the top menu, the guide overlay of a new
 * user, the smart group offer, the bottom tab bar and the optional update card. A non-null
 * guideOnboardingState (previews) replaces the view model's guide and disables its actions.
 */
@Composable
fun ConversationListScreen(
    viewModel: ConversationListViewModel = viewModel(),
    guideOnboardingState: GuideOnboardingState? = null,
    systemNotificationPreviewText: String? = null,
    systemNotificationUnreadCount: Int? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val appUpdateViewModel: AppUpdateViewModel = viewModel()
    val showActionMenu = remember { mutableStateOf(false) }
    val pendingDeleteConversation = remember { mutableStateOf<Conversation?>(null) }
    val actionMenuSize = remember { mutableStateOf(IntSize.Zero) }
    val conversationListTopPx = remember { mutableIntStateOf(0) }
    val expandedGuidePopupBottomPx = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState(viewModel.savedScrollIndex, viewModel.savedScrollOffset)
    val guideState = guideOnboardingState ?: viewModel.guideOnboardingState
    val guideExpanded = guideState != null && guideState.expanded && guideState.stage != GuideOverlayStage.HIDDEN

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                ConversationUiSync.setConversationListActive(true)
                viewModel.loadConversations(viewModel.conversations.isEmpty())
                viewModel.loadSystemNotifications()
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                ConversationUiSync.setConversationListActive(false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ConversationListObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) {
        ConversationUiSync.setConversationListActive(true)
        ConversationListActiveDisposable()
    }
    DisposableEffect(viewModel) { StopPipelinePollingEffect(viewModel) }
    LaunchedEffect(listState) {
        snapshotFlow(ConversationListScrollPositionProvider(listState)).collect(ConversationListScrollSaver(viewModel))
    }
    // Reaching home checks for an app update once; an optional update shows as the bottom card.
    LaunchedEffect(Unit) { appUpdateViewModel.autoCheckOnHomeEnter(context) }
    LaunchedEffect(viewModel.pendingSmartGroupGuideChatTarget) {
        val target = viewModel.pendingSmartGroupGuideChatTarget ?: return@LaunchedEffect
        navigateToConversation(
            Conversation(target.groupId, target.groupName, "", "", 0L, 0, ConversationType.GROUP)
        )
        viewModel.consumePendingSmartGroupGuideChatTarget()
    }

    val notifications = viewModel.systemNotifications
    val systemNotificationSubtitle = systemNotificationPreviewText ?: notifications.firstOrNull()?.title.orEmpty()
    val systemNotificationUnread = systemNotificationUnreadCount ?: notifications.count { it.unread }
    val listEntries = buildList {
        if (systemNotificationPreviewText != null || notifications.isNotEmpty()) add(ConversationListEntry.SystemNotification)
        viewModel.conversations.forEach { add(ConversationListEntry.ChatConversation(it)) }
    }
    val friendByNormalizedId = viewModel.friends.associateBy { it.userId.trim().lowercase() }
    val teamGroupConversationIds = viewModel.teams.map { normalizeGroupConversationId(it.linkedGroupId).lowercase() }
        .filter { it.isNotBlank() }.toSet()
    val teamGroupNames = viewModel.teams.map { it.name.trim() }.filter { it.isNotBlank() }.toSet()

    PageWrapper(viewModel = viewModel, modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize().background(UniClawPageStyle.pageBackground)) {
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
                ConversationListTopBar(onAdd = ConversationActionMenuToggle(showActionMenu))
                ConversationListSearchEntry()
                if (!AuthState.hasSession()) {
                    ConversationListLoginHint()
                }
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .onGloballyPositioned(ConversationListTopPxUpdater(conversationListTopPx))
                        .then(if (guideExpanded) Modifier.blur(8.dp) else Modifier),
                    contentPadding = PaddingValues(bottom = 140.dp),
                    // Behind the expanded guide the list is a blurred copy that ignores input.
                    content = if (guideExpanded) {
                        ConversationEntriesListBuilder(
                            listEntries, friendByNormalizedId, teamGroupConversationIds, teamGroupNames,
                            systemNotificationSubtitle, systemNotificationUnread, viewModel,
                        )
                    } else {
                        ConversationListEntriesContent(
                            listEntries, friendByNormalizedId, teamGroupConversationIds, teamGroupNames,
                            systemNotificationSubtitle, systemNotificationUnread, viewModel, pendingDeleteConversation,
                        )
                    },
                )
            }
            if (showActionMenu.value) {
                ConversationActionMenu(showActionMenu, actionMenuSize)
            }
            BackHandler(enabled = showActionMenu.value, onBack = HideActionMenuAction(showActionMenu))
            if (guideState != null && guideState.stage != GuideOverlayStage.HIDDEN) {
                GuideOnboardingPopup(guideState, guideOnboardingState, viewModel, expandedGuidePopupBottomPx)
            } else if (viewModel.smartGroupGuideVisible) {
                SmartGroupGuideSheet(viewModel)
            }
            UniClawBottomNavWithMask(
                active = UniClawTab.CHAT,
                modifier = Modifier.align(Alignment.BottomCenter),
                onClick = TabSelectedAction(showActionMenu),
            )
            AppUpdateDialogHost(
                viewModel = appUpdateViewModel,
                presentation = AppUpdateDialogPresentation.HomeBottomCard,
                bottomOffset = 96.dp,
            )
        }
    }

    pendingDeleteConversation.value?.let { target ->
        UniClawDangerNoticeDialog(
            title = stringResource(R.string.pages_conversationlist_delete_confirm_title),
            message = if (target.clawName.isBlank()) {
                stringResource(R.string.pages_conversationlist_delete_confirm_message_generic)
            } else {
                stringResource(R.string.pages_conversationlist_delete_confirm_message, target.clawName)
            },
            confirmText = stringResource(R.string.pages_conversationlist_delete_confirm),
            onConfirm = DeleteConversationAction(viewModel, target, pendingDeleteConversation),
            dismissText = stringResource(R.string.pages_conversationlist_delete_cancel),
            onDismissClick = CancelPendingDeleteAction(pendingDeleteConversation),
            onDismissRequest = ClearPendingDeleteAction(pendingDeleteConversation),
        )
    }
}

/**
 * Rows of the list: the system notice entry, then one swipeable row per conversation (pin, mute,
 * delete). honorCurrentUserMentions false drops the "@ me" mark.
 */
internal fun LazyListScope.conversationEntriesItems(
    entries: List<ConversationListEntry>,
    friendByNormalizedId: Map<String, Friend>,
    teamGroupConversationIds: Set<String>,
    teamGroupNames: Set<String>,
    systemNotificationSubtitle: String,
    systemNotificationUnreadCount: Int,
    honorCurrentUserMentions: Boolean,
    onSystemNotificationClick: () -> Unit,
    onDeleteConversation: (Conversation) -> Unit,
    onConversationClick: (Conversation) -> Unit,
    onTogglePinned: (Conversation) -> Unit = IgnoreConversationAction,
    onToggleMuted: (Conversation) -> Unit = IgnoreConversationAction,
) {
    itemsIndexed(entries, key = ConversationEntryKey, contentType = { _, entry -> entry.contentType }) { _, entry ->
        when (entry) {
            ConversationListEntry.SystemNotification -> SystemNotificationRow(
                systemNotificationSubtitle, systemNotificationUnreadCount, onSystemNotificationClick,
            )
            is ConversationListEntry.ChatConversation -> {
                val conversation = if (honorCurrentUserMentions) entry.conversation else entry.conversation.copy(hasMentionMe = false)
                val isPersonalUserConversation = conversation.conversationType == ConversationType.LOBSTER &&
                    friendByNormalizedId[conversation.id.trim().lowercase()]
                        ?.let { !it.userType.contains("lobster", ignoreCase = true) } == true
                val isTeamGroupConversation = conversation.conversationType == ConversationType.GROUP &&
                    (normalizeGroupConversationId(conversation.id).lowercase() in teamGroupConversationIds ||
                        conversation.clawName.trim() in teamGroupNames)
                SwipeToRevealRow(
                    actions = listOf(
                        SwipeAction(
                            label = stringResource(
                                if (conversation.isPinned) R.string.pages_conversation_action_unpin else R.string.pages_conversation_action_pin
                            ),
                            color = UniClawDesignSpec.Colors.brandBlue,
                            onClick = { onTogglePinned(conversation) },
                        ),
                        SwipeAction(
                            label = stringResource(
                                if (conversation.isMuted) R.string.pages_conversation_action_unmute else R.string.pages_conversation_action_mute
                            ),
                            color = UniClawDesignSpec.Colors.gray500,
                            onClick = { onToggleMuted(conversation) },
                        ),
                        SwipeAction(
                            label = stringResource(R.string.pages_conversationlist_delete),
                            color = UniClawDesignSpec.Colors.red500,
                            iconResId = R.drawable.pages_conversationlist_delete_action_icon,
                            onClick = ConversationEntryDeleteAction(onDeleteConversation, conversation),
                        ),
                    ),
                ) {
                    ConversationEntryRowLambda(conversation, isPersonalUserConversation, isTeamGroupConversation, onConversationClick)()
                }
            }
        }
    }
}

@Composable
internal fun ConversationRow(
    conversation: Conversation,
    isPersonalUserConversation: Boolean,
    isTeamGroupConversation: Boolean,
    onClick: () -> Unit,
) {
    val isGroup = conversation.conversationType == ConversationType.GROUP
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (conversation.isPinned) UniClawDesignSpec.Colors.bgSecondary else UniClawPageStyle.pageBackground)
            .uniclawClickable(onClick = onClick)
            .padding(horizontal = pageHorizontalPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            AvatarView(
                label = conversation.clawName,
                isClaw = !isGroup && !isPersonalUserConversation,
                size = 48.dp,
                avatarUrl = conversation.clawAvatar,
                avatarRole = when {
                    isGroup -> AvatarRole.GROUP
                    isPersonalUserConversation -> AvatarRole.USER
                    else -> AvatarRole.LOBSTER
                },
            )
            UnreadBadge(conversation.unreadCount, dotOnly = conversation.isMuted, modifier = Modifier.align(Alignment.TopEnd))
        }
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = conversation.clawName,
                        modifier = Modifier.weight(1f, fill = false),
                        color = UniClawDesignSpec.Colors.textListTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = UniClawDesignSpec.Type.listTitle,
                    )
                    if (isGroup) {
                        ConversationTag(
                            stringResource(
                                if (isTeamGroupConversation) R.string.pages_conversationlist_team_tag else R.string.pages_conversationlist_group_tag
                            )
                        )
                    }
                }
                Text(
                    text = TimeFormatter.formatConversationTime(conversation.lastMessageTime),
                    modifier = Modifier.padding(start = 8.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = UniClawDesignSpec.Type.meta,
                )
            }
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                if (conversation.hasMentionMe) {
                    Text(
                        text = stringResource(R.string.pages_conversationlist_someone_at_me),
                        color = UniClawDesignSpec.Colors.red500,
                        style = UniClawDesignSpec.Type.listPreview,
                    )
                }
                Text(
                    text = if (isGroup && conversation.lastMessageSenderName.isNotBlank()) {
                        "${conversation.lastMessageSenderName}: ${conversation.lastMessage}"
                    } else {
                        conversation.lastMessage
                    },
                    modifier = Modifier.weight(1f),
                    color = UniClawDesignSpec.Colors.textPreview,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = UniClawDesignSpec.Type.listPreview,
                )
                if (conversation.isMuted) {
                    Icon(
                        painter = painterResource(R.drawable.pages_conversationlist_mute_mark),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun ConversationTag(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(start = 6.dp)
            .background(UniClawDesignSpec.Colors.green50, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp),
        color = UniClawDesignSpec.Colors.green700,
        style = UniClawDesignSpec.Type.meta,
    )
}

@Composable
private fun UnreadBadge(count: Int, dotOnly: Boolean, modifier: Modifier = Modifier) {
    if (count <= 0) return
    if (dotOnly) {
        Box(modifier = modifier.size(10.dp).background(UniClawDesignSpec.Colors.red500, CircleShape))
        return
    }
    Text(
        text = if (count > 99) "99+" else count.toString(),
        modifier = modifier
            .background(UniClawDesignSpec.Colors.red500, CircleShape)
            .padding(horizontal = 5.dp),
        color = Color.White,
        style = UniClawDesignSpec.Type.meta,
    )
}

@Composable
private fun SystemNotificationRow(subtitle: String, unreadCount: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .uniclawClickable(onClick = onClick)
            .padding(horizontal = pageHorizontalPadding, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            Icon(
                painter = painterResource(R.drawable.pages_system_notifications_icon),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(48.dp),
            )
            UnreadBadge(unreadCount, dotOnly = false, modifier = Modifier.align(Alignment.TopEnd))
        }
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = stringResource(R.string.pages_system_notifications_title),
                color = UniClawDesignSpec.Colors.textListTitle,
                style = UniClawDesignSpec.Type.listTitle,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 4.dp),
                color = UniClawDesignSpec.Colors.textPreview,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = UniClawDesignSpec.Type.listPreview,
            )
        }
    }
}

@Composable
private fun ConversationListTopBar(onAdd: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = pageHorizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.pages_conversationlist_title),
            modifier = Modifier.weight(1f),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.headerTitle,
        )
        Icon(
            painter = painterResource(R.drawable.uniclaw_chat_top_search_vector),
            contentDescription = stringResource(R.string.pages_conversationlist_search_action),
            tint = Color.Unspecified,
            modifier = Modifier.size(28.dp).uniclawClickable(shape = CircleShape, onClick = ConversationSearchClickHandler),
        )
        Icon(
            painter = painterResource(R.drawable.uniclaw_chat_top_add_vector),
            contentDescription = stringResource(R.string.pages_conversationlist_add_action_title),
            tint = Color.Unspecified,
            modifier = Modifier.padding(start = 16.dp).size(28.dp).uniclawClickable(shape = CircleShape, onClick = onAdd),
        )
    }
}

@Composable
private fun ConversationListSearchEntry() {
    Row(
        modifier = Modifier
            .padding(horizontal = pageHorizontalPadding, vertical = 8.dp)
            .fillMaxWidth()
            .height(40.dp)
            .background(UniClawDesignSpec.Colors.bgSecondary, RoundedCornerShape(UniClawDesignSpec.Radius.button))
            .uniclawClickable(shape = RoundedCornerShape(UniClawDesignSpec.Radius.button), onClick = ConversationSearchClickHandler)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.pages_conversationlist_search_hint),
            color = UniClawDesignSpec.Colors.textPlaceholder,
            style = UniClawDesignSpec.Type.inputPlaceholder,
        )
    }
}

@Composable
private fun ConversationListLoginHint() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = pageHorizontalPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.pages_conversationlist_need_login_hint),
            modifier = Modifier.weight(1f),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.listPreview,
        )
        Text(
            text = stringResource(R.string.pages_conversationlist_login),
            modifier = Modifier.uniclawClickable(onClick = OpenLoginPage),
            color = UniClawDesignSpec.Colors.textLink,
            style = UniClawDesignSpec.Type.listPreview,
        )
    }
}

@Composable
private fun BoxScope.ConversationActionMenu(showActionMenu: MutableState<Boolean>, actionMenuSize: MutableState<IntSize>) {
    // A full-size layer under the menu closes it on any outside tap.
    Box(modifier = Modifier.fillMaxSize().uniclawClickable(onClick = ConversationActionMenuDismiss(showActionMenu)))
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .statusBarsPadding()
            .padding(top = 56.dp, end = pageHorizontalPadding)
            .width(168.dp)
            .background(UniClawDesignSpec.Colors.gray800, RoundedCornerShape(12.dp))
            .onGloballyPositioned(ChatListTopBarActionMenuSizeUpdater(actionMenuSize))
            .padding(vertical = 6.dp),
    ) {
        ActionMenuItem(R.drawable.uniclaw_conversationlist_add_friend_vector, stringResource(R.string.pages_conversationlist_add_friend), AddFriendMenuItem(showActionMenu))
        ActionMenuItem(R.drawable.uniclaw_conversationlist_create_group_vector, stringResource(R.string.pages_conversationlist_create_group), CreateGroupMenuItem(showActionMenu))
        ActionMenuItem(R.drawable.uniclaw_conversationlist_scan_vector, stringResource(R.string.pages_friendadd_entry_scan), ScanFriendMenuItem(showActionMenu))
        ActionMenuItem(R.drawable.uniclaw_conversationlist_create_lobster_vector, stringResource(R.string.pages_conversationlist_create_lobster), AdoptClawMenuItem(showActionMenu))
    }
}

@Composable
private fun ActionMenuItem(iconRes: Int, text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().uniclawClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painter = painterResource(iconRes), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(20.dp))
        Text(text = text, modifier = Modifier.padding(start = 12.dp), color = Color.White, style = UniClawDesignSpec.Type.listPreview)
    }
}

/**
 * The new-user guide over the list: expanded as a card above the tab bar, collapsed as a
 * small button. A preview state (previewGuideOnboardingState) shows it with every action inert.
 */
@Composable
private fun BoxScope.GuideOnboardingPopup(
    guideState: GuideOnboardingState,
    previewGuideOnboardingState: GuideOnboardingState?,
    viewModel: ConversationListViewModel,
    expandedGuidePopupBottomPx: MutableIntState,
) {
    if (!guideState.expanded) {
        // The collapsed guide sits above the tab bar.
        val liftPx = with(LocalDensity.current) { 120.dp.roundToPx() }
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(OverlayOffsetProvider(liftPx))
                .padding(end = pageHorizontalPadding)
                .background(UniClawDesignSpec.Colors.brandGreen, RoundedCornerShape(20.dp))
                .uniclawClickable(shape = RoundedCornerShape(20.dp), onClick = ExpandGuideOverlayAction(previewGuideOnboardingState, viewModel))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AvatarView(label = "", isClaw = true, size = 28.dp, avatarUrl = viewModel.guideMainLobsterAvatar)
            Text(
                text = stringResource(guideIconText(guideState)),
                modifier = Modifier.padding(start = 6.dp),
                color = Color.White,
                style = UniClawDesignSpec.Type.listPreview,
            )
        }
        return
    }
    val teamFailed = guideState.stage == GuideOverlayStage.FAILED && guideState.failedQueryIds.isNotEmpty()
    val mainConversation = viewModel.conversations.firstOrNull { MainAgentSupport.isMainAgentConversation(it.id, it.conversationType.value) }
    val (titleRes, descRes) = when (guideState.stage) {
        GuideOverlayStage.DEPLOYING -> R.string.pages_guide_popup_title_deploying to
            if (System.currentTimeMillis() - guideState.deployStartedAt > DEPLOY_SLOW_AFTER_MS) {
                R.string.pages_guide_popup_desc_deploying_slow
            } else {
                R.string.pages_guide_popup_desc_deploying
            }
        GuideOverlayStage.DEPLOYED -> R.string.pages_guide_popup_title_deployed to R.string.pages_guide_popup_desc_deployed
        GuideOverlayStage.CREATING -> R.string.pages_guide_popup_title_team_creating to R.string.pages_guide_popup_desc_team_creating
        GuideOverlayStage.DONE -> R.string.pages_guide_popup_title_done to
            if (guideState.skipMode) R.string.pages_guide_popup_desc_skip_done else R.string.pages_guide_popup_desc_done
        else -> if (teamFailed) {
            R.string.pages_guide_popup_title_team_failed to R.string.pages_guide_popup_desc_team_failed
        } else {
            R.string.pages_guide_popup_title_failed to R.string.pages_guide_popup_desc_failed
        }
    }
    val (actionRes, action) = when (guideState.stage) {
        GuideOverlayStage.DEPLOYING -> R.string.pages_guide_popup_action_deploying to GuidePopupPrimaryButtonResolvedOnClick
        GuideOverlayStage.DEPLOYED -> if (guideState.skipMode) {
            R.string.pages_guide_popup_action_go_chat to GuideSkipOrCompleteAction(guideState, mainConversation, viewModel, previewGuideOnboardingState)
        } else {
            R.string.pages_guide_popup_action_start to OpenGuideIntroPage
        }
        GuideOverlayStage.CREATING -> R.string.pages_guide_popup_action_more_query to OpenGuideIntroPage
        GuideOverlayStage.DONE -> R.string.pages_guide_popup_action_ack to
            GuideSkipOrCompleteAction(guideState, mainConversation, viewModel, previewGuideOnboardingState)
        else -> if (teamFailed) {
            R.string.pages_guide_popup_action_retry_failed to RetryFailedGuideQueriesAction(previewGuideOnboardingState, viewModel)
        } else {
            R.string.pages_guide_popup_action_retry_deploy to GuideRetryHandler(previewGuideOnboardingState, viewModel)
        }
    }
    // The scrim takes the taps meant for the blurred list behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(UniClawDesignSpec.Colors.modalScrim)
            .uniclawClickable(onClick = GuideOnboardingPopupCallbackTwo),
    )
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = pageHorizontalPadding, end = pageHorizontalPadding, bottom = 112.dp)
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, UniClawPageStyle.defaultCardShape)
            .uniclawClickable(onClick = GuideOnboardingPopupCallbackOne)
            .onGloballyPositioned(ExpandedGuidePopupBottomPxAction(expandedGuidePopupBottomPx))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AvatarView(label = stringResource(titleRes), isClaw = true, size = 40.dp, avatarUrl = viewModel.guideMainLobsterAvatar)
            Text(
                text = stringResource(titleRes),
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.listTitle,
            )
            Icon(
                painter = painterResource(R.drawable.uniclaw_guide_popup_collapse_icon),
                contentDescription = null,
                tint = Color.Unspecified,
                modifier = Modifier.size(24.dp).uniclawClickable(shape = CircleShape, onClick = CollapseGuideOverlayAction(previewGuideOnboardingState, viewModel)),
            )
        }
        Text(text = stringResource(descRes), color = UniClawDesignSpec.Colors.textSecondary, style = UniClawDesignSpec.Type.listPreview)
        guideState.selectedQueries.forEach { query ->
            val statusRes = when {
                query.id in guideState.createdQueryIds -> R.string.pages_guide_popup_status_created
                query.id in guideState.failedQueryIds -> R.string.pages_guide_popup_status_failed
                guideState.stage == GuideOverlayStage.CREATING -> R.string.pages_guide_popup_status_creating
                else -> R.string.pages_guide_popup_status_pending
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = query.title,
                    modifier = Modifier.weight(1f),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = UniClawDesignSpec.Type.meta,
                )
                Text(text = stringResource(statusRes), color = UniClawDesignSpec.Colors.textSecondary, style = UniClawDesignSpec.Type.meta)
            }
        }
        val actionEnabled = guideState.stage != GuideOverlayStage.DEPLOYING
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .background(
                    if (actionEnabled) UniClawDesignSpec.Colors.buttonBgPrimary else UniClawDesignSpec.Colors.buttonBgPrimaryDisabled,
                    RoundedCornerShape(UniClawDesignSpec.Radius.button),
                )
                .uniclawClickable(enabled = actionEnabled, shape = RoundedCornerShape(UniClawDesignSpec.Radius.button), onClick = action),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = stringResource(actionRes), color = UniClawDesignSpec.Colors.buttonTextOnPrimary, style = UniClawDesignSpec.Type.primaryButton)
        }
        if (guideState.stage == GuideOverlayStage.DONE && !guideState.skipMode) {
            Text(
                text = stringResource(R.string.pages_guide_popup_action_go_chat),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .uniclawClickable(onClick = CompleteGuideAction(previewGuideOnboardingState, viewModel)),
                color = UniClawDesignSpec.Colors.textLink,
                style = UniClawDesignSpec.Type.listPreview,
            )
        }
    }
}

private fun guideIconText(state: GuideOnboardingState): Int = when (state.stage) {
    GuideOverlayStage.DEPLOYING, GuideOverlayStage.CREATING -> R.string.pages_guide_popup_icon_deploying
    GuideOverlayStage.DEPLOYED -> R.string.pages_guide_popup_icon_ready
    GuideOverlayStage.DONE -> R.string.pages_guide_popup_icon_done
    else -> R.string.pages_guide_popup_icon_failed
}

/**
 * Offers a few public AI groups when the user has no group chat yet; entering one claims it and
 * opens its chat.
 */
@Composable
private fun BoxScope.SmartGroupGuideSheet(viewModel: ConversationListViewModel) {
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = pageHorizontalPadding, end = pageHorizontalPadding, bottom = 112.dp)
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, UniClawPageStyle.defaultCardShape)
            .uniclawClickable(onClick = SmartGroupGuideSheetCallback)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.pages_conversationlist_smart_group_guide_title),
                modifier = Modifier.weight(1f),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.listTitle,
            )
            Text(
                text = stringResource(R.string.common_action_close),
                modifier = Modifier.uniclawClickable(onClick = DismissSmartGroupGuideAction(viewModel)),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.meta,
            )
        }
        Text(
            text = stringResource(R.string.pages_conversationlist_smart_group_guide_subtitle),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.meta,
        )
        if (viewModel.smartGroupGuideLoading) {
            Text(
                text = stringResource(R.string.pages_conversationlist_smart_group_guide_loading),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.meta,
            )
        }
        val enterItem = EnterSmartGroupGuideItemAction(viewModel)
        viewModel.smartGroupGuideTemplates.forEach { template ->
            SmartGroupGuideItem(template, joining = viewModel.joiningSmartGroupTemplateId == template.id, onEnter = enterItem)
        }
        Text(
            text = stringResource(R.string.pages_conversationlist_smart_group_guide_go_discover),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .uniclawClickable { RouterManager.navigateTopLevelTab("pages/discover") },
            color = UniClawDesignSpec.Colors.textLink,
            style = UniClawDesignSpec.Type.listPreview,
        )
    }
}

@Composable
private fun SmartGroupGuideItem(template: PublicGroupTemplate, joining: Boolean, onEnter: (PublicGroupTemplate) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AvatarView(label = template.name, isClaw = false, size = 36.dp, avatarUrl = template.avatarUrl, avatarRole = AvatarRole.GROUP)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(text = template.name, color = UniClawDesignSpec.Colors.textPrimary, maxLines = 1, style = UniClawDesignSpec.Type.listPreview)
            Text(
                text = template.description,
                color = UniClawDesignSpec.Colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = UniClawDesignSpec.Type.meta,
            )
        }
        Text(
            text = stringResource(
                if (joining) R.string.pages_conversationlist_smart_group_guide_joining else R.string.pages_conversationlist_smart_group_guide_enter
            ),
            modifier = Modifier
                .background(UniClawDesignSpec.Colors.buttonBgPrimary, RoundedCornerShape(14.dp))
                .uniclawClickable(enabled = !joining, shape = RoundedCornerShape(14.dp)) { onEnter(template) }
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = UniClawDesignSpec.Colors.buttonTextOnPrimary,
            style = UniClawDesignSpec.Type.meta,
        )
    }
}

private const val DEPLOY_SLOW_AFTER_MS = 120_000L
