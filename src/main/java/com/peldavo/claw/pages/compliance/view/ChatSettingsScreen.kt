/*
 * Builds the chat settings page for a one-to-one or group chat, together with the helpers its
 * actions use. ChatSettingsScreen keeps all page state in remembered MutableStates seeded from the
 * route and from local caches. It derives the user's group role and rights from the loaded member
 * list, and it reloads group info and members each time the page resumes. Sections receive the
 * states themselves and act on them later. The dialogs and overlays at the bottom of the Box
 * appear when their flags are set and start network calls in the screen's coroutine scope, while
 * pin and mute move the switch before their request and undo the move if the request fails.
 */
package com.peldavo.claw.pages.compliance.view

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.peldavo.claw.R
import com.google.gson.Gson
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.storage.ApiCacheManager
import com.peldavo.claw.common.share.UniClawSharePayload
import com.peldavo.claw.common.share.UniClawShareSheet
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawDangerNoticeDialog
import com.peldavo.claw.common.ui.UniClawDialogPrimaryButton
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.features.groupinvite.GroupInviteDeepLink
import com.peldavo.claw.pages.adoptclaw.model.ClawProfile
import com.peldavo.claw.pages.chat.api.ChatApi
import com.peldavo.claw.pages.chat.model.ChatHistoryClearSync
import com.peldavo.claw.pages.chat.model.normalizeForwardTargetIdentity
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.conversationlist.model.GroupMemberSnapshotCache
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchBridge
import com.peldavo.claw.pages.discover.viewmodel.DiscoverShareAgentLaunchRequest
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.friends.model.FriendRemarkSync
import com.peldavo.claw.pages.profilesettings.view.AvatarSourcePicker
import com.peldavo.claw.pages.settings.view.SettingsCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Members shown before "more members" expands the grid. */
private const val COLLAPSED_MEMBER_COUNT = 14

/**
 * 聊天设置页：成员宫格、群信息、置顶/免打扰/搜索记录、举报、清空记录与退出或解散群聊。
 * isPinned / isMuted are the chat's current states, carried by the route.
 */
@Composable
fun ChatSettingsScreen(
    conversationId: String,
    conversationType: String,
    conversationTitle: String,
    rawConversationId: String,
    isPinned: Boolean,
    isMuted: Boolean,
    peerAvatar: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One ChatApi per screen instance, kept across recompositions.
    val api = remember { ChatApi() }
    val currentUserId = AuthState.userId()
    // Keyed on the route's type string, so the parse reruns only if that string changes; only
    // GROUP counts as a group chat below.
    val parsedType = remember(conversationType) { ConversationType.from(conversationType) }
    val isGroupConversation = parsedType == ConversationType.GROUP
    val normalizedConversationTitle = conversationTitle.trim()

    // The group name and the peer title both start from the trimmed route title; groupName is
    // later handed to the group info loader.
    val groupName = remember { mutableStateOf(normalizedConversationTitle) }
    val personalConversationTitle = remember { mutableStateOf(normalizedConversationTitle) }
    val personalConversationRemark = remember(calculation = PersonalConversationRemarkInitializer)
    // Seeded from the route once; remember has no key, so later route values don't reset what the
    // switches show.
    val isPinnedState = remember { mutableStateOf(isPinned) }
    val isMutedState = remember { mutableStateOf(isMuted) }
    // True while a pin or mute request is in flight; toggleConversationFlag ignores taps until it
    // is cleared.
    val pinUpdating = remember { mutableStateOf(false) }
    val muteUpdating = remember { mutableStateOf(false) }
    val groupImGroupId = remember(calculation = GroupImGroupIdStateFactory)
    val groupAnnouncement = remember(calculation = GroupAnnouncementStateFactory)
    val groupAvatarUrl = remember(calculation = GroupAvatarUrlStateFactory)
    val pendingUploadedGroupAvatarUrl = remember(calculation = PendingUploadedGroupAvatarUrlInitializer)
    val avatarUpdating = remember { mutableStateOf(false) }
    val showAvatarSourceDialog = remember { mutableStateOf(false) }
    // The invite link, and the flag that shows the share sheet with it.
    val groupInviteShareLink = remember { mutableStateOf("") }
    val showGroupInviteShareSheet = remember { mutableStateOf(false) }
    // Friends start from the contacts page's cache, so member remarks show before the first load.
    val friends = remember {
        // Any failure or a missing cache ends in an empty list: runCatching catches a parse error,
        // and a null result falls through to orEmpty.
        val cached = runCatching {
            Gson().fromJson(ApiCacheManager.getContactsCache(currentUserId), ContactsCacheSnapshotForSettings::class.java)
        }.getOrNull()
        mutableStateOf(cached?.friends.orEmpty())
    }
    val groupMembers = remember {
        // Seeded from the snapshot cache under the chat's ids before any IM group id is known, so
        // a cached grid can show at once.
        mutableStateOf(GroupMemberSnapshotCache.get(buildGroupMemberLoadCandidates(conversationId, rawConversationId, "")))
    }
    // Set by the member loader; the resume observer reads the first-load flag.
    val groupMembersFirstLoadReady = remember { mutableStateOf(false) }
    val groupMembersLastLoadedAt = remember { mutableStateOf(0L) }
    val groupMembersHydratedWithFriends = remember { mutableStateOf(false) }
    // Each refresh bumps this counter and hands both the new value and the state itself to
    // loadAndApplyGroupMembers.
    val groupMemberLoadToken = remember { mutableStateOf(0L) }
    val showAllGroupMembers = remember { mutableStateOf(false) }
    val showClearDialog = remember { mutableStateOf(false) }
    // Either flag opens the same leave-or-dismiss dialog below.
    val showGroupDangerDialog = remember { mutableStateOf(false) }
    val showGroupDismissSaveDialog = remember { mutableStateOf(false) }
    val groupDangerUpdating = remember { mutableStateOf(false) }
    // Set only in a one-to-one chat, to the user's own agent that this chat is with, if there is
    // one.
    val currentConversationOwnedAgent = remember { mutableStateOf<ClawProfile?>(null) }
    // The search text and ticked ids of the invite and remove overlays; the open helpers reset
    // them.
    val inviteKeyword = remember { mutableStateOf("") }
    val selectedInviteIds = remember { mutableStateOf(emptySet<String>()) }
    val showInviteOverlay = remember { mutableStateOf(false) }
    val removeKeyword = remember { mutableStateOf("") }
    val selectedRemoveIds = remember { mutableStateOf(emptySet<String>()) }
    val showRemoveOverlay = remember { mutableStateOf(false) }

    // The role of the first member whose id is logically this user's; it is empty while the list
    // is empty or holds no such member.
    val myRole = remember {
        derivedStateOf {
            groupMembers.value.firstOrNull { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }?.role.orEmpty()
        }
    }
    // Role names compare case-insensitively: "Owner" may dismiss, and an owner or an "admin" may
    // manage.
    val canDismissGroup: State<Boolean> = remember { derivedStateOf { myRole.value.equals("owner", ignoreCase = true) } }
    val canManageGroup: State<Boolean> = remember {
        derivedStateOf { canDismissGroup.value || myRole.value.equals("admin", ignoreCase = true) }
    }
    // A just-uploaded avatar wins while it is non-blank, so the row needn't wait for group info to
    // return the new link.
    val groupAvatarUrlForRow: State<String> = remember {
        derivedStateOf { pendingUploadedGroupAvatarUrl.value.ifBlank { groupAvatarUrl.value } }
    }

    fun refreshGroupMembers(forceRefresh: Boolean) {
        // The counter rises before the launch, so of two quick refreshes the later one holds the
        // higher token.
        val token = groupMemberLoadToken.value + 1
        groupMemberLoadToken.value = token
        // This runs in the screen's scope, so it is cancelled when the page leaves composition.
        scope.launch {
            loadAndApplyGroupMembers(
                api, conversationId, rawConversationId, forceRefresh, currentUserId, token, friends, groupImGroupId,
                groupMembers, groupMembersFirstLoadReady, groupMembersLastLoadedAt, groupMembersHydratedWithFriends,
                groupMemberLoadToken,
            )
        }
    }

    fun refreshGroupInfo(forceRefreshMembers: Boolean) {
        scope.launch {
            // The loader receives refreshGroupMembers itself and the force flag alongside the
            // states it may update.
            loadAndApplyGroupInfo(
                api, conversationId, normalizedConversationTitle, groupName, groupAnnouncement, groupImGroupId,
                pendingUploadedGroupAvatarUrl, groupAvatarUrl, ::refreshGroupMembers, forceRefreshMembers,
            )
        }
    }

    // Group info and members reload each time the page resumes (after rename, announcement, invite).
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, conversationId) {
        // Only ON_RESUME of a group chat reacts; the force flag passed is
        // groupMembersFirstLoadReady, so it stays false until that flag has been set.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isGroupConversation) refreshGroupInfo(groupMembersFirstLoadReady.value)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The result is what Compose disposes when the owner or conversationId changes or the page
        // leaves composition; it receives the same owner and observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on conversationId; a group chat's effect finishes at once.
    LaunchedEffect(conversationId) {
        if (!isGroupConversation) {
            // A failed agent lookup counts as none; the chat's own agent is the one whose id
            // logically matches the conversation id.
            currentConversationOwnedAgent.value = runCatching { api.getLobsters(currentUserId) }.getOrDefault(emptyList())
                .firstOrNull { DisplayNameResolver.sameLogicalUserId(it.id, conversationId) }
            // collect suspends this effect for as long as the flow runs, so the agent lookup must
            // come first; a new conversationId cancels it and starts it again.
            FriendRemarkSync.observe().collect(
                FriendRemarkCollector(conversationId, rawConversationId, parsedType, personalConversationTitle, personalConversationRemark)
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(UniClawPageStyle.pageBackground)) {
        GroupStyleTopBarPageLayout(title = stringResource(R.string.pages_chat_settings_title)) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A group shows every loaded member, then the add tile, then the remove tile for a
                // manager only; remove is enabled only with more than one member, so a lone owner
                // gets a disabled tile.
                val gridItems = if (isGroupConversation) {
                    groupMembers.value.map { GroupMemberGridItem.Member(it) } + GroupMemberGridItem.AddAction +
                        listOfNotNull(GroupMemberGridItem.RemoveAction(groupMembers.value.size > 1).takeIf { canManageGroup.value })
                } else {
                    // A one-to-one chat shows one tile for the peer, with both of its ids set to
                    // the conversation id, followed by an add tile that starts a new group with
                    // that peer.
                    listOf(
                        GroupMemberGridItem.Member(
                            GroupMember(conversationId, conversationId, groupId = "", nickname = personalConversationTitle.value, avatar = peerAvatar, role = ""),
                        ),
                        GroupMemberGridItem.AddAction,
                    )
                }
                // Rebuilt only when conversationId changes; the one-to-one version ignores which
                // tile was tapped and always opens the peer.
                val onMemberClick: (GroupMember) -> Unit = remember(conversationId) {
                    if (isGroupConversation) GroupMemberDetailNavigator(conversationId, friends)
                    else { _ -> NavigateToFriendDetailAction(false, conversationId, personalConversationTitle, personalConversationRemark)() }
                }
                SettingsCard {
                    GroupMemberGrid(
                        items = if (showAllGroupMembers.value) gridItems
                        else gridItems.filterIsInstance<GroupMemberGridItem.Member>().take(COLLAPSED_MEMBER_COUNT) +
                            gridItems.filterNot { it is GroupMemberGridItem.Member },
                        onMemberClick = onMemberClick,
                        onAdd = if (isGroupConversation) OpenInviteOverlayAction(true, inviteKeyword, selectedInviteIds, showInviteOverlay)
                        else NavigateToCreateGroupAction(false, conversationId),
                        onRemove = OpenRemoveOverlayAction(isGroupConversation, canManageGroup, removeKeyword, selectedRemoveIds, showRemoveOverlay),
                    )
                    // The toggle appears only past the limit: 14 members show no row, and 15 show
                    // it.
                    if (gridItems.count { it is GroupMemberGridItem.Member } > COLLAPSED_MEMBER_COUNT) {
                        SettingsArrowRow(
                            title = stringResource(
                                if (showAllGroupMembers.value) R.string.pages_chat_settings_collapse_members else R.string.pages_chat_settings_more_members,
                            ),
                            onClick = if (showAllGroupMembers.value) HideAllGroupMembersAction(showAllGroupMembers)
                            else ShowAllGroupMembersAction(showAllGroupMembers),
                        )
                    }
                }
                // Group chats get the info card and ChatActionsSection with the invite-share
                // states; one-to-one chats get ChatSettingsRows with the owned-agent state
                // instead.
                if (isGroupConversation) {
                    SettingsCard {
                        GroupInfoSection(
                            isGroupConversation, canManageGroup, conversationId, groupName, conversationTitle, avatarUpdating,
                            showAvatarSourceDialog, rawConversationId, groupImGroupId, groupAvatarUrlForRow, groupAnnouncement,
                        )
                        // Only the owner sees the admins entry; an admin with manage rights does
                        // not.
                        if (canDismissGroup.value) {
                            HorizontalDivider(thickness = UniClawPageStyle.hairlineThickness, color = UniClawPageStyle.cardItemDivider)
                            // A blank group name falls back to the route title in the admins
                            // route.
                            SettingsArrowRow(
                                title = stringResource(R.string.pages_chat_group_admins),
                                onClick = { navigateToGroupAdmins(conversationId, groupName.value.ifBlank { conversationTitle }, rawConversationId) },
                            )
                        }
                    }
                    SettingsCard {
                        ChatActionsSection(
                            conversationId, parsedType, isGroupConversation, groupName, personalConversationTitle, rawConversationId,
                            currentUserId, isPinnedState, pinUpdating, scope, api, groupImGroupId, context, isMutedState,
                            muteUpdating, groupInviteShareLink, showGroupInviteShareSheet,
                        )
                    }
                } else {
                    SettingsCard {
                        ChatSettingsRows(
                            conversationId, parsedType, isGroupConversation, groupName, personalConversationTitle, rawConversationId,
                            isPinnedState, pinUpdating, scope, api, groupImGroupId, context, isMutedState, muteUpdating,
                            currentConversationOwnedAgent,
                        )
                    }
                }
                SettingsCard {
                    ChatSettingsReportRow(conversationId, parsedType, isGroupConversation, groupName, personalConversationTitle)
                    HorizontalDivider(thickness = UniClawPageStyle.hairlineThickness, color = UniClawPageStyle.cardItemDivider)
                    // This only opens the confirm dialog; the request waits for confirm.
                    SettingsArrowRow(
                        title = stringResource(R.string.pages_chat_settings_clear_records),
                        onClick = { showClearDialog.value = true },
                    )
                }
                if (isGroupConversation) {
                    DangerActionRowContent(canDismissGroup, groupDangerUpdating, showGroupDismissSaveDialog, showGroupDangerDialog)()
                }
                Spacer(modifier = Modifier.height(24.dp))
            }
        }

        if (showClearDialog.value) {
            // stringResource is composable, so the toast text is read here, during composition,
            // and captured by the confirm lambda.
            val clearedText = stringResource(R.string.pages_chat_settings_clear_records_success)
            UniClawDangerNoticeDialog(
                title = stringResource(R.string.pages_chat_settings_clear_records_confirm_title),
                message = stringResource(R.string.pages_chat_settings_clear_records_confirm_message),
                confirmText = stringResource(R.string.common_action_confirm),
                onConfirm = {
                    showClearDialog.value = false
                    scope.launch {
                        // The dialog is already closed by now; on success both ConversationUiSync
                        // and ChatHistoryClearSync are notified before the toast, and on failure
                        // the exception's message, or an empty one, is toasted.
                        runCatching { api.clearConversationHistory(conversationId, parsedType, rawConversationId) }
                            .onSuccess {
                                ConversationUiSync.publishConversationCleared(conversationId, parsedType)
                                ChatHistoryClearSync.publish(conversationId, parsedType, rawConversationId)
                                UniClawToast.show(context, clearedText, Toast.LENGTH_SHORT)
                            }
                            .onFailure { UniClawToast.show(context, it.message.orEmpty(), Toast.LENGTH_SHORT) }
                    }
                },
                dismissText = stringResource(R.string.common_action_cancel),
                onDismissClick = { showClearDialog.value = false },
            )
        }
        // Both flags open the same dialog; whether it dismisses or leaves is fixed from the owner
        // right at composition and captured in dismiss.
        if (showGroupDangerDialog.value || showGroupDismissSaveDialog.value) {
            val dismiss = canDismissGroup.value
            UniClawDangerNoticeDialog(
                title = stringResource(if (dismiss) R.string.pages_chat_group_confirm_dismiss else R.string.pages_chat_group_confirm_leave),
                message = stringResource(if (dismiss) R.string.pages_chat_group_dismiss_desc else R.string.pages_chat_group_leave_desc),
                confirmText = stringResource(if (dismiss) R.string.pages_chat_group_dismiss else R.string.pages_chat_group_leave),
                onConfirm = {
                    showGroupDangerDialog.value = false
                    showGroupDismissSaveDialog.value = false
                    groupDangerUpdating.value = true
                    scope.launch {
                        // groupDangerUpdating was set before the launch and is cleared after
                        // either outcome; success drops the chat from the list and jumps to the
                        // conversation list tab.
                        runCatching {
                            if (dismiss) api.dismissGroup(currentUserId, conversationId) else api.leaveGroup(currentUserId, conversationId)
                        }.onSuccess {
                            ConversationUiSync.publishConversationDeleted(conversationId, parsedType)
                            RouterManager.navigateTopLevelTab("pages/conversationlist")
                        }.onFailure { UniClawToast.show(context, it.message.orEmpty(), Toast.LENGTH_SHORT) }
                        groupDangerUpdating.value = false
                    }
                },
                dismissText = stringResource(R.string.common_action_cancel),
                onDismissClick = { showGroupDangerDialog.value = false; showGroupDismissSaveDialog.value = false },
            )
        }
        // The picked or taken image, cropped as the profile's avatar is, is uploaded and set as the group's avatar; the
        // row shows it at once and the group info reloads.
        AvatarSourcePicker(showAvatarSourceDialog, { UniClawToast.show(context, it, Toast.LENGTH_SHORT) }) { croppedUri ->
            avatarUpdating.value = true
            scope.launch {
                // The uploaded link is the result; if setting the group avatar throws, the whole
                // step fails, so the row keeps its old picture.
                runCatching { api.ensureUploadedAvatar(currentUserId, croppedUri).also { api.updateGroupAvatar(currentUserId, conversationId, it) } }
                    .onSuccess { pendingUploadedGroupAvatarUrl.value = it; refreshGroupInfo(false) }
                    .onFailure { UniClawToast.show(context, it.message.orEmpty(), Toast.LENGTH_SHORT) }
                // Cleared after success and failure alike.
                avatarUpdating.value = false
            }
        }
        if (showInviteOverlay.value) {
            // Friends already in the group are left out by comparing normalized ids; each friend
            // is listed under their remark, else their nickname.
            val memberIds = groupMembers.value.map { DisplayNameResolver.normalizeUserId(it.userId) }.toSet()
            MemberPickOverlay(
                title = stringResource(R.string.pages_chat_group_invite),
                candidates = friends.value.filter { DisplayNameResolver.normalizeUserId(it.userId) !in memberIds }
                    .map { it.userId to it.remark.ifBlank { it.nickname } },
                keyword = inviteKeyword,
                selected = selectedInviteIds,
                onDismiss = { showInviteOverlay.value = false },
                onConfirm = { ids ->
                    showInviteOverlay.value = false
                    scope.launch {
                        // The ids go as one list in a single request.
                        runCatching { api.addGroupMembers(currentUserId, conversationId, ids.toList()) }
                            .onFailure { UniClawToast.show(context, it.message.orEmpty(), Toast.LENGTH_SHORT) }
                        // The member list is force-reloaded whether or not the add succeeded.
                        refreshGroupMembers(true)
                    }
                },
            )
        }
        if (showRemoveOverlay.value) {
            // Everyone but this user can be ticked, listed under the same display name as in the
            // grid.
            MemberPickOverlay(
                title = stringResource(R.string.pages_chat_group_remove),
                candidates = groupMembers.value.filterNot { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }
                    .map { it.userId to groupMemberDisplayName(it) },
                keyword = removeKeyword,
                selected = selectedRemoveIds,
                onDismiss = { showRemoveOverlay.value = false },
                onConfirm = { ids ->
                    showRemoveOverlay.value = false
                    scope.launch {
                        // Removals go one by one; a failure is toasted and the rest still run, and
                        // a single forced reload follows.
                        ids.forEach { id ->
                            runCatching { api.removeGroupMember(currentUserId, conversationId, id) }
                                .onFailure { UniClawToast.show(context, it.message.orEmpty(), Toast.LENGTH_SHORT) }
                        }
                        refreshGroupMembers(true)
                    }
                },
            )
        }
        if (showGroupInviteShareSheet.value) {
            // Shares whatever link is in groupInviteShareLink when the flag is raised;
            // openGroupInviteShareSheet sets both.
            UniClawShareSheet(
                payload = UniClawSharePayload(
                    title = stringResource(R.string.pages_chat_group_invite_share_title),
                    description = stringResource(R.string.pages_chat_group_invite_share_desc),
                    webpageUrl = groupInviteShareLink.value,
                ),
                onDismiss = { showGroupInviteShareSheet.value = false },
            )
        }
    }
}

/** Members, then the add and remove tiles, in rows of five. */
@Composable
private fun GroupMemberGrid(
    items: List<GroupMemberGridItem>,
    onMemberClick: (GroupMember) -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    // FlowRow wraps tiles onto new rows, so how many fit in a row follows from the style's item
    // width and gap.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(
            horizontal = GroupMemberGridStyle.CardHorizontalPadding,
            vertical = GroupMemberGridStyle.CardVerticalPadding,
        ),
        horizontalArrangement = Arrangement.spacedBy(GroupMemberGridStyle.HorizontalGap),
        verticalArrangement = Arrangement.spacedBy(GroupMemberGridStyle.VerticalGap),
    ) {
        // Each item yields its label and click: a member's name and detail action, "+" with onAdd,
        // and "−" with onRemove, or with NoOpAction when disabled.
        items.forEach { item ->
            val (label, onClick) = when (item) {
                is GroupMemberGridItem.Member -> groupMemberDisplayName(item.member) to GroupMemberClickAction(onMemberClick, item)
                GroupMemberGridItem.AddAction -> "+" to onAdd
                is GroupMemberGridItem.RemoveAction -> "−" to (if (item.enabled) onRemove else NoOpAction)
            }
            // Every tile has the same fixed width and height and is clickable as a whole.
            Column(
                modifier = Modifier.width(GroupMemberGridStyle.ItemWidth).height(GroupMemberGridStyle.ItemHeight).clickable(onClick = onClick),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Members get their avatar, drawn as an agent when userType is "lobster" in any
                // case; action tiles get a grey square with 12dp rounded corners and the symbol.
                if (item is GroupMemberGridItem.Member) {
                    AvatarView(
                        label = label,
                        isClaw = item.member.userType.equals("lobster", ignoreCase = true),
                        size = GroupMemberGridStyle.AvatarSize,
                        modifier = Modifier.size(GroupMemberGridStyle.AvatarSize),
                        avatarUrl = item.member.avatar,
                    )
                } else {
                    Box(
                        modifier = Modifier.size(GroupMemberGridStyle.AvatarSize)
                            .background(UniClawPageStyle.cardItemDivider, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) { Text(label, color = UniClawDesignSpec.Colors.textSecondary) }
                }
                // Only members get a name caption, cut to one line.
                if (item is GroupMemberGridItem.Member) {
                    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, color = UniClawDesignSpec.Colors.textSecondary)
                }
            }
        }
    }
}

/** The invite and remove overlays: a filtered list of people to tick, confirmed at once. */
@Composable
private fun MemberPickOverlay(
    title: String,
    candidates: List<Pair<String, String>>,
    keyword: MutableState<String>,
    selected: MutableState<Set<String>>,
    onDismiss: () -> Unit,
    onConfirm: (Set<String>) -> Unit,
) {
    // Dismissing leaves the keyword and selection as they are; the openers clear them the next
    // time.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().background(UniClawPageStyle.pageBackground, RoundedCornerShape(16.dp)).padding(16.dp),
        ) {
            Text(title, color = UniClawDesignSpec.Colors.textPrimary)
            // The list has a fixed 320dp height and scrolls inside it.
            LazyColumn(modifier = Modifier.fillMaxWidth().height(320.dp)) {
                // A blank keyword lists everyone; otherwise the trimmed keyword is matched
                // case-insensitively against the name only, so " an " finds "Anna" but ids are
                // never searched.
                items(candidates.filter { keyword.value.isBlank() || it.second.contains(keyword.value.trim(), ignoreCase = true) }) { (id, name) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = id in selected.value,
                            onCheckedChange = { on -> selected.value = if (on) selected.value + id else selected.value - id },
                        )
                        Text(name, color = UniClawDesignSpec.Colors.textPrimary)
                    }
                }
            }
            UniClawDialogPrimaryButton(
                text = stringResource(R.string.common_action_confirm),
                onClick = { if (selected.value.isNotEmpty()) onConfirm(selected.value) },
            )
        }
    }
}

internal fun groupMemberDisplayName(member: GroupMember): String =
    DisplayNameResolver.resolveDisplayName(member.nickname, member.userCode, member.userId)

internal fun normalizeConversationIdentity(raw: String, conversationType: ConversationType): String =
    normalizeForwardTargetIdentity(raw, conversationType)

/** "GROUP_abc" and "abc" name the same group for the group API; a blank id names none. */
internal fun normalizeChatGroupIdForChatGroupApi(conversationId: String): String? =
    conversationId.trim().removePrefix("GROUP_").ifBlank { null }

/** Two avatar links name the same picture when they match without their query (cache busting). */
internal fun isSameAvatarSourceUrl(first: String, second: String): Boolean {
    // Both sides are trimmed and cut at '?': "a.png?v=2" and "a.png?v=3" match, while two blank
    // links never do.
    val a = first.trim().substringBefore('?')
    return a.isNotBlank() && a == second.trim().substringBefore('?')
}

/** The ids a group's members may stand under: the chat's ids, the IM group id, each with and without "GROUP_". */
internal fun buildGroupMemberLoadCandidates(conversationId: String, rawConversationId: String, groupImGroupId: String): List<String> =
    listOf(conversationId, rawConversationId, groupImGroupId).map { it.trim() }.filter { it.isNotBlank() }
        .flatMap { listOf(it, it.removePrefix("GROUP_")) }.distinct()

/** The first candidate's list that holds this user; else the first non-empty one. */
internal suspend fun loadGroupMembersFromCandidates(api: ChatApi, currentUserId: String, candidateIds: List<String>): List<GroupMember> {
    // Tries each id in turn, waiting on each request; a failed request counts as an empty list.
    var fallback = emptyList<GroupMember>()
    for (groupId in candidateIds) {
        val members = runCatching { api.getGroupMembers(currentUserId, groupId) }.getOrDefault(emptyList())
        // Stops at the first list that contains this user, so later ids are not fetched.
        if (members.any { DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId) }) return members
        // fallback takes the first non-empty list, since an empty list leaves it empty for the
        // next one to fill; with none, the result is empty.
        if (fallback.isEmpty()) fallback = members
    }
    return fallback
}

/** A member who is my friend shows under my remark for them. */
internal fun resolveGroupMembersForSettings(members: List<GroupMember>, friends: List<Friend>): List<GroupMember> =
    members.map { member ->
        val remark = friends.firstOrNull { DisplayNameResolver.sameLogicalUserId(it.userId, member.userId) }?.remark.orEmpty()
        // The first friend whose id logically matches supplies the remark, which replaces the
        // nickname; a blank remark keeps the member as is.
        if (remark.isBlank()) member else member.copy(nickname = remark)
    }

/** The owner first, then admins, then everyone else in the server's order. */
internal fun sortGroupMembersForDisplay(members: List<GroupMember>): List<GroupMember> =
    members.sortedBy { if (it.role.equals("owner", ignoreCase = true)) 0 else if (it.isAdmin) 1 else 2 }

/** Only a one-to-one chat with an agent of mine offers "share my agent". */
internal fun canShareCurrentConversationAgent(parsedType: ConversationType, agent: State<ClawProfile?>): Boolean =
    parsedType == ConversationType.LOBSTER && agent.value != null

/** Opens discover's share page on this chat's agent. */
internal fun navigateToShareCurrentAgent(context: Context, currentConversationOwnedAgentState: MutableState<ClawProfile?>) {
    // No agent means no navigation; the request goes to the bridge before the share page opens.
    val agent = currentConversationOwnedAgentState.value ?: return
    DiscoverShareAgentLaunchBridge.submit(DiscoverShareAgentLaunchRequest(agent.id, openDetailsForPreferred = true, createdAgent = agent))
    RouterManager.navigate("pages/discover/share-agent")
}

/** The local pin shows at once and sticks in the chat list; a failed request turns it back. */
internal fun togglePin(
    scope: CoroutineScope,
    pinUpdatingState: MutableState<Boolean>,
    conversationId: String,
    rawConversationId: String,
    parsedType: ConversationType,
    api: ChatApi,
    groupImGroupIdState: MutableState<String>,
    context: Context,
    isPinnedState: MutableState<Boolean>,
    target: Boolean,
) = toggleConversationFlag(scope, pinUpdatingState, isPinnedState, target, context) {
    // A blank raw id is replaced by the IM group id; the chat list is told of the new pin only
    // after the request returns without throwing.
    api.pinConversation(conversationId, parsedType, rawConversationId.ifBlank { groupImGroupIdState.value }, target)
    ConversationUiSync.publishConversationPinned(conversationId, parsedType, rawConversationId, target)
}

/** Mute, as pin. */
internal fun toggleMute(
    scope: CoroutineScope,
    muteUpdatingState: MutableState<Boolean>,
    conversationId: String,
    rawConversationId: String,
    parsedType: ConversationType,
    api: ChatApi,
    groupImGroupIdState: MutableState<String>,
    context: Context,
    isMutedState: MutableState<Boolean>,
    target: Boolean,
) = toggleConversationFlag(scope, muteUpdatingState, isMutedState, target, context) {
    // Unlike pin, a successful mute publishes nothing to ConversationUiSync.
    api.muteConversation(conversationId, parsedType, rawConversationId.ifBlank { groupImGroupIdState.value }, target)
}

/**
 * Shared by pin and mute, which runs the guard, the early switch change, the request and the undo
 * on failure; the request lambda carries the API call and any publishing.
 */
private fun toggleConversationFlag(
    scope: CoroutineScope,
    updating: MutableState<Boolean>,
    flag: MutableState<Boolean>,
    target: Boolean,
    context: Context,
    request: suspend () -> Unit,
) {
    // A tap during a request is dropped, not queued.
    if (updating.value) return
    val previous = flag.value
    updating.value = true
    // The flag moves before the request so the switch answers at once; previous is kept to put it
    // back.
    flag.value = target
    scope.launch {
        // On any failure the old value returns and the message, or an empty one, is toasted;
        // updating clears after both outcomes.
        runCatching { request() }.onFailure {
            flag.value = previous
            UniClawToast.show(context, it.message.orEmpty(), Toast.LENGTH_SHORT)
        }
        updating.value = false
    }
}

/** The invite link of this group, from me, shown in the share sheet. */
internal fun openGroupInviteShareSheet(
    isGroupConversation: Boolean,
    currentUserId: String,
    scope: CoroutineScope,
    context: Context,
    conversationId: String,
    rawConversationId: String,
    groupImGroupId: MutableState<String>,
    api: ChatApi,
    groupInviteShareLink: MutableState<String>,
    showGroupInviteShareSheet: MutableState<Boolean>,
) {
    // The group id comes from the conversation id, or from the raw id when that is blank, with one
    // "GROUP_" prefix removed.
    val groupId = normalizeChatGroupIdForChatGroupApi(conversationId.ifBlank { rawConversationId })
    // A one-to-one chat, an empty group id or a blank user id shows the invite-empty toast and
    // opens nothing.
    if (!isGroupConversation || groupId == null || currentUserId.isBlank()) {
        UniClawToast.show(context, context.getString(R.string.pages_chat_group_invite_empty), Toast.LENGTH_SHORT)
        return
    }
    // The link carries the normalized group id and this user's id.
    groupInviteShareLink.value = GroupInviteDeepLink.buildLink(groupId, currentUserId)
    // The sheet opens only once the link is in place.
    showGroupInviteShareSheet.value = true
}

/** Renaming a group opens the group rename page with the name to edit (the caller checked the right to). */
internal object ChatGroupRenameHost {
    fun requestRenameDialog(groupId: String, initialName: String) {
        // Hands the action fresh states set to true and to the name, with groupId in the
        // conversation id's place.
        NavigateToGroupRenameAction(true, groupId, mutableStateOf(true), mutableStateOf(initialName), initialName)()
    }
}
