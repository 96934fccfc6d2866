/*
 * Search page for chats or contacts, with the reusable rows and cards that render its results.
 * ConversationSearchScreen reads the view model's keyword, flags and result lists and picks one of
 * several states. Before a search it shows a prompt row; after one it shows a loading text, an
 * empty text, or a LazyColumn of results. Taps on result rows build route strings and hand them to
 * RouterManager, with names and ids URL-encoded where they go into the path or query. Tapping a
 * message result also publishes a locate request through ChatLocateSync before routing.
 * buildHighlightedText marks each case-insensitive match of the keyword in a message preview.
 */
package com.peldavo.claw.pages.conversationsearch.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarRole
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawSearchInput
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.util.TimeFormatter
import com.peldavo.claw.pages.chat.model.ChatLocateSync
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationMessageSearchResult
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchScope
import com.peldavo.claw.pages.conversationsearch.viewmodel.ConversationSearchViewModel
import com.peldavo.claw.pages.friends.model.Friend
import java.net.URLEncoder

/**
 * Shared by the "send message" button in ContactRow and the "add friend" button in
 * AddFriendGuideRow, so both action buttons keep the same corner radius.
 */
private val ConversationSearchActionShape = RoundedCornerShape(UniClawDesignSpec.Radius.actionButton)

/**
 * Defaults to the CHAT scope; only CHAT includes message matches in the results and in the empty
 * check.
 */
@Composable
fun ConversationSearchScreen(
    searchScope: ConversationSearchScope = ConversationSearchScope.CHAT,
    viewModel: ConversationSearchViewModel = viewModel()
) {
    // remember keeps one FocusRequester across recompositions, so the effect below and the input
    // bar refer to the same requester.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Shared by the keyboard search action and the prompt row. It hides the soft keyboard first so
    // the results are not covered, then starts the search. keyboardController may be null, in
    // which case only the search runs.
    val search = {
        keyboardController?.hide()
        viewModel.search()
    }

    // Keyed on Unit, so it runs once when the screen enters composition and the input gets focus
    // right away.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    // Keyed on searchScope, so the view model is told the scope again whenever the caller passes a
    // different one.
    LaunchedEffect(searchScope) {
        viewModel.updateScope(searchScope)
    }

    // A keyword of only spaces counts as no keyword, so typing "   " never shows the search
    // prompt.
    val hasKeyword = viewModel.keyword.trim().isNotBlank()
    // The prompt row appears only while there is a keyword and no search has yet been run. Once
    // hasSearched is true, the results block below replaces it.
    val showSearchAction = hasKeyword && !viewModel.hasSearched
    val showMessageResults = searchScope == ConversationSearchScope.CHAT
    val placeholder = if (searchScope == ConversationSearchScope.CONTACTS) {
        stringResource(R.string.pages_conversation_search_hint_contacts)
    } else {
        stringResource(R.string.pages_conversation_search_hint)
    }
    // Loading text is shown only while message search is running and nothing else is ready to
    // show. For example, if contacts are already found while messages are still loading, the list
    // is shown instead of the loading text.
    val loading = viewModel.searchingMessages &&
        viewModel.contactResults.isEmpty() && viewModel.conversationResults.isEmpty() &&
        viewModel.messageResults.isEmpty() &&
        viewModel.addFriendHintKeyword == null
    // Outside CHAT scope, messageResults are ignored here, so leftover message matches cannot hide
    // the empty text. The check also needs searchingMessages to be false, which means empty and
    // loading can never both be true.
    val empty = viewModel.contactResults.isEmpty() && viewModel.conversationResults.isEmpty() &&
        (!showMessageResults || viewModel.messageResults.isEmpty()) &&
        viewModel.addFriendHintKeyword == null &&
        !viewModel.searchingMessages

    PageWrapper(viewModel = viewModel) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
        ) {
            GroupStylePageTopBar(title = stringResource(R.string.pages_conversation_search_title))
            ConversationSearchInputBar(
                keyword = viewModel.keyword,
                hint = placeholder,
                focusRequester = focusRequester,
                onKeywordChange = UpdateKeywordFunction(viewModel),
                onSearch = search,
                onClear = ClearKeywordAction(viewModel)
            )

            // There are three outcomes. With a keyword and no search yet, the prompt row is shown.
            // After a search, the header and results are shown. With no keyword and no search,
            // only the top bar and input are shown.
            if (showSearchAction) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .uniclawClickable(shape = RoundedCornerShape(0.dp)) { search() },
                    contentAlignment = Alignment.TopStart
                ) {
                    // The trimmed keyword is placed into the string resource, so leading or
                    // trailing spaces the user typed do not show in the prompt.
                    Text(
                        text = stringResource(R.string.pages_chat_search_action, viewModel.keyword.trim()),
                        modifier = Modifier.padding(start = 40.dp),
                        color = UniClawDesignSpec.Colors.textLink,
                        style = UniClawDesignSpec.Type.listPreview.copy(fontWeight = FontWeight.W600)
                    )
                }
            } else if (viewModel.hasSearched) {
                SearchResultHeader(onCancel = BackAction)

                // loading is checked first. Because empty needs searchingMessages to be false, the
                // order matters only for readability, and the else branch covers every case that
                // has something to list.
                when {
                    loading -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.pages_conversation_search_loading),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = UniClawDesignSpec.Type.listPreview
                        )
                    }
                    empty -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.pages_conversation_search_empty),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = UniClawDesignSpec.Type.listPreview
                        )
                    }
                    else -> LazyColumn(
                        contentPadding = PaddingValues(
                            start = pageHorizontalPadding,
                            end = pageHorizontalPadding,
                            top = 12.dp,
                            bottom = 32.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        content = LazyColumnContent(viewModel, showMessageResults)
                    )
                }
            }
        }
    }
}

/**
 * Passes the callbacks straight through to UniClawSearchInput. The padding and the W600 input
 * style are fixed here, so all scopes look the same.
 */
@Composable
private fun ConversationSearchInputBar(
    keyword: String,
    hint: String,
    focusRequester: FocusRequester,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit
) {
    UniClawSearchInput(
        value = keyword,
        onValueChange = onKeywordChange,
        placeholder = hint,
        modifier = Modifier.padding(horizontal = pageHorizontalPadding, vertical = 16.dp),
        focusRequester = focusRequester,
        onSearch = onSearch,
        onClear = onClear,
        textStyle = UniClawDesignSpec.Type.input.copy(fontWeight = FontWeight.W600),
        placeholderStyle = UniClawDesignSpec.Type.inputPlaceholder
    )
}

/**
 * The title takes the remaining width with weight(1f), which pushes the cancel pill to the end of
 * the row. Tapping the pill calls onCancel.
 */
@Composable
private fun SearchResultHeader(onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.pages_friendadd_search_result),
            modifier = Modifier.weight(1f),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.listTitle.copy(fontWeight = FontWeight.W600)
        )
        // clip, background and border all use the same 24.dp rounded shape, and the click ripple
        // is given it too, so the pill's fill, outline and ripple line up.
        Box(
            modifier = Modifier
                .height(24.dp)
                .widthIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(UniClawDesignSpec.Colors.bgSecondary)
                .border(
                    width = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardStroke,
                    shape = RoundedCornerShape(24.dp)
                )
                .uniclawClickable(shape = RoundedCornerShape(24.dp), onClick = onCancel)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.common_action_cancel),
                color = UniClawDesignSpec.Colors.textPrimary,
                textAlign = TextAlign.Center,
                style = UniClawDesignSpec.Type.meta
            )
        }
    }
}

@Composable
internal fun ResultSectionTitle(text: String) {
    Text(
        text = text,
        color = UniClawDesignSpec.Colors.textSecondary,
        style = UniClawDesignSpec.Type.meta
    )
}

/**
 * Clips to the card shape before drawing the background and border, so children placed in content
 * are cut to the rounded corners.
 */
@Composable
internal fun ResultCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(UniClawPageStyle.defaultCardShape)
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = UniClawPageStyle.defaultCardShape
            )
    ) {
        content()
    }
}

/**
 * Row for a conversation match: avatar, name and last message, each cut to one line, plus the
 * formatted time. A hairline divider is drawn after the row.
 */
@Composable
internal fun ConversationRow(conversation: Conversation) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .uniclawClickable(shape = RoundedCornerShape(12.dp)) { navigateToChat(conversation) }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarView(
            label = conversation.clawName,
            isClaw = conversation.conversationType == ConversationType.LOBSTER,
            size = 44.dp,
            avatarUrl = conversation.clawAvatar,
            fallbackLabel = "",
            avatarRole = when (conversation.conversationType) {
                ConversationType.GROUP -> AvatarRole.GROUP
                ConversationType.LOBSTER -> AvatarRole.LOBSTER
            }
        )
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = conversation.clawName,
                color = UniClawDesignSpec.Colors.textListTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = UniClawDesignSpec.Type.listTitle
            )
            Text(
                text = conversation.lastMessage,
                color = UniClawDesignSpec.Colors.textPreview,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = UniClawDesignSpec.Type.listPreview
            )
        }
        Text(
            text = TimeFormatter.formatConversationTime(conversation.lastMessageTime),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.meta
        )
    }
    HorizontalDivider(
        thickness = UniClawPageStyle.hairlineThickness,
        color = UniClawPageStyle.cardItemDivider
    )
}

@Composable
internal fun ContactRow(friend: Friend) {
    // If userCode is blank, userId is shown instead, so the ID line is never left without a value.
    val userCode = friend.userCode.ifBlank { friend.userId }
    // The name falls back from remark to nickname to userCode. For example, remark "" with
    // nickname "Ann" gives "Ann", and both blank gives the userCode.
    val displayName = friend.remark.ifBlank { friend.nickname.ifBlank { userCode } }
    // One callback serves both the whole row and the send-message button. It always opens a
    // LOBSTER-type chat keyed by userId. The display name is form-encoded (spaces become "+")
    // because it is a path segment.
    val openChat: () -> Unit = {
        val encodedName = URLEncoder.encode(displayName, "UTF-8")
        RouterManager.navigate("pages/chat/${friend.userId}/${ConversationType.LOBSTER.value}/$encodedName")
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .uniclawClickable(shape = RoundedCornerShape(12.dp), onClick = openChat)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarView(
            label = displayName,
            isClaw = false,
            size = 32.dp,
            avatarUrl = friend.avatar,
            fallbackLabel = ""
        )
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = displayName,
                color = UniClawDesignSpec.Colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = UniClawDesignSpec.Type.listPreview.copy(fontWeight = FontWeight.W500)
            )
            Text(
                text = stringResource(R.string.pages_friends_id_format, userCode),
                color = UniClawDesignSpec.Colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = UniClawDesignSpec.Type.meta
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 4.dp)
                .height(32.dp)
                .widthIn(min = 48.dp)
                .clip(ConversationSearchActionShape)
                .background(UniClawDesignSpec.Colors.buttonBgPrimary)
                .uniclawClickable(shape = ConversationSearchActionShape, onClick = openChat)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.pages_friend_detail_send_message),
                color = UniClawDesignSpec.Colors.buttonTextOnPrimary,
                style = UniClawDesignSpec.Type.meta
            )
        }
    }
}

/**
 * Row for one conversation's message matches. It shows the latest matching message with its time,
 * the matchedCount line, and up to two lines of highlighted content.
 */
@Composable
internal fun MessageGroupRow(result: ConversationMessageSearchResult, keyword: String) {
    val conversation = result.conversation
    val message = result.latestMessage
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .uniclawClickable(shape = RoundedCornerShape(12.dp)) {
                // The locate request is published before routing, so it is already set when the
                // chat route is pushed.
                ChatLocateSync.publish(conversation.id, message.id)
                navigateToChat(conversation)
            }
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        AvatarView(
            label = conversation.clawName,
            isClaw = conversation.conversationType == ConversationType.LOBSTER,
            size = 32.dp,
            avatarUrl = conversation.clawAvatar,
            fallbackLabel = "",
            avatarRole = when (conversation.conversationType) {
                ConversationType.GROUP -> AvatarRole.GROUP
                ConversationType.LOBSTER -> AvatarRole.LOBSTER
            }
        )
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = conversation.clawName,
                    modifier = Modifier.weight(1f),
                    color = UniClawDesignSpec.Colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = UniClawDesignSpec.Type.listPreview.copy(fontWeight = FontWeight.W500)
                )
                Text(
                    text = TimeFormatter.formatChatTime(message.timestamp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = UniClawDesignSpec.Type.meta
                )
            }
            Text(
                text = stringResource(R.string.pages_conversation_search_related_count, result.matchedCount),
                modifier = Modifier.padding(top = 3.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.meta
            )
            // Uses the raw keyword. buildHighlightedText trims it itself, so spaces around the
            // keyword do not stop matches.
            Text(
                text = buildHighlightedText(message.content, keyword),
                modifier = Modifier.padding(top = 3.dp),
                color = UniClawDesignSpec.Colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = UniClawDesignSpec.Type.listPreview
            )
        }
    }
}

/**
 * The whole card is the tap target, and the inner "add friend" box has no click of its own. The
 * keyword is form-encoded because it goes into the query string of the add-friend route.
 */
@Composable
internal fun AddFriendGuideRow(keyword: String) {
    val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(UniClawPageStyle.defaultCardShape)
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = UniClawPageStyle.defaultCardShape
            )
            .uniclawClickable(shape = UniClawPageStyle.defaultCardShape) {
                RouterManager.navigate("pages/friend/add?keyword=$encodedKeyword")
            }
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .height(32.dp)
                .clip(ConversationSearchActionShape)
                .background(UniClawDesignSpec.Colors.buttonBgPrimary)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.pages_chat_add_friend),
                color = UniClawDesignSpec.Colors.buttonTextOnPrimary,
                style = UniClawDesignSpec.Type.meta
            )
        }
        Text(
            text = stringResource(R.string.pages_conversation_search_add_friend_hint, keyword),
            modifier = Modifier.padding(start = 10.dp),
            color = UniClawDesignSpec.Colors.textSecondary,
            style = UniClawDesignSpec.Type.meta
        )
    }
}

/**
 * Builds the route as id/type/name, with rawConversationId as a query parameter. The name and raw
 * id are URL-encoded, while id and the type value go into the path as they are.
 */
private fun navigateToChat(conversation: Conversation) {
    val encodedName = URLEncoder.encode(conversation.clawName, "UTF-8")
    val encodedRawId = URLEncoder.encode(conversation.rawConversationId, "UTF-8")
    RouterManager.navigate(
        "pages/chat/${conversation.id}/${conversation.conversationType.value}/$encodedName?rawConversationId=$encodedRawId"
    )
}

/**
 * Marks every occurrence of the keyword in content, ignoring case, with link colour and W500
 * weight. The text outside the matches is left unstyled.
 */
private fun buildHighlightedText(content: String, keyword: String) = buildAnnotatedString {
    val trimmedKeyword = keyword.trim()
    // A blank keyword or blank content gives the plain content with no spans. This also keeps an
    // empty keyword away from the loop, where indexOf would match at every position.
    if (trimmedKeyword.isBlank() || content.isBlank()) {
        append(content)
        return@buildAnnotatedString
    }
    // Matching is done on lowercased copies, while the substrings taken come from the original
    // content, so the original letter case is kept in the output.
    val lowerContent = content.lowercase()
    val lowerKeyword = trimmedKeyword.lowercase()
    var cursor = 0
    // Trace with content "Hello hello" and keyword " hello ". The trimmed keyword is "hello". The
    // first match is at 0, so "Hello" is styled and cursor becomes 5. The next match is at 6, so "
    // " is appended plain, "hello" is styled, and cursor becomes 11, which ends the loop.
    while (cursor < content.length) {
        val index = lowerContent.indexOf(lowerKeyword, startIndex = cursor)
        // Once there are no more matches, the rest of the text is appended unstyled and the loop
        // stops.
        if (index < 0) {
            append(content.substring(cursor))
            break
        }
        if (index > cursor) {
            append(content.substring(cursor, index))
        }
        // The end is clamped to content.length so the substring stays within the original text.
        // The keyword is non-empty, so each match moves cursor forward.
        val end = (index + trimmedKeyword.length).coerceAtMost(content.length)
        withStyle(
            SpanStyle(
                color = UniClawDesignSpec.Colors.textLink,
                fontWeight = FontWeight.W500
            )
        ) {
            append(content.substring(index, end))
        }
        cursor = end
    }
}
