/*
 * Shows the signed-in user's group chats as a tappable list, and can open a team-work progress
 * sheet over it on launch. ContactGroupChatsScreen reads the session, asks
 * ContactGroupChatsViewModel to refresh once a session exists, and passes viewModel.groups both to
 * GroupChatList and to TeamWorkBottomSheet. Each GroupRow and the sheet's enter button build the
 * same chat route from a group's id, display name and raw conversation id. Without a session the
 * list is replaced by a tappable hint that routes to the login page, and the sheet is never shown.
 */
package com.peldavo.claw.pages.friends.view

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawDialogSecondaryButton
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo
import com.peldavo.claw.pages.friends.viewmodel.ContactGroupChatsViewModel

/**
 * Entry composable; the three launch parameters only seed the sheet: whether it opens at first
 * composition, which group it focuses on, and an optional name that overrides the group's own name
 * in the sheet.
 */
@Composable
fun ContactGroupChatsScreen(
    showTeamWorkPanelOnLaunch: Boolean = false,
    focusGroupIdOnLaunch: String = "",
    focusGroupNameOnLaunch: String = "",
    viewModel: ContactGroupChatsViewModel = viewModel()
) {
    // Read on each composition, so the login branch below and the LaunchedEffect key follow
    // whatever AuthState reports at that moment.
    val isLoggedIn = AuthState.hasSession()
    val needLoginHint = stringResource(R.string.pages_conversationlist_need_login_hint)
    // Seeded from showTeamWorkPanelOnLaunch only when first remembered; a later change to that
    // argument does not reopen the sheet, and once dismissed it stays closed for the life of this
    // composition.
    var showTeamWorkPanel by remember { mutableStateOf(showTeamWorkPanelOnLaunch) }
    // Keyed on isLoggedIn, so the refresh runs when the screen first composes with a session and
    // again each time the value flips from false to true; a logged-out pass launches nothing.
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            viewModel.refresh()
        }
    }
    PageWrapper(viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_contacts_entry_my_group_chats),
                onBackClick = { RouterManager.back() },
                dividerColor = UniClawPageStyle.topBarDivider
            )
            // Logged-out branch: weight(1f) makes the hint box take all height left under the top
            // bar, so a tap anywhere below the bar opens the login route.
            if (!isLoggedIn) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .uniclawClickable { RouterManager.navigate("pages/login") },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = needLoginHint,
                        style = TextStyle(
                            fontSize = getDpText(16),
                            fontWeight = FontWeight.W500,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        color = UniClawDesignSpec.Colors.textSecondary
                    )
                }
            } else {
                GroupChatList(groups = viewModel.groups)
            }
        }
        // Requires both the remembered flag and a live session, so the sheet is hidden while
        // logged out even if it was requested on launch.
        if (showTeamWorkPanel && isLoggedIn) {
            TeamWorkBottomSheet(
                groups = viewModel.groups,
                focusGroupId = focusGroupIdOnLaunch,
                focusGroupName = focusGroupNameOnLaunch,
                onDismiss = { showTeamWorkPanel = false }
            )
        }
    }
}

/**
 * Lazy list of GroupRow items, with 24dp of bottom padding so the last row is not flush with the
 * screen edge.
 */
@Composable
private fun GroupChatList(groups: List<GroupInfo>) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, 24.dp)
    ) {
        if (groups.isEmpty()) {
            item(key = "group_empty") { Text(text = "") }
        } else {
            // Keys are built from group.id, and Compose's lazy list throws on duplicate keys, so
            // two groups sharing an id would fail here; the index is used only to leave the
            // divider off the last row.
            groups.forEachIndexed { index, group ->
                item(key = "group_${group.id}") {
                    GroupRow(group = group, showDivider = index != groups.lastIndex)
                }
            }
        }
    }
}

/**
 * One 56dp-high row showing avatar, name and member count; tapping it opens the group chat.
 */
@Composable
private fun GroupRow(group: GroupInfo, showDivider: Boolean) {
    // A blank name falls back to the group id, and that value is used both for display and in the
    // route.
    val name = group.name.ifBlank { group.id }
    // The raw conversation id falls back to group.id when imGroupId is blank.
    val groupId = group.imGroupId.ifBlank { group.id }
    // Takes the larger of the reported count and the loaded member list, e.g. memberCount 0 with 3
    // entries in members shows 3.
    val memberCount = maxOf(group.memberCount, group.members.size)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(UniClawPageStyle.pageBackground)
            .uniclawClickable {
                // Uri.encode percent-encodes reserved characters so a name such as "A/B?" becomes
                // "A%2FB%3F" and cannot split the path or start the query early; group.id is
                // inserted into the path unencoded.
                val encodedName = Uri.encode(name)
                val encodedGroupId = Uri.encode(groupId)
                RouterManager.navigate(
                    "pages/chat/${group.id}/${ConversationType.GROUP.value}/${encodedName}?rawConversationId=${encodedGroupId}"
                )
            }
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarView(
            name,
            false,
            32.dp,
            avatarUrl = group.avatarUrl,
            avatarRole = AvatarRole.GROUP,
            fallbackLabel = stringResource(R.string.pages_friends_avatar_fallback)
        )
        // weight(1f) on this inner row plus weight(1f, fill = false) on the name lets a long name
        // ellipsize while the member count stays visible right after it.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = name,
                modifier = Modifier.weight(1f, fill = false),
                style = TextStyle(
                    fontSize = getDpText(16),
                    fontWeight = FontWeight.W500,
                    lineHeight = getDpText(16),
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                ),
                color = UniClawDesignSpec.Colors.textListTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = stringResource(R.string.pages_contacts_group_member_count_short, memberCount),
                modifier = Modifier.padding(start = 6.dp),
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(18),
                    platformStyle = PlatformTextStyle(
                        includeFontPadding = false
                    )
                ),
                color = UniClawDesignSpec.Colors.textSecondary,
                maxLines = 1
            )
        }
    }
    // The 62dp start inset equals the 18dp row padding plus the 32dp avatar plus the 12dp text
    // gap, so the divider starts under the name rather than under the avatar.
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 62.dp, end = 18.dp),
            thickness = UniClawPageStyle.hairlineThickness,
            color = Color(0xFFE5E5E5)
        )
    }
}

/**
 * Full-screen dialog with a bottom-anchored sheet showing the focused group's name and member
 * count, fixed progress text from string resources, and two buttons.
 */
@Composable
private fun TeamWorkBottomSheet(
    groups: List<GroupInfo>,
    focusGroupId: String,
    focusGroupName: String,
    onDismiss: () -> Unit
) {
    // Prefers the group whose id equals focusGroupId and falls back to the first group only when
    // focusGroupId is blank. The result is null when groups is empty or the focus group is missing.
    val teamGroup = groups.firstOrNull { it.id == focusGroupId }
        ?: if (focusGroupId.isBlank()) groups.firstOrNull() else null
    // Name priority: trimmed focusGroupName, then the matched group's name, then the default
    // resource string; e.g. focusGroupName "  " with a group named "Alpha" yields "Alpha". ifBlank
    // is inline, so the stringResource call inside the lambda runs in this composable's scope.
    val teamGroupName = focusGroupName.trim().ifBlank {
        (teamGroup?.name ?: "")
            .ifBlank { stringResource(R.string.pages_contacts_team_group_name_default) }
    }
    // usePlatformDefaultWidth = false lets the content span the full window width;
    // dismissOnClickOutside = false keeps outside taps from closing it, while back presses still
    // reach onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false
        )
    ) {
        // Dims the window with black at 0x66 alpha and hosts both the tap-absorbing layer and the
        // sheet.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000)),
            contentAlignment = Alignment.TopStart
        ) {
            // Consumes taps on the dimmed backdrop without dismissing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .uniclawClickable {}
            )
            // Bottom-aligned sheet; navigationBarsPadding keeps its content above the system
            // navigation bar, and background and border share one top-rounded shape so the outline
            // follows the 20dp corners.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .background(Color.White, RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .border(
                        width = 0.5.dp,
                        color = Color(0xFFE5E5E5),
                        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                    )
                    .padding(horizontal = pageHorizontalPadding, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Decorative 80x4dp pill centered at the top of the sheet; no gesture is attached
                // to it.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(width = 80.dp, height = 4.dp)
                        .background(Color(0xFFE2E2E2), CircleShape)
                )
                Text(
                    text = stringResource(R.string.pages_contacts_team_work_progress_title),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = TextStyle(
                        fontSize = getDpText(18),
                        fontWeight = FontWeight.W600,
                        lineHeight = getDpText(26),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    color = UniClawDesignSpec.Colors.textListTitle
                )
                // Uses only teamGroup.memberCount, not the larger-of-two rule from GroupRow, and
                // shows 0 when no group was resolved.
                Text(
                    text = stringResource(
                        R.string.pages_contacts_team_work_member_count_format,
                        teamGroupName,
                        teamGroup?.memberCount ?: 0
                    ),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    style = TextStyle(
                        fontSize = getDpText(12),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(18),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    color = UniClawDesignSpec.Colors.textSecondary
                )
                // The three lines inside this box are fixed resource strings; none of them depend
                // on the group's data.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF7F7F7), RoundedCornerShape(20.dp))
                        .border(
                            width = 0.5.dp,
                            color = Color(0xFFE5E5E5),
                            shape = RoundedCornerShape(20.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.pages_contacts_team_work_item_done_context),
                        style = TextStyle(
                            fontSize = getDpText(12),
                            fontWeight = FontWeight.W400,
                            lineHeight = getDpText(18),
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        color = UniClawDesignSpec.Colors.textSecondary
                    )
                    Text(
                        text = stringResource(R.string.pages_contacts_team_work_item_done_scope),
                        style = TextStyle(
                            fontSize = getDpText(12),
                            fontWeight = FontWeight.W400,
                            lineHeight = getDpText(18),
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        color = UniClawDesignSpec.Colors.textSecondary
                    )
                    Text(
                        text = stringResource(R.string.pages_contacts_team_work_item_current_waiting),
                        style = TextStyle(
                            fontSize = getDpText(12),
                            fontWeight = FontWeight.W500,
                            lineHeight = getDpText(18),
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        ),
                        color = UniClawDesignSpec.Colors.textListTitle
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The confirm button only closes the sheet.
                    UniClawDialogSecondaryButton(
                        text = stringResource(R.string.common_action_ok),
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    )
                    // Navigates only when a group was resolved, then always calls onDismiss, so
                    // with no matching group this button behaves like the confirm button.
                    UniClawActionButton(
                        text = stringResource(R.string.pages_discover_enter_group_chat),
                        onClick = {
                            teamGroup?.let { group ->
                                val encodedName = Uri.encode(teamGroupName)
                                // The route carries teamGroupName, which may be the
                                // launch-supplied focus name rather than the group's own name,
                                // while the raw id uses the same imGroupId-then-id fallback as
                                // GroupRow.
                                val encodedGroupId = Uri.encode(group.imGroupId.ifBlank { group.id })
                                RouterManager.navigate(
                                    "pages/chat/${group.id}/${ConversationType.GROUP.value}/${encodedName}?rawConversationId=${encodedGroupId}"
                                )
                            }
                            onDismiss()
                        },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
