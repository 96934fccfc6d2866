/*
 * Renders the group-creation page: a search field, a face-to-face entry card, a section header, a
 * selectable friend list and a bottom confirm button. Every composition reads the keyword,
 * selected ids, visible friends and creation result from GroupCreateViewModel. User actions flow
 * back through its methods, such as toggleFriend and clearKeyword. Three LaunchedEffects handle
 * side work: refreshing once a session exists, reapplying the initial selection when the visible
 * list changes, and opening the new group's chat after creation succeeds. The list card is sized
 * from GroupMemberRowHeight, so short lists wrap their rows and long ones scroll.
 */
package com.peldavo.claw.pages.groupcreate.view

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawSelectionCheck
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.groupcreate.viewmodel.GroupCreateViewModel
import java.net.URLEncoder

/**
 * Entry point of the page. initialSelectedUserId is passed unchanged to applyInitialSelectedUser,
 * including when it is the default. The view model defaults to the instance scoped by viewModel()
 * to the nearest ViewModelStoreOwner.
 */
@Composable
fun GroupCreateScreen(
    initialSelectedUserId: String = "",
    viewModel: GroupCreateViewModel = viewModel()
) {
    // Read on every composition and used as the refresh effect's key. Refresh therefore runs on
    // the first composition when a session exists, and again whenever a later composition sees
    // this value turn true.
    val isLoggedIn = AuthState.hasSession()
    val keyword = viewModel.keyword
    val selectedIds = viewModel.selectedFriendIds
    // Called on every recomposition. The selection effect below compares this list with equals(),
    // so it restarts only when the list content differs, not merely because a new list instance
    // was returned.
    val visibleFriends = viewModel.visibleFriends()
    val createSucceeded = viewModel.createSucceeded
    val createdGroupInfo = viewModel.createdGroupInfo
    val context = LocalContext.current
    // Resolved here because stringResource is composable and cannot be called inside the
    // LaunchedEffect coroutine that shows the toast.
    val successMessage = stringResource(R.string.pages_group_create_success)

    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            viewModel.refresh()
        }
    }
    // Keyed on visibleFriends as well as the id. The initial selection is therefore retried each
    // time the visible list changes, for example after refresh loads friends, and not only when
    // the id changes.
    LaunchedEffect(initialSelectedUserId, visibleFriends) {
        viewModel.applyInitialSelectedUser(initialSelectedUserId)
    }

    // Keying on the created group's id as well as the flag lets a second creation restart this
    // effect, even if createSucceeded never went back to false in between.
    LaunchedEffect(createSucceeded, createdGroupInfo?.id) {
        val groupInfo = createdGroupInfo
        if (createSucceeded && groupInfo != null) {
            UniClawToast.show(context, successMessage, Toast.LENGTH_SHORT)
            // A blank server name falls back to suggestedGroupName(). The name is URL-encoded
            // because it becomes a path segment of the route. URLEncoder turns spaces into '+', so
            // "Team A" is sent as "Team+A".
            val encodedGroupName = URLEncoder.encode(
                groupInfo.name.ifBlank { viewModel.suggestedGroupName() },
                "UTF-8"
            )
            // A blank imGroupId falls back to the group's own id, so rawConversationId always has
            // a value. For id "g1" with a blank imGroupId, the query becomes rawConversationId=g1.
            val encodedImGroupId = URLEncoder.encode(
                groupInfo.imGroupId.ifBlank { groupInfo.id },
                "UTF-8"
            )
            // Cleared before navigating. When the changed createSucceeded key restarts this
            // effect, the condition is then false, so the toast and the navigation do not repeat.
            viewModel.clearCreateSuccessFlag()
            // Builds a route of the form pages/chat/{id}/{GROUP type value}/{encoded
            // name}?rawConversationId={encoded id}. The id path segment itself is not encoded, so
            // it is inserted exactly as the server returned it.
            RouterManager.navigate(
                "pages/chat/${groupInfo.id}/${ConversationType.GROUP.value}/$encodedGroupName?rawConversationId=$encodedImGroupId",
                "pages/group/create",
                true
            )
        }
    }

    PageWrapper(viewModel = viewModel) {
        // imePadding on the outermost box shrinks everything inside when the keyboard opens. The
        // weighted list area loses height, and the confirm button stays visible above the
        // keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .imePadding()
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                GroupStylePageTopBar(title = stringResource(R.string.pages_group_create_title))
                // remember keyed on viewModel keeps one callback instance across recompositions. A
                // new instance is built only if a different view model is supplied.
                GroupCreateSearchField(
                    keyword = keyword,
                    onValueChange = remember(viewModel) { UpdateKeywordReference(viewModel) },
                    onClearKeyword = viewModel::clearKeyword
                )
                GroupCreateFaceToFaceEntry(
                    onClick = NavigateToFaceToFace
                )
                // isSearching uses isNotBlank, so a keyword made only of spaces still shows the
                // member-selection title. The search field uses the same rule for its clear icon,
                // so both controls appear and disappear together.
                GroupCreateSectionHeader(
                    isSearching = keyword.isNotBlank(),
                    selectedCount = selectedIds.size,
                    onClearKeyword = viewModel::clearKeyword
                )
                // BoxWithConstraints exposes the height left after weight(1f). Because the 12dp
                // vertical padding sits before it in the chain, maxHeight already excludes those
                // 24dp.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = pageHorizontalPadding, vertical = 12.dp)
                ) {
                    val listHeight = maxHeight
                    when {
                        // The empty case gets only fillMaxWidth and no height estimate.
                        // GroupMemberList then takes its single empty-message branch instead of
                        // building rows.
                        visibleFriends.isEmpty() -> {
                            GroupMemberList(
                                friends = emptyList(),
                                selectedIds = selectedIds,
                                onToggle = viewModel::toggleFriend,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }

                        else -> {
                            // Wrap the card around its rows when they fit, otherwise fill the available space
                            val estimatedHeight = GroupMemberRowHeight * visibleFriends.size +
                                UniClawPageStyle.hairlineThickness * (visibleFriends.size - 1)
                            // For example, 5 rows × 48dp plus 4 dividers is just over 240dp and fits
                            // a 400dp area, so the card wraps them. 10 rows need over 480dp, so the
                            // card fills the 400dp and the list scrolls.
                            if (estimatedHeight <= listHeight) {
                                // Fixing the height to the estimate makes the card end just after
                                // the last divider-free row instead of stretching to the bottom.
                                // This relies on each row being exactly GroupMemberRowHeight.
                                GroupMemberList(
                                    friends = visibleFriends,
                                    selectedIds = selectedIds,
                                    onToggle = viewModel::toggleFriend,
                                    modifier = Modifier.height(estimatedHeight)
                                )
                            } else {
                                // Here the card is bounded by maxHeight, and the LazyColumn inside
                                // scrolls through the rows that do not fit.
                                GroupMemberList(
                                    friends = visibleFriends,
                                    selectedIds = selectedIds,
                                    onToggle = viewModel::toggleFriend,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }
                // navigationBarsPadding keeps the button clear of the system navigation bar. The
                // 18dp vertical padding is added on top of that inset.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = pageHorizontalPadding, vertical = 18.dp)
                ) {
                    // Creation needs at least one selected friend; without a session the button
                    // opens login instead.
                    GroupCreateConfirmButton(
                        enabled = selectedIds.isNotEmpty(),
                        onClick = CreateGroupOrLogin(isLoggedIn, viewModel)
                    )
                }
            }
        }
    }
}

/**
 * Draws a 56dp tappable card for face-to-face group creation. The chain clips, fills and borders
 * the card with the same 20dp shape, then attaches uniclawClickable with that shape before the
 * 18dp inner padding. The tap target therefore covers the whole card, padding included. The left
 * icon and right arrow keep their tint via Color.Unspecified, and the weighted text column between
 * them takes the remaining width.
 */
@Composable
private fun GroupCreateFaceToFaceEntry(
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = pageHorizontalPadding, top = 12.dp, end = pageHorizontalPadding)
            .height(56.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = 0.5.dp,
                color = UniClawPageStyle.cardStroke,
                shape = RoundedCornerShape(20.dp)
            )
            .uniclawClickable(shape = RoundedCornerShape(20.dp), onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.pages_face_to_face_group_entry_icon),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color.Unspecified
        )
        // weight(1f) gives the titles whatever width the two icons leave. A long subtitle is then
        // ellipsized on its single line instead of pushing the arrow off the card.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // lineHeight equal to fontSize, with includeFontPadding off, keeps the title box tight
            // at 16. The subtitle's 2dp top padding therefore sets the visible gap.
            Text(
                text = stringResource(R.string.pages_friendadd_entry_face_to_face),
                color = UniClawDesignSpec.Colors.textListTitle,
                style = TextStyle(
                    fontSize = 16.dpText,
                    fontWeight = FontWeight.W500,
                    lineHeight = 16.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            Text(
                text = stringResource(R.string.pages_friendadd_entry_face_to_face_subtitle),
                modifier = Modifier.padding(top = 2.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = 12.dpText,
                    fontWeight = FontWeight.W400,
                    lineHeight = 18.dpText,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Icon(
            painter = painterResource(R.drawable.uniclaw_profile_enter_circle_arrow_icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }
}

/**
 * Draws a 48dp pill-shaped search box; its 24dp corner radius is half the height, so both ends are
 * fully round. The text field itself is stateless. It shows keyword, and reports each edit through
 * onValueChange, which must update keyword for typing to appear. A clear button calls
 * onClearKeyword only while the keyword is non-blank.
 */
@Composable
private fun GroupCreateSearchField(
    keyword: String,
    onValueChange: (String) -> Unit,
    onClearKeyword: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = pageHorizontalPadding, top = 14.dp, end = pageHorizontalPadding)
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = 0.5.dp,
                color = UniClawPageStyle.cardStroke,
                shape = RoundedCornerShape(24.dp)
            )
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.pages_search_input_leading_icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.Unspecified
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) lets the field fill the row between the leading icon and the optional
            // clear button. The field shrinks by 28dp when the button appears: 8dp of padding plus
            // a 20dp circle.
            BasicTextField(
                value = keyword,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(
                    color = UniClawDesignSpec.Colors.textListTitle,
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W500,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    if (keyword.isBlank()) {
                        // The hint is drawn in the decoration box underneath innerTextField, and
                        // only while keyword is blank. Text made only of spaces therefore still
                        // shows the hint.
                        Text(
                            text = stringResource(R.string.pages_group_create_search_member_hint),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = 14.dpText,
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                    innerTextField()
                }
            )
            // Uses the same non-blank rule as the section header's cancel text, and both call
            // onClearKeyword.
            if (keyword.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(UniClawPageStyle.pageBackground)
                        .uniclawClickable(shape = CircleShape, onClick = onClearKeyword),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = UniClawDesignSpec.Colors.textSecondary
                    )
                }
            }
        }
    }
}

/**
 * Shows a title on the left and, on the right, either a cancel action while searching or the
 * selected-friend count. SpaceBetween pushes the two texts to opposite edges. selectedCount is
 * inserted into a formatted string resource, so 0 is shown like any other count.
 */
@Composable
private fun GroupCreateSectionHeader(
    isSearching: Boolean,
    selectedCount: Int,
    onClearKeyword: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = pageHorizontalPadding, top = 18.dp, end = pageHorizontalPadding),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (isSearching) {
                stringResource(R.string.pages_group_create_search_result)
            } else {
                stringResource(R.string.pages_conversationlist_select_members)
            },
            color = UniClawDesignSpec.Colors.textListTitle,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W700,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        // While searching, the count is hidden and cancel takes its place. Tapping cancel clears
        // the keyword, which ends the search state on the next composition.
        if (isSearching) {
            Text(
                text = stringResource(R.string.common_action_cancel),
                modifier = Modifier.uniclawClickable(onClick = onClearKeyword),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W500,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        } else {
            Text(
                text = stringResource(R.string.pages_group_create_selected_count, selectedCount),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W500,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

/**
 * Draws a rounded card with a hairline border, containing a LazyColumn that fills whatever size
 * the caller's modifier gives the card. An empty friends list produces one centred message item of
 * GroupMemberEmptyHeight. Otherwise there is one GroupMemberRow per friend, checked when its
 * userId is in selectedIds. Tapping a row reports that userId to onToggle, and the caller decides
 * how selection changes.
 */
@Composable
internal fun GroupMemberList(
    friends: List<Friend>,
    selectedIds: Set<String>,
    onToggle: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = UniClawPageStyle.defaultCardShape
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(UniClawPageStyle.cardBackground)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, shape)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            if (friends.isEmpty()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(GroupMemberEmptyHeight)
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.pages_group_create_empty_members),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            textAlign = TextAlign.Center,
                            style = TextStyle(
                                fontSize = 14.dpText,
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                }
            } else {
                // Rows are keyed by userId, so ids must be unique; LazyColumn throws on duplicate
                // keys. The divider is left off any entry equal to friends.last(). With distinct
                // entries, n rows draw n - 1 dividers, which is what the height estimate in
                // GroupCreateScreen assumes.
                items(
                    items = friends,
                    key = { friend -> friend.userId }
                ) { friend ->
                    GroupMemberRow(
                        friend = friend,
                        checked = selectedIds.contains(friend.userId),
                        onClick = { onToggle(friend.userId) },
                        showDivider = friend != friends.last()
                    )
                }
            }
        }
    }
}

/**
 * Draws one fixed-height selectable row: avatar, display name, then the selection check. The whole
 * row width is clickable. The divider is emitted after the row, not inside it. Its 68dp start
 * inset equals 18dp of padding plus the 38dp avatar plus the 12dp gap, so it lines up under the
 * name.
 */
@Composable
internal fun GroupMemberRow(
    friend: Friend,
    checked: Boolean,
    onClick: () -> Unit,
    showDivider: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(GroupMemberRowHeight)
            .uniclawClickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        MemberAvatar(friend = friend, size = 38.dp)
        // The display name falls back from remark to nickname to userId. MemberAvatar uses the
        // same chain, so the two must be changed together.
        Text(
            text = friend.remark.ifBlank { friend.nickname.ifBlank { friend.userId } },
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            color = UniClawDesignSpec.Colors.textListTitle,
            style = TextStyle(
                fontSize = 15.dpText,
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The check takes its state from checked alone. Toggling happens through onClick, which
        // the caller wires to onToggle.
        SelectionCheck(checked = checked)
    }
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 68.dp),
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardItemDivider
        )
    }
}

@Composable
private fun SelectionCheck(checked: Boolean) {
    UniClawSelectionCheck(selected = checked)
}

/**
 * Builds the avatar's name with the same remark, nickname, userId chain as the row. It passes
 * avatar as the URL and a localized fallback label.
 */
@Composable
private fun MemberAvatar(friend: Friend, size: Dp) {
    val fallbackText = stringResource(R.string.pages_friends_avatar_fallback)
    val name = friend.remark.ifBlank { friend.nickname.ifBlank { friend.userId } }
    AvatarView(
        name,
        false,
        size,
        avatarUrl = friend.avatar,
        fallbackLabel = fallbackText
    )
}

/**
 * Whether the button is enabled is decided entirely by the caller. GroupCreateScreen enables it
 * only when at least one friend is selected.
 */
@Composable
private fun GroupCreateConfirmButton(enabled: Boolean, onClick: () -> Unit) {
    UniClawActionButton(
        text = stringResource(R.string.pages_group_create_confirm_create),
        onClick = onClick,
        enabled = enabled
    )
}

/**
 * Used both as each row's fixed height and in the screen's fit estimate. Changing it keeps the two
 * consistent, but any row content taller than this would be clipped rather than grow the row.
 */
internal val GroupMemberRowHeight = 48.dp

/**
 * Height of the single message item shown when the list has no friends.
 */
internal val GroupMemberEmptyHeight = 96.dp
