package com.peldavo.claw.pages.friends.view

import android.net.Uri
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawBottomNavWithMask
import com.peldavo.claw.common.ui.UniClawEntryTrailingArrow
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.conversationlist.model.LobsterStatus
import com.peldavo.claw.pages.friends.model.Friend
import com.peldavo.claw.pages.tasks.model.TodoItem

/** Font size of the contacts section titles. */
internal val ContactsTextSize: TextUnit = 14.dpText

/**
 * The contacts page body without the view model: header, search bar, entries and friend rows, or
 * the login hint without a session, above the main tab bar.
 */
@Composable
internal fun FriendsScreenContent(
    hasSession: Boolean,
    friends: List<Friend>,
    pendingRequests: List<TodoItem>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(UniClawPageStyle.pageBackground),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            ContactsHeader(onAddFriendClick = AddFriendNavigation)
            ContactsSearchBar(onClick = ContactsSearchNavigation)
            if (!hasSession) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .uniclawClickable(onClick = LoginNavigation),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.pages_conversationlist_need_login_hint),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = 16.dpText,
                            fontWeight = FontWeight.W500,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    // The bottom padding keeps the last rows clear of the floating tab bar.
                    contentPadding = PaddingValues(
                        start = pageHorizontalPadding,
                        end = pageHorizontalPadding,
                        bottom = 120.dp,
                    ),
                    content = FriendsScreenContactsContent(
                        mergedPersonalFriends = friends,
                        pendingRequests = pendingRequests,
                    ),
                )
            }
        }
        UniClawBottomNavWithMask(
            active = UniClawTab.CONTACTS,
            modifier = Modifier.align(Alignment.BottomCenter),
            onClick = UniClawTabSelection,
        )
    }
}

@Composable
private fun ContactsHeader(onAddFriendClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(UniClawDesignSpec.Layout.headerHeight)
            .padding(horizontal = pageHorizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.pages_home_tab_contacts),
            modifier = Modifier.weight(1f),
            style = UniClawDesignSpec.Type.headerTitle,
            color = UniClawDesignSpec.Colors.textPrimary,
        )
        Icon(
            painter = painterResource(R.drawable.contacts_top_add_friend_vector),
            contentDescription = stringResource(R.string.pages_friends_add_title),
            modifier = Modifier
                .size(28.dp)
                .uniclawClickable(shape = CircleShape, onClick = onAddFriendClick),
            tint = Color.Unspecified,
        )
    }
}

@Composable
private fun ContactsSearchBar(onClick: () -> Unit) {
    val shape = RoundedCornerShape(UniClawDesignSpec.Radius.button)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding, vertical = 8.dp)
            .height(UniClawDesignSpec.Size.inputHeight)
            .background(UniClawPageStyle.cardBackground, shape)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, shape)
            .uniclawClickable(shape = shape, onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.uniclaw_chat_top_search_vector),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified,
        )
        Text(
            text = stringResource(R.string.pages_conversation_search_hint_contacts),
            modifier = Modifier.padding(start = 8.dp),
            color = UniClawDesignSpec.Colors.textPlaceholder,
            style = UniClawDesignSpec.Type.inputPlaceholder,
        )
    }
}

/**
 * 通讯录入口区：新朋友（带待处理请求角标）与我的群聊。
 */
@Composable
internal fun ContactsEntrySection(
    pendingRequests: List<TodoItem>,
    onNewFriendsClick: () -> Unit,
    onGroupChatsClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .background(UniClawPageStyle.cardBackground, UniClawPageStyle.defaultCardShape)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, UniClawPageStyle.defaultCardShape),
    ) {
        ContactsEntryRow(
            iconRes = R.drawable.contacts_icon_new_friends_vector,
            title = stringResource(R.string.pages_contacts_entry_new_friends),
            badgeCount = pendingRequests.size,
            onClick = onNewFriendsClick,
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 62.dp, end = 18.dp),
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardStroke,
        )
        ContactsEntryRow(
            iconRes = R.drawable.contacts_icon_group_chats_vector,
            title = stringResource(R.string.pages_contacts_entry_group_chats),
            badgeCount = 0,
            onClick = onGroupChatsClick,
        )
    }
}

@Composable
private fun ContactsEntryRow(iconRes: Int, title: String, badgeCount: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .uniclawClickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = Color.Unspecified,
        )
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            color = UniClawDesignSpec.Colors.textListTitle,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        if (badgeCount > 0) {
            Box(
                modifier = Modifier
                    .padding(end = 8.dp)
                    .background(UniClawDesignSpec.Colors.danger, CircleShape)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.pages_contacts_pending_count, badgeCount),
                    color = Color.White,
                    style = TextStyle(
                        fontSize = 11.dpText,
                        fontWeight = FontWeight.W600,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
        }
        UniClawEntryTrailingArrow()
    }
}

/**
 * 我的好友（含个人 Agent）行：点击进入好友资料页。
 */
internal fun LazyListScope.personalFriendItems(friends: List<Friend>) {
    itemsIndexed(friends, key = { _, friend -> "personal_friend_${friend.id}_${friend.userId}" }) { index, friend ->
        val shape = when {
            friends.size == 1 -> UniClawPageStyle.defaultCardShape
            index == 0 -> RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
            index == friends.lastIndex -> RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp)
            else -> RoundedCornerShape(0.dp)
        }
        Column(modifier = Modifier.background(UniClawPageStyle.cardBackground, shape)) {
            PersonalFriendRow(friend)
            if (index != friends.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 62.dp, end = 18.dp),
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardStroke,
                )
            }
        }
    }
}

@Composable
private fun PersonalFriendRow(friend: Friend) {
    val name = friend.remark.ifBlank { friend.nickname }.ifBlank { friend.userCode.ifBlank { friend.userId } }
    val status = LobsterStatus.normalize(friend.lobsterStatus)
    val statusRes = when (status) {
        LobsterStatus.CREATING -> R.string.pages_contacts_lobster_status_creating
        LobsterStatus.FAILED -> R.string.pages_contacts_lobster_status_failed
        LobsterStatus.DELETED -> R.string.pages_contacts_lobster_status_deleted
        LobsterStatus.INACTIVE -> R.string.pages_contacts_lobster_status_inactive
        else -> null
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .uniclawClickable { RouterManager.navigate(buildFriendDetailRoute(friend, name)) }
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactUserAvatar(label = name, avatarUrl = friend.avatar, size = 32.dp)
        Text(
            text = name,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            color = UniClawDesignSpec.Colors.textListTitle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        if (statusRes != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (status == LobsterStatus.CREATING) {
                    Canvas(modifier = Modifier.size(12.dp), onDraw = CreatingLobsterStatusBadgeArc)
                }
                Text(
                    text = stringResource(statusRes),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = TextStyle(
                        fontSize = 12.dpText,
                        fontWeight = FontWeight.W400,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
        }
    }
}

/** Opens the friend detail route with the row's values as prefill; every value is URL-encoded. */
private fun buildFriendDetailRoute(friend: Friend, name: String): String {
    return "pages/friend/detail/${Uri.encode(friend.userId)}" +
        "?memberName=${Uri.encode(name)}" +
        "&memberAvatar=${Uri.encode(friend.avatar)}" +
        "&memberCode=${Uri.encode(friend.userCode)}" +
        "&memberType=${Uri.encode(friend.userType)}" +
        "&memberRemark=${Uri.encode(friend.remark)}" +
        "&isFriend=${friend.isFriend}"
}
