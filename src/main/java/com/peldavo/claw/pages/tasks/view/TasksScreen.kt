/*
 * Renders the friend-request page and the rows and status badges inside it. When a session exists,
 * the screen asks the view model to refresh requests and fills a lazy list from a content builder
 * built around that view model. Without a session, it shows a tappable login hint instead. Any
 * pending chat route the view model holds is popped and passed to the router. FriendRequestSection
 * draws a titled card of rows, each with either reject/accept buttons or a status badge. Action
 * codes and labels are picked by case-insensitive matching on each item's actions, with fixed
 * fallbacks when nothing matches.
 */
package com.peldavo.claw.pages.tasks.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel

@Composable
fun TasksScreen(viewModel: TasksViewModel = viewModel()) {
    // Read on each composition; because the first effect is keyed on this value, a refresh runs on
    // first composition while signed in and again each time the value flips back to true.
    val signedIn = AuthState.hasSession()
    val needLoginHint = stringResource(R.string.pages_conversationlist_need_login_hint)
    LaunchedEffect(signedIn) {
        if (signedIn) {
            viewModel.refreshFriendRequests()
        }
    }
    // Keyed on the pending route, so the effect restarts whenever that value changes; the route
    // actually used is the one the pop call returns, and a null result ends the effect without
    // navigating.
    LaunchedEffect(viewModel.pendingFriendChatRoute) {
        val route = viewModel.popPendingFriendChatRoute() ?: return@LaunchedEffect
        RouterManager.navigate(route)
    }

    PageWrapper(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            GroupStylePageTopBar(title = stringResource(R.string.pages_contacts_friend_request_title))

            // Signed out: the weighted box fills everything under the top bar, so a tap anywhere
            // in that area triggers the login navigation, not just a tap on the hint text.
            if (!signedIn) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clickable(onClick = TasksScreenNavigateToLogin),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = needLoginHint,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = 16.dpText,
                            fontWeight = FontWeight.W500,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            } else {
                // The weight makes the list take all the height left under the top bar; 14dp of
                // vertical content padding matches the 14dp gap between items.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(
                        horizontal = pageHorizontalPadding,
                        vertical = 14.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The builder returns a lambda that is applied to this list's LazyListScope
                    // receiver, which is what declares the list's items.
                    TasksScreenLazyColumnContent(viewModel).invoke(this)
                }
            }
        }
    }
}

/**
 * Returns the code exactly as stored on the first action matching "accept" in any case, so an
 * action "ACCEPT" yields "ACCEPT"; an empty or non-matching list yields the literal "accept".
 */
internal fun resolveAcceptAction(request: TodoItem): String {
    return request.actions.firstOrNull { action ->
        action.action.equals("accept", ignoreCase = true)
    }?.action ?: "accept"
}

/**
 * Either "reject" or "ignore" counts, and list order decides between them: actions [Ignore,
 * reject] return "Ignore". With no match, the result is "reject".
 */
internal fun resolveRejectAction(request: TodoItem): String {
    return request.actions.firstOrNull { action ->
        action.action.equals("reject", ignoreCase = true) ||
            action.action.equals("ignore", ignoreCase = true)
    }?.action ?: "reject"
}

/**
 * Shows the title above a rounded card; the reject and accept callbacks receive the row's own
 * item, and both default to handlers passed in by default when the caller gives none.
 */
@Composable
internal fun FriendRequestSection(
    title: String,
    emptyHint: String,
    requests: List<TodoItem>,
    showActions: Boolean,
    onReject: (TodoItem) -> Unit = FriendRequestSectionNoOpFirst,
    onAccept: (TodoItem) -> Unit = FriendRequestSectionNoOpSecond
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 2.dp),
            color = UniClawDesignSpec.Colors.textListTitle,
            style = TextStyle(
                fontSize = 16.dpText,
                fontWeight = FontWeight.W600,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        // Clipping to the same 20dp shape as the border and background keeps row contents,
        // including dividers, inside the rounded corners; the card is never shorter than one 64dp
        // row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(20.dp))
                .border(
                    0.5.dp,
                    UniClawPageStyle.cardStroke,
                    RoundedCornerShape(20.dp)
                )
                .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
                .heightIn(min = 64.dp)
        ) {
            // The empty state uses a fixed 64dp box, matching the card's minimum height and a
            // row's height, so the card does not change size between empty and one item.
            if (requests.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = emptyHint,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = 13.dpText,
                            fontWeight = FontWeight.W400,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                }
            } else {
                Column {
                    requests.forEachIndexed { index, item ->
                        FriendRequestRow(
                            item = item,
                            showActions = showActions,
                            onReject = { onReject(item) },
                            onAccept = { onAccept(item) }
                        )
                        // Dividers go only between rows: with three requests, one follows index 0
                        // and one follows index 1, and none follows the last.
                        if (index != requests.lastIndex) {
                            HorizontalDivider(
                                color = UniClawPageStyle.cardItemDivider,
                                thickness = UniClawPageStyle.hairlineThickness
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FriendRequestRow(
    item: TodoItem,
    showActions: Boolean,
    onReject: () -> Unit,
    onAccept: () -> Unit
) {
    // Uses the same matching rule as resolveRejectAction but takes the label, so the code and the
    // text come from the same entry; a missing or blank label falls back to the localized reject
    // string.
    val rejectLabel = item.actions.firstOrNull { action ->
        action.action.equals("reject", ignoreCase = true) ||
            action.action.equals("ignore", ignoreCase = true)
    }?.label?.takeIf { it.isNotBlank() } ?: stringResource(R.string.pages_contacts_request_reject)
    // Same approach for accept: the first case-insensitive "accept" entry's label is used, unless
    // it is missing or blank.
    val acceptLabel = item.actions.firstOrNull { action ->
        action.action.equals("accept", ignoreCase = true)
    }?.label?.takeIf { it.isNotBlank() } ?: stringResource(R.string.pages_contacts_request_accept)
    val displayName = requestDisplayName(item)
    // The subtitle is the same default string for every row; nothing from the item changes it.
    val subtitle = stringResource(R.string.pages_contacts_request_subtitle_default)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar is labelled with the resolved display name, so it follows the same
        // nickname/id/title fallback order.
        AvatarView(
            label = displayName,
            isClaw = false,
            size = 34.dp,
            avatarUrl = item.relatedUserAvatar,
            fallbackLabel = stringResource(R.string.pages_friends_avatar_fallback)
        )
        // The weight lets the name column take the width left between the avatar and the trailing
        // buttons or badge, so long names are ellipsized to one line instead of pushing the
        // buttons out.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
        ) {
            Text(
                text = displayName,
                color = UniClawDesignSpec.Colors.textListTitle,
                style = TextStyle(
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W600,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = 12.dpText,
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Sections with actions show reject then accept buttons; other sections show a read-only
        // badge for the item's status.
        if (showActions) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                RequestActionButton(
                    text = rejectLabel,
                    textColor = Color(0xFF222222),
                    background = Color(0xFFE4E4E4),
                    onClick = onReject
                )
                RequestActionButton(
                    text = acceptLabel,
                    textColor = UniClawDesignSpec.Colors.buttonTextOnPrimary,
                    background = UniClawDesignSpec.Colors.buttonBgPrimary,
                    onClick = onAccept
                )
            }
        } else {
            HistoryStatusBadge(item.status)
        }
    }
}

@Composable
private fun RequestActionButton(
    text: String,
    textColor: Color,
    background: Color,
    onClick: () -> Unit
) {
    // The clickable sits outside the padding, so the whole padded pill responds to taps, not only
    // the text.
    Box(
        modifier = Modifier
            .background(background, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            style = TextStyle(
                fontSize = 12.dpText,
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
private fun HistoryStatusBadge(status: TodoStatus) {
    val textRes = when (status) {
        TodoStatus.COMPLETED -> R.string.pages_contacts_request_status_accepted
        TodoStatus.IGNORED -> R.string.pages_contacts_request_status_ignored
        TodoStatus.EXPIRED -> R.string.pages_contacts_request_status_expired
        TodoStatus.PENDING -> R.string.pages_contacts_request_status_pending
    }
    val color = when (status) {
        TodoStatus.COMPLETED -> Color(0xFF2F8B57)
        TodoStatus.IGNORED -> Color(0xFF888888)
        TodoStatus.EXPIRED -> Color(0xFFB48A32)
        TodoStatus.PENDING -> Color(0xFF666666)
    }
    // The border at 25% alpha and the fill at 8% alpha both come from the status colour, so each
    // badge is tinted to match its text.
    Box(
        modifier = Modifier
            .border(0.5.dp, color.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(
            text = stringResource(textRes),
            color = color,
            style = TextStyle(
                fontSize = 11.dpText,
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

/**
 * Takes the first non-blank of nickname, user id, then title, and otherwise the localized
 * fallback; for example, nickname " " with id "u1" yields "u1". L10n.text is used because this
 * function is not composable and cannot call stringResource.
 */
private fun requestDisplayName(item: TodoItem): String {
    return item.relatedUserNickname.takeIf { it.isNotBlank() }
        ?: item.relatedUserId.takeIf { it.isNotBlank() }
        ?: item.title.takeIf { it.isNotBlank() }
        ?: L10n.text(R.string.pages_contacts_request_user_fallback)
}
