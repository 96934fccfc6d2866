/*
 * Shows the friend-request list: once a session exists it asks TasksViewModel to refresh requests,
 * then shows the pending and handled requests together in one card. A pending row offers reject
 * and accept buttons, and both call handleFriendRequest with the request id and an action string
 * taken from the request's own action list. Other rows show a status label instead. When the view
 * model exposes a pending chat route, the screen navigates to it. Without a session, the list is
 * replaced by a tappable hint that opens the login page.
 */
package com.peldavo.claw.pages.friends.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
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
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.tasks.model.TodoItem
import com.peldavo.claw.pages.tasks.model.TodoStatus
import com.peldavo.claw.pages.tasks.viewmodel.TasksViewModel

@Composable
fun ContactsNewFriendsScreen(viewModel: TasksViewModel = viewModel()) {
    // Read during composition, so a change in session state recomposes the screen with the other
    // branch and restarts the refresh effect below.
    val hasSession = AuthState.hasSession()
    val needLoginHint = stringResource(R.string.pages_conversationlist_need_login_hint)

    // Keyed on hasSession, so the refresh runs on first composition when logged in and again on
    // each false-to-true change; a change to false starts the effect but does nothing.
    LaunchedEffect(hasSession) {
        if (hasSession) {
            viewModel.refreshFriendRequests()
        }
    }

    // Restarts whenever pendingFriendChatRoute changes, including first composition; a null from
    // the pop call ends the effect without navigating. The extra arguments pass this screen's own
    // route and true through to RouterManager.navigate.
    LaunchedEffect(viewModel.pendingFriendChatRoute) {
        val route = viewModel.popPendingFriendChatRoute() ?: return@LaunchedEffect
        RouterManager.navigate(route, "pages/contacts/new-friends", true)
    }

    val pendingRequests = viewModel.pendingFriendRequests
    val handledRequests = viewModel.handledFriendRequests
    // Recomputed only when either list instance changes. Pending entries always come first, so 2
    // pending plus 3 handled gives 5 rows with the pending ones at indices 0 and 1.
    val friendRequests = remember(pendingRequests, handledRequests) {
        pendingRequests + handledRequests
    }

    PageWrapper(viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GroupStylePageTopBar(
                title = stringResource(R.string.pages_contacts_friend_request_title),
                onBackClick = { RouterManager.back() },
                dividerColor = UniClawPageStyle.topBarDivider,
            )

            // Logged out: the hint fills all the height left under the top bar, and tapping
            // anywhere in it opens the login page.
            if (!hasSession) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .uniclawClickable { RouterManager.navigate("pages/login") },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = needLoginHint,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = 16.dpText,
                            fontWeight = FontWeight.W500,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    )
                }
            } else {
                // weight(1f) gives the list all the height left below the top bar, and the content
                // padding insets the card from the screen edges.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(
                        horizontal = pageHorizontalPadding,
                        vertical = 20.dp,
                    ),
                ) {
                    // The whole card is a single lazy item with a fixed key, so every request row
                    // is composed together rather than one by one as it scrolls into view.
                    item(key = "new_friends_list") {
                        // Both callbacks send the request id plus an action string, and each
                        // resolver falls back to a fixed word when the request lists no matching
                        // action.
                        NewFriendsListCard(
                            requests = friendRequests,
                            onReject = { request ->
                                viewModel.handleFriendRequest(
                                    request.id,
                                    resolveRejectAction(request),
                                )
                            },
                            onAccept = { request ->
                                viewModel.handleFriendRequest(
                                    request.id,
                                    resolveAcceptAction(request),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun NewFriendsListCard(
    requests: List<TodoItem>,
    onReject: (TodoItem) -> Unit,
    onAccept: (TodoItem) -> Unit,
) {
    val cardShape = RoundedCornerShape(20.dp)
    // The border and the background share cardShape, and clip keeps the background and the rows
    // inside the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 0.dp)
            .border(
                width = 0.5.dp,
                color = UniClawPageStyle.cardStroke,
                shape = cardShape,
            )
            .clip(cardShape)
            .background(UniClawPageStyle.cardBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // An empty list still draws the card, with a single 64dp line of empty-state text in place
        // of the rows.
        if (requests.isNotEmpty()) {
            Column {
                requests.forEachIndexed { index, request ->
                    NewFriendRequestRow(
                        request = request,
                        onReject = { onReject(request) },
                        onAccept = { onAccept(request) },
                    )
                    // Dividers go only between rows, so 3 requests get 2 dividers and a single
                    // request gets none.
                    if (index != requests.lastIndex) {
                        HorizontalDivider(
                            thickness = UniClawPageStyle.hairlineThickness,
                            color = UniClawPageStyle.cardItemDivider,
                        )
                    }
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.pages_contacts_request_pending_empty),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = TextStyle(
                        fontSize = 13.dpText,
                        fontWeight = FontWeight.W400,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
        }
    }
}

@Composable
private fun NewFriendRequestRow(
    request: TodoItem,
    onReject: () -> Unit,
    onAccept: () -> Unit,
) {
    // The display name feeds both the avatar label and the title line, so both follow the same
    // fallback chain.
    val displayName = requestDisplayName(request)
    // Subtitle prefers the user code, then the user id, then the request content.
    val uidText = request.relatedUserCode.ifBlank { request.relatedUserId }
    // Example: a blank user code and a user id of "u42" give uidText "u42", which the id format
    // string wraps. The content is shown only when both the code and the id are blank.
    val subtitle = when {
        uidText.isNotBlank() -> stringResource(R.string.pages_friends_id_format, uidText)
        request.content.isNotBlank() -> request.content
        else -> stringResource(R.string.pages_contacts_request_subtitle_default)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ContactUserAvatar(
            label = displayName,
            avatarUrl = request.relatedUserAvatar,
            size = 32.dp,
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = displayName,
                color = UniClawDesignSpec.Colors.textListTitle,
                style = TextStyle(
                    fontSize = 14.dpText,
                    fontWeight = FontWeight.W500,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = 12.dpText,
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // Only PENDING rows get action buttons; every other status shows its handled-status label
        // in their place.
        if (request.status == TodoStatus.PENDING) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The reject button uses fixed grey colours, while the accept button takes the
                // design spec's primary button colours.
                RequestActionButton(
                    text = stringResource(R.string.pages_contacts_request_reject),
                    textColor = Color(0xFF222222),
                    background = Color(0xFFE4E4E4),
                    onClick = onReject,
                )
                RequestActionButton(
                    text = stringResource(R.string.pages_contacts_request_accept),
                    textColor = UniClawDesignSpec.Colors.buttonTextOnPrimary,
                    background = UniClawDesignSpec.Colors.buttonBgPrimary,
                    onClick = onAccept,
                )
            }
        } else {
            Text(
                text = request.status.resolvedHandledStatusText(),
                color = Color(0xFF717171),
                style = TextStyle(
                    fontSize = 12.dpText,
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}

@Composable
private fun RequestActionButton(
    text: String,
    textColor: Color,
    background: Color,
    onClick: () -> Unit,
) {
    val buttonShape = RoundedCornerShape(16.dp)
    // The minimum width of 48dp lets short labels keep a pill shape, and wider text grows it. The
    // padding comes after the clickable modifier, so the whole pill, padding included, takes the
    // tap.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = 48.dp)
            .height(32.dp)
            .background(
                color = background,
                shape = buttonShape,
            )
            .uniclawClickable(shape = buttonShape, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            style = TextStyle(
                fontSize = 12.dpText,
                fontWeight = FontWeight.W400,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

@Composable
private fun TodoStatus.resolvedHandledStatusText(): String = when (this) {
    TodoStatus.COMPLETED -> stringResource(R.string.pages_contacts_request_status_added)
    TodoStatus.IGNORED -> stringResource(R.string.pages_contacts_request_status_rejected)
    TodoStatus.EXPIRED -> stringResource(R.string.pages_contacts_request_status_expired)
    TodoStatus.PENDING -> stringResource(R.string.pages_contacts_request_status_pending)
}

/**
 * The match ignores case, but the returned value keeps the request's own spelling: an action
 * listed as "Accept" is sent as "Accept". If there are no actions, or none matches, the plain
 * string "accept" is sent.
 */
internal fun resolveAcceptAction(request: TodoItem): String =
    request.actions.firstOrNull { it.action.equals("accept", ignoreCase = true) }?.action ?: "accept"

/**
 * The first entry in list order that matches either word wins, so actions ["ignore", "reject"]
 * yield "ignore". The match ignores case, and "reject" is the fallback when nothing matches.
 */
internal fun resolveRejectAction(request: TodoItem): String =
    request.actions.firstOrNull { action ->
        action.action.equals("reject", ignoreCase = true) ||
            action.action.equals("ignore", ignoreCase = true)
    }?.action ?: "reject"

/**
 * Each step uses ifBlank, so an empty or whitespace-only field moves on to the next one: nickname,
 * then user code, then user id, then title. The last step reads the string through L10n.text,
 * since this helper is not composable and cannot call stringResource.
 */
private fun requestDisplayName(request: TodoItem): String {
    return request.relatedUserNickname
        .ifBlank { request.relatedUserCode }
        .ifBlank { request.relatedUserId }
        .ifBlank { request.title }
        .ifBlank {
            L10n.text(R.string.pages_contacts_request_user_fallback)
        }
}
