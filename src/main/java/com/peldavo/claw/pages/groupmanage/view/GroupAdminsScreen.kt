/*
 * Shows a group's administrator page with a notice card, an entry that opens a picker for
 * promoting members, and the current admin list, where the owner gets remove buttons.
 * GroupAdminsScreen binds the chat view model to the conversation, then derives from its
 * groupMembers list the caller's role, the admins, the promotable members and the free slots under
 * a cap of three. Picker visibility, keyword, selected ids and a submit token live in MutableState
 * holders shared with small action objects. After a submit, an effect closes and clears the picker
 * once the view model's completion marker reaches the token.
 */
package com.peldavo.claw.pages.groupmanage.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawSelectionCheck
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupMember

/**
 * Cap on admins per group; it drives the add entry's enabled state, the free slot count given to
 * the picker and the "n of max" header in the list card.
 */
private const val GroupAdminMaxCount = 3

/**
 * Entry composable for the admin page; it owns all picker state and passes only plain values and
 * callbacks to the private composables below.
 */
@Composable
fun GroupAdminsScreen(
    conversationId: String,
    conversationTitle: String,
    rawConversationId: String = "",
    viewModel: ChatViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
) {
    // Keyed on all three ids, so the view model is bound again whenever any of them changes, and
    // only once per value set otherwise.
    LaunchedEffect(conversationId, conversationTitle, rawConversationId) {
        viewModel.bindConversation(
            conversationId = conversationId,
            conversationType = ConversationType.GROUP,
            title = conversationTitle,
            rawConversationId = rawConversationId
        )
    }

    // Read once when the screen enters composition; a change of signed-in user while the screen
    // stays shown is not picked up here.
    val currentUserId = remember { AuthState.userId() }
    // Role of the signed-in user in this group, matched through DisplayNameResolver rather than
    // plain equality; it becomes an empty string when the user is not in groupMembers, which makes
    // isOwner false below.
    val currentUserRole by remember(viewModel.groupMembers) {
        derivedStateOf {
            viewModel.groupMembers.firstOrNull {
                DisplayNameResolver.sameLogicalUserId(it.userId, currentUserId)
            }?.role.orEmpty()
        }
    }
    // Role comparison ignores case, so "Owner" and "OWNER" both grant owner rights on this page.
    val isOwner by remember(currentUserRole) {
        derivedStateOf { currentUserRole.equals("owner", ignoreCase = true) }
    }
    // Rebuilt whenever groupMembers is replaced by a new list instance, because the list itself is
    // the remember key.
    val adminMembers by remember(viewModel.groupMembers) {
        derivedStateOf {
            viewModel.groupMembers.filter { it.role.equals("admin", ignoreCase = true) }
        }
    }
    // The State object is kept and passed to OpenAddPickerAction as is, together with
    // candidateMembersState, so the action gets the holder rather than a value copied at
    // composition time.
    val canAddAdminState = remember(isOwner, adminMembers) {
        derivedStateOf { isOwner && adminMembers.size < GroupAdminMaxCount }
    }
    val canAddAdmin by canAddAdminState
    val availableAdminSlotsState = remember(adminMembers) {
        // Free admin slots, never negative: with 1 admin this is 3 - 1 = 2, and with 4 admins it
        // is 3 - 4 = -1, clamped to 0.
        derivedStateOf { (GroupAdminMaxCount - adminMembers.size).coerceAtLeast(0) }
    }
    val availableAdminSlots by availableAdminSlotsState
    val candidateMembersState = remember(viewModel.groupMembers) {
        derivedStateOf {
            // Only members whose role is "member", ignoring case, can be picked; owners, admins
            // and any other role are left out.
            viewModel.groupMembers.filter {
                it.role.equals("member", ignoreCase = true) && !it.role.equals("owner", ignoreCase = true)
            }
        }
    }
    val candidateMembers by candidateMembersState
    // The picker state sits in MutableState holders that are also given to the action objects, so
    // a write from an action and a write through the local delegated vars land in the same state
    // and recompose the screen.
    val showAddPickerState = remember { mutableStateOf(false) }
    var showAddPicker by showAddPickerState
    val pickerKeywordState = remember { mutableStateOf("") }
    var pickerKeyword by pickerKeywordState
    val selectedCandidateUserIdsState = remember { mutableStateOf(setOf<String>()) }
    var selectedCandidateUserIds by selectedCandidateUserIdsState
    // Zero means no submit is pending; a nonzero value is compared with
    // viewModel.groupActionCompletedAt by the effect below.
    val submitTokenState = remember { mutableLongStateOf(0L) }
    var submitToken by submitTokenState

    // Reset the picker once a group action has completed after the last submit.
    LaunchedEffect(viewModel.groupActionCompletedAt, submitToken) {
        // With token 500, a completion marker of 480 leaves the picker open, while 520 closes it,
        // clears keyword and selection and sets the token back to 0 so the reset runs only once
        // per submit.
        if (submitToken > 0L && viewModel.groupActionCompletedAt >= submitToken) {
            showAddPicker = false
            pickerKeyword = ""
            selectedCandidateUserIds = setOf()
            submitToken = 0L
        }
    }

    PageWrapper(viewModel = viewModel) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .imePadding()
        ) {
            Column(Modifier.fillMaxSize()) {
                GroupStylePageTopBar(title = stringResource(R.string.pages_chat_group_admins))

                GroupAdminsNoticeCard()

                // Enabled only for the owner, with fewer than three admins and at least one
                // candidate; the clickable modifier in GroupAdminsAddEntry ignores taps otherwise.
                GroupAdminsAddEntry(
                    enabled = canAddAdmin && candidateMembers.isNotEmpty(),
                    subtitle = when {
                        !isOwner -> stringResource(R.string.pages_chat_group_admin_owner_only_hint)
                        adminMembers.size >= GroupAdminMaxCount ->
                            stringResource(R.string.pages_chat_group_admin_limit_hint)
                        candidateMembers.isEmpty() ->
                            stringResource(R.string.pages_chat_group_admin_no_candidate)
                        else -> ""
                    },
                    onClick = OpenAddPickerAction(canAddAdminState, candidateMembersState, showAddPickerState)
                )

                // Only the owner gets remove buttons; RemoveAdminAction receives the same
                // submit-token holder that the picker's confirm action uses.
                GroupAdminsListCard(
                    admins = adminMembers,
                    canRemove = isOwner,
                    onRemove = RemoveAdminAction(viewModel, submitTokenState),
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = pageHorizontalPadding, top = 12.dp, end = pageHorizontalPadding, bottom = 20.dp)
                )
            }

            // Drawn after the Column inside the same Box, so the overlay covers the whole page
            // with its own full-size background while it is shown.
            if (showAddPicker) {
                GroupAdminAddPickerOverlay(
                    keyword = pickerKeyword,
                    selectedUserIds = selectedCandidateUserIds,
                    maxSelectable = availableAdminSlots,
                    members = candidateMembers,
                    onBack = ClosePickerAction(showAddPickerState, pickerKeywordState, selectedCandidateUserIdsState),
                    onKeywordChange = PickerKeywordChangeAction(pickerKeywordState),
                    onClearKeyword = ClearPickerKeywordAction(pickerKeywordState),
                    // Deselecting is always allowed; selecting only while free slots remain, so with
                    // 2 slots and 2 selected a third tap changes nothing.
                    onToggle = ToggleCandidateAction(selectedCandidateUserIdsState, availableAdminSlotsState),
                    // The token is set before the calls, so a completion stamped during them still
                    // counts as later than this submit.
                    onConfirm = GroupAdminsSubmitAction(selectedCandidateUserIdsState, submitTokenState, viewModel)
                )
            }
        }
    }
}

/**
 * Static card of one title and three notice lines; it takes no state and never changes during the
 * screen's life.
 */
@Composable
private fun GroupAdminsNoticeCard() {
    Column(
        modifier = Modifier
            .padding(start = pageHorizontalPadding, top = 16.dp, end = pageHorizontalPadding)
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(16.dp))
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(
            stringResource(R.string.pages_chat_group_admin_notice_title),
            color = UniClawDesignSpec.Colors.textListTitle,
            style = TextStyle(
                fontSize = getDpText(16),
                fontWeight = FontWeight.W600,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            stringResource(R.string.pages_chat_group_admin_notice_1),
            color = UniClawDesignSpec.Colors.textSecondary,
            modifier = Modifier.padding(top = 10.dp),
            style = TextStyle(
                fontSize = getDpText(14),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(22),
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            stringResource(R.string.pages_chat_group_admin_notice_2),
            color = UniClawDesignSpec.Colors.textSecondary,
            modifier = Modifier.padding(top = 4.dp),
            style = TextStyle(
                fontSize = getDpText(14),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(22),
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Text(
            stringResource(R.string.pages_chat_group_admin_notice_3),
            color = UniClawDesignSpec.Colors.textSecondary,
            modifier = Modifier.padding(top = 4.dp),
            style = TextStyle(
                fontSize = getDpText(14),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(22),
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

/**
 * Add-admin row; when disabled it keeps its layout but greys the icon and label and stops reacting
 * to taps.
 */
@Composable
private fun GroupAdminsAddEntry(
    enabled: Boolean,
    subtitle: String,
    onClick: () -> Unit
) {
    val brandColor = Color(0xFF191919)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = pageHorizontalPadding, top = 12.dp, end = pageHorizontalPadding)
            .height(56.dp)
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(16.dp))
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(Color(0xFFF4F4F4), CircleShape)
                .border(0.5.dp, UniClawPageStyle.cardStroke, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.uniclaw_group_manage_plus_icon),
                contentDescription = null,
                tint = if (enabled) brandColor else Color(0xFFBDBDBD),
                modifier = Modifier.size(14.dp)
            )
        }
        Text(
            stringResource(R.string.pages_chat_group_admin_add_member),
            color = if (enabled) brandColor else Color(0xFFB0B0B0),
            modifier = Modifier.padding(start = 12.dp),
            style = TextStyle(
                fontSize = getDpText(16),
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Spacer(Modifier.weight(1f))
        // A blank subtitle is not drawn at all, so an enabled entry shows just the icon and label.
        if (subtitle.isNotBlank()) {
            Text(
                subtitle,
                color = Color(0xFF9A9A9A),
                modifier = Modifier.padding(end = 8.dp),
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

/**
 * Card listing the current admins with a count header; its weight modifier from the caller gives
 * it the rest of the page height, which the inner LazyColumn fills.
 */
@Composable
private fun GroupAdminsListCard(
    admins: List<GroupMember>,
    canRemove: Boolean,
    onRemove: (GroupMember) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
            .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.pages_chat_group_admin_current),
                color = UniClawDesignSpec.Colors.textListTitle,
                style = TextStyle(
                    fontSize = getDpText(16),
                    fontWeight = FontWeight.W600,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            Spacer(Modifier.weight(1f))
            // Header count is formatted from the number of admins and the fixed cap of three, so
            // the text reads as two values such as 2 and 3.
            Text(
                stringResource(R.string.pages_chat_group_admin_count, admins.size, GroupAdminMaxCount),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = getDpText(13),
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
        HorizontalDivider(thickness = UniClawPageStyle.hairlineThickness, color = UniClawPageStyle.cardItemDivider)
        // An empty admin list shows a centred placeholder instead of an empty LazyColumn.
        if (admins.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.pages_chat_group_admin_empty),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = TextStyle(
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W400,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // userId is the item key, and LazyColumn keys must be unique, so two entries with
                // the same userId in admins would fail here.
                items(admins, key = { it.userId }) { member ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            memberDisplayName(member),
                            color = UniClawDesignSpec.Colors.textListTitle,
                            modifier = Modifier.weight(1f),
                            style = TextStyle(
                                fontSize = getDpText(14),
                                fontWeight = FontWeight.W500,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                        // The remove icon is the only clickable part of a row, and it appears only
                        // when the caller passes canRemove.
                        if (canRemove) {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = null,
                                tint = UniClawDesignSpec.Colors.textSecondary,
                                modifier = Modifier
                                    .size(18.dp)
                                    .clickable(onClick = GroupAdminsCardRemoveAction(onRemove, member))
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen picker shown on top of the admin page; it filters the candidates by keyword, shows
 * the selection count against the free slots and offers a confirm button pinned to the bottom.
 */
@Composable
private fun GroupAdminAddPickerOverlay(
    keyword: String,
    selectedUserIds: Set<String>,
    maxSelectable: Int,
    members: List<GroupMember>,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onClearKeyword: () -> Unit,
    onToggle: (String) -> Unit,
    onConfirm: () -> Unit
) {
    // While the overlay is composed, system back calls onBack instead of leaving the whole admin
    // page.
    BackHandler {
        onBack()
    }
    // The filtered list is recomputed only when the member list or the keyword changes.
    val filtered = remember(members, keyword) {
        // Trimmed and lowercased with Kotlin's locale-independent lowercase; a keyword of only
        // spaces counts as empty and shows every member.
        val keywordText = keyword.trim().lowercase()
        if (keywordText.isBlank()) {
            members
        } else {
            members.filter {
                // Match is a substring test on the display name or the userId, so keyword " Al "
                // becomes "al" and matches a nickname "Alice" or a userId containing "al".
                memberDisplayName(it).lowercase().contains(keywordText) || it.userId.lowercase().contains(keywordText)
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(UniClawPageStyle.pageBackground)
            .imePadding()
    ) {
        Column(Modifier.fillMaxSize()) {
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_chat_group_admin_add_member),
                onBackClick = onBack,
                dividerColor = UniClawPageStyle.topBarDivider
            )

            GroupAdminPickerSearch(
                keyword = keyword,
                onValueChange = onKeywordChange,
                onClearKeyword = onClearKeyword
            )

            // Shows how many are selected against maxSelectable, such as 1 of 2 when one member is
            // picked and two slots are free.
            Text(
                stringResource(R.string.pages_chat_group_admin_picker_selected, selectedUserIds.size, maxSelectable),
                color = Color(0xFF9A9A9A),
                modifier = Modifier.padding(
                    start = 24.dp,
                    top = 10.dp
                ),
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )

            GroupAdminPickerList(
                members = filtered,
                selectedUserIds = selectedUserIds,
                onToggle = onToggle,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = pageHorizontalPadding, vertical = 12.dp)
            )
        }

        // Aligned to the bottom of the overlay Box, so it floats over the list; the gradient fades
        // list rows under the button and navigationBarsPadding keeps it above the system bar.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, UniClawPageStyle.pageBackground)))
                .navigationBarsPadding()
                .padding(horizontal = pageHorizontalPadding, vertical = 18.dp)
        ) {
            // Confirm stays disabled until at least one member is selected.
            GroupAdminPickerConfirmButton(
                enabled = selectedUserIds.isNotEmpty(),
                onClick = onConfirm
            )
        }
    }
}

/**
 * Rounded search field; keyword state lives with the caller and every edit goes out through
 * onValueChange.
 */
@Composable
private fun GroupAdminPickerSearch(
    keyword: String,
    onValueChange: (String) -> Unit,
    onClearKeyword: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = pageHorizontalPadding, top = 14.dp, end = pageHorizontalPadding)
            .height(48.dp)
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(24.dp))
            .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(24.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Outlined.Search,
                contentDescription = null,
                tint = UniClawDesignSpec.Colors.textSecondary,
                modifier = Modifier.size(22.dp)
            )
            Spacer(Modifier.width(8.dp))
            // Single line keeps Enter from adding a line break, so the keyword stays one line for
            // the substring filter.
            BasicTextField(
                value = keyword,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(
                    color = UniClawDesignSpec.Colors.textListTitle,
                    fontSize = getDpText(14),
                    fontWeight = FontWeight.W500,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                decorationBox = { inner ->
                    if (keyword.isBlank()) {
                        // Placeholder is drawn under the inner field only while the keyword is
                        // blank; inner() is always called after it, so the cursor and typed text
                        // still render.
                        Text(
                            stringResource(R.string.pages_group_create_search_member_hint),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = getDpText(14),
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                    inner()
                }
            )
            // Clear button appears only for a non-blank keyword, matching when the placeholder is
            // hidden.
            if (keyword.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(20.dp)
                        .background(UniClawPageStyle.pageBackground, CircleShape)
                        .clickable(onClick = onClearKeyword),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = null,
                        tint = UniClawDesignSpec.Colors.textSecondary,
                        modifier = Modifier.size(13.dp)
                    )
                }
            }
        }
    }
}

/**
 * Scrollable list of candidates with a check mark per row; tapping anywhere on a row toggles that
 * member's userId.
 */
@Composable
private fun GroupAdminPickerList(
    members: List<GroupMember>,
    selectedUserIds: Set<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
            .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
    ) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Also shown when the keyword filters every candidate out, with the same no-candidate
            // text used when none exist at all.
            if (members.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            stringResource(R.string.pages_chat_group_admin_no_candidate),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = getDpText(14),
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                }
            } else {
                // Keyed by userId, the same id used for selection, so scroll position and check
                // state follow the member when the filtered list changes.
                items(members, key = { it.userId }) { member ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onToggle(member.userId) }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Checked state comes only from selectedUserIds, so a selected member
                        // hidden by the filter stays selected and shows as checked again when it
                        // reappears.
                        GroupAdminPickerSelectionCheck(checked = selectedUserIds.contains(member.userId))
                        Text(
                            memberDisplayName(member),
                            color = UniClawDesignSpec.Colors.textListTitle,
                            modifier = Modifier.padding(start = 12.dp),
                            style = TextStyle(
                                fontSize = getDpText(14),
                                fontWeight = FontWeight.W500,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Thin wrapper so the picker rows use the shared selection check.
 */
@Composable
private fun GroupAdminPickerSelectionCheck(checked: Boolean) {
    UniClawSelectionCheck(selected = checked)
}

/**
 * Confirm button for the picker, using the shared action button with the common confirm label.
 */
@Composable
private fun GroupAdminPickerConfirmButton(
    enabled: Boolean,
    onClick: () -> Unit
) {
    UniClawActionButton(
        text = stringResource(R.string.common_action_confirm),
        onClick = onClick,
        enabled = enabled
    )
}

/**
 * Picks the text shown for a member: the nickname if not blank, else the userCode, else the
 * userId; for example nickname "" and userCode "abc" give "abc".
 */
private fun memberDisplayName(member: GroupMember): String {
    return member.nickname.ifBlank {
        member.userCode.ifBlank { member.userId }
    }.ifBlank { member.userId }
}
