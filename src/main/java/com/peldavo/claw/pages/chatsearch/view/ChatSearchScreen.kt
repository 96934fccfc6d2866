/*
 * Renders the in-conversation message search page: a search field, then, depending on view-model
 * state, a tappable "search for" prompt, an empty-result notice or a card listing matching
 * messages. ChatSearchScreen reads keyword, hasSearched and results from ChatSearchViewModel and
 * sends typing, search and clear actions back to it, so the page is driven entirely by that shared
 * state. Each result row shows the sender, a formatted time and a one-line preview. In the
 * preview, every case-insensitive occurrence of the keyword is drawn in the link colour.
 */
package com.peldavo.claw.pages.chatsearch.view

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.peldavo.claw.R
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawSearchInput
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.util.TimeFormatter
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.extractGroupInviteCardDisplayText
import com.peldavo.claw.pages.chatsearch.viewmodel.ChatSearchViewModel

import java.util.Locale

/**
 * Used both for each row's fixed height and for the list-height calculation in ChatSearchScreen,
 * so the card's computed height stays in step with the real rows.
 */
private val ChatSearchResultRowHeight = 60.dp

@Composable
fun ChatSearchScreen(
    conversationId: String,
    conversationType: String = "",
    conversationTitle: String = "",
    rawConversationId: String = "",
    entry: String = "chat",
    viewModel: ChatSearchViewModel = viewModel()
) {
    // Remembered so the same requester survives recomposition; it is attached to the input field
    // and focused once the effect below runs.
    val focusRequester = remember { FocusRequester() }
    val trimmedKeyword = viewModel.keyword.trim()
    // The prompt only appears between typing and searching: once hasSearched is true, the result
    // header replaces it even though the keyword is still non-blank.
    val shouldShowSearchAction = trimmedKeyword.isNotBlank() && !viewModel.hasSearched
    // Keyed on conversation id and type, so the view model is bound again and the field refocused
    // only when the conversation changes, not on every recomposition.
    LaunchedEffect(conversationId, conversationType) {
        viewModel.bind(conversationId = conversationId, conversationType = conversationType)
        focusRequester.requestFocus()
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .navigationBarsPadding(),
    ) {
        GroupStylePageTopBar(title = stringResource(R.string.pages_chat_top_action_search_records))

        SearchInputBar(
            keyword = viewModel.keyword,
            focusRequester = focusRequester,
            onKeywordChange = viewModel::updateKeyword,
            onSearch = viewModel::search,
            onClear = { viewModel.updateKeyword("") },
        )

        // If the keyword is blank and no search has run, neither branch matches and nothing is
        // drawn below the input.
        when {
            shouldShowSearchAction -> {
                Text(
                    text = stringResource(R.string.pages_chat_search_action, trimmedKeyword),
                    modifier =
                        Modifier
                            .padding(start = 40.dp, top = 8.dp)
                            .uniclawClickable(
                                shape = RoundedCornerShape(10.dp),
                                onClick = { viewModel.search() },
                            ),
                    color = UniClawDesignSpec.Colors.textLink,
                    style =
                        TextStyle(
                            fontSize = 14.dpText,
                            fontWeight = FontWeight.W600,
                            lineHeight = 22.dpText,
                        ),
                )
            }

            // hasSearched alone decides this branch, so a search that found nothing still shows
            // the header and the empty notice.
            viewModel.hasSearched -> {
                SearchResultHeader(onCancel = ChatSearchBackClick)

                if (viewModel.results.isEmpty()) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(top = 16.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        Text(
                            text = stringResource(R.string.pages_chat_search_empty),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(fontSize = 14.dpText),
                        )
                    }
                } else {
                    // BoxWithConstraints exposes maxHeight, the space left in the column after
                    // weight(1f) and the padding, which caps the list height below.
                    BoxWithConstraints(
                        modifier =
                            Modifier
                                .weight(1f)
                                .padding(
                                    start = pageHorizontalPadding,
                                    top = 13.dp,
                                    end = pageHorizontalPadding,
                                    bottom = 24.dp,
                                ),
                    ) {
                        // Rows plus the hairline dividers between them, capped at the available height.
                        val naturalListHeight =
                            ChatSearchResultRowHeight * viewModel.results.size +
                                UniClawPageStyle.hairlineThickness * (viewModel.results.size - 1).coerceAtLeast(0)

                        // Example: 3 results give 3 × 60dp plus 2 hairlines. Below maxHeight the
                        // card shrinks to fit the rows; above it the card is capped, and the
                        // LazyColumn inside scrolls.
                        SearchResultList(
                            modifier = Modifier.height(minOf(naturalListHeight, maxHeight)),
                            messages = viewModel.results,
                            keyword = viewModel.keyword,
                            senderNameResolver = ChatSearchSenderNameResolver(viewModel),
                            senderAvatarResolver = ChatSearchSenderAvatarResolver(viewModel),
                            senderLobsterResolver = ChatSearchSenderLobsterCheck(viewModel),
                            onMessageClick =
                                remember(
                                    conversationId,
                                    entry,
                                    conversationType,
                                    conversationTitle,
                                    rawConversationId,
                                ) {
                                    // Wrapped in remember keyed on every navigation argument, so
                                    // one handler instance is reused across recompositions and
                                    // rebuilt only when one of those arguments changes.
                                    ChatSearchMessageClick(conversationId, entry, conversationType, conversationTitle, rawConversationId)
                                },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchInputBar(
    keyword: String,
    focusRequester: FocusRequester,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
) {
    // The typed text uses the list-preview style at weight W600, while the placeholder keeps the
    // plain preview style, so entered text looks heavier than the hint.
    UniClawSearchInput(
        value = keyword,
        onValueChange = onKeywordChange,
        placeholder = stringResource(R.string.pages_chat_search_hint),
        modifier = Modifier.padding(horizontal = pageHorizontalPadding, vertical = 16.dp),
        focusRequester = focusRequester,
        onSearch = onSearch,
        onClear = onClear,
        textStyle = UniClawDesignSpec.Type.listPreview.copy(fontWeight = FontWeight.W600),
        placeholderStyle = UniClawDesignSpec.Type.listPreview,
    )
}

@Composable
private fun SearchResultHeader(onCancel: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = pageHorizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take all free width, which pushes the fixed 48dp cancel chip
        // to the end of the row.
        Text(
            text = stringResource(R.string.pages_friendadd_search_result),
            modifier = Modifier.weight(1f),
            color = Color(0xFF191919),
            style =
                TextStyle(
                    fontSize = 16.dpText,
                    fontWeight = FontWeight.W600,
                    lineHeight = 24.dpText,
                ),
        )
        // The same 24dp rounded shape is used for the fill, the border and the click ripple, so
        // the pressed state matches the pill outline.
        Box(
            modifier =
                Modifier
                    .height(24.dp)
                    .width(48.dp)
                    .background(UniClawPageStyle.cardBackground, RoundedCornerShape(24.dp))
                    .border(
                        width = UniClawPageStyle.hairlineThickness,
                        color = UniClawPageStyle.cardStroke,
                        shape = RoundedCornerShape(24.dp),
                    ).uniclawClickable(
                        shape = RoundedCornerShape(24.dp),
                        onClick = onCancel,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.common_action_cancel),
                color = Color(0xFF222222),
                textAlign = TextAlign.Center,
                style =
                    TextStyle(
                        fontSize = 12.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 12.dpText,
                    ),
            )
        }
    }
}

@Composable
private fun SearchResultList(
    modifier: Modifier = Modifier,
    messages: List<Message>,
    keyword: String,
    senderNameResolver: (Message) -> String,
    senderAvatarResolver: (Message) -> String,
    senderLobsterResolver: (Message) -> Boolean,
    onMessageClick: (Message) -> Unit,
) {
    // clip comes before background and border so the scrolling rows are cut to the card's rounded
    // corners instead of drawing over them.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(UniClawPageStyle.defaultCardShape)
                .background(UniClawPageStyle.cardBackground, UniClawPageStyle.defaultCardShape)
                .border(
                    width = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardStroke,
                    shape = UniClawPageStyle.defaultCardShape,
                ),
    ) {
        // fillMaxSize makes the list take the height the caller set on the card, which is the
        // capped value from ChatSearchScreen.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(
                count = messages.size,
                key = ChatSearchItemKey(ChatSearchMessageKey, messages),
                contentType = ChatSearchItemType(messages),
            ) { index ->
                ChatSearchItemContent(
                    messages, keyword, senderNameResolver, senderAvatarResolver, senderLobsterResolver, onMessageClick, messages,
                )(this, index)
            }
        }
    }
}

@Composable
internal fun SearchMessageRow(
    message: Message,
    keyword: String,
    senderName: String,
    senderAvatar: String,
    senderIsLobster: Boolean,
    onClick: (Message) -> Unit,
) {
    // The fixed height must equal ChatSearchResultRowHeight, or the card-height estimate no longer
    // matches the rows. Padding is applied after uniclawClickable, so the touch area and ripple
    // cover the whole row, not only the padded content.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(ChatSearchResultRowHeight)
                .uniclawClickable(shape = RoundedCornerShape(12.dp)) {
                    onClick(message)
                }
                .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarView(
            label = senderName,
            isClaw = senderIsLobster,
            size = 32.dp,
            avatarUrl = senderAvatar,
            fallbackLabel = "",
        )

        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
        ) {
            // The name takes the flexible width and ellipsizes, so the timestamp on the right is
            // never squeezed out.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = senderName,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF717171),
                    style =
                        TextStyle(
                            fontSize = 12.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 22.dpText,
                        ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = TimeFormatter.formatConversationTime(message.timestamp),
                    color = Color(0xFF848484),
                    style =
                        TextStyle(
                            fontSize = 10.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 22.dpText,
                        ),
                    maxLines = 1,
                )
            }
            Spacer(modifier = Modifier.height(2.dp))
            // The keyword passed here may still have surrounding spaces; buildHighlightedText
            // trims it before matching.
            Text(
                text = buildHighlightedText(resolveSearchPreviewText(message), keyword),
                color = Color(0xFF191919),
                style =
                    TextStyle(
                        fontSize = 14.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 18.dpText,
                    ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Picks the first usable preview in a fixed order: group-invite card text, then trimmed content,
 * then trimmed attachment file name, then summaryText. Example: content "  " with file name
 * "report.pdf " returns "report.pdf", provided the invite extraction returns null.
 */
private fun resolveSearchPreviewText(message: Message): String {
    val normalizedContent = message.content.trim()
    val groupInviteDisplayText = extractGroupInviteCardDisplayText(normalizedContent)
    // Checked before the blank test, so invite-card content shows its extracted text instead of
    // the raw stored content.
    if (groupInviteDisplayText != null) {
        return groupInviteDisplayText
    }
    if (normalizedContent.isNotBlank()) {
        return normalizedContent
    }
    val fileName = message.fileMeta?.fileName?.trim().orEmpty()
    if (fileName.isNotBlank()) {
        return fileName
    }
    // The final fallback, returned as-is without trimming or a blank check.
    return message.summaryText
}

/**
 * Returns the content unchanged when the keyword or content is blank. Otherwise it walks the text,
 * appending unmatched stretches plain and matches in the link colour.
 */
private fun buildHighlightedText(
    content: String,
    keyword: String,
): AnnotatedString {
    val trimmedKeyword = keyword.trim()
    if (trimmedKeyword.isBlank() || content.isBlank()) {
        return AnnotatedString(content)
    }
    // Both strings are lowercased with Locale.ROOT, so matching ignores case without depending on
    // the device language. Indices found in the lowercased text are then used to cut the original
    // text, which keeps the original casing in the output.
    val normalizedContent = content.lowercase(Locale.ROOT)
    val normalizedKeyword = trimmedKeyword.lowercase(Locale.ROOT)

    return buildAnnotatedString {
        var scanStart = 0
        // Example: content "Hello hello", keyword " HEL". It searches for "hel" and finds 0, so
        // "Hel" is appended highlighted and the scan moves to 3. The next match is at 6, so "lo "
        // is appended plain, then "hel" highlighted, and the scan moves to 9. No further match is
        // found, so "lo" is appended and the loop ends.
        while (scanStart < content.length) {
            val matchStart = normalizedContent.indexOf(normalizedKeyword, scanStart)
            // With no further match, the rest of the text is added plain and the loop stops.
            if (matchStart < 0) {
                append(content.substring(scanStart))
                break
            }
            if (matchStart > scanStart) {
                append(content.substring(scanStart, matchStart))
            }
            // coerceAtMost keeps the end index within content.length, so the substring below
            // cannot run past the original text.
            val matchEnd = (matchStart + trimmedKeyword.length).coerceAtMost(content.length)
            // The scan resumes after the matched span, so matches never overlap. For "aaa" and
            // keyword "aa", only the first two characters are highlighted.
            scanStart = matchEnd
            withStyle(
                SpanStyle(
                    color = UniClawDesignSpec.Colors.textLink,
                    fontWeight = FontWeight.W400,
                ),
            ) {
                append(content.substring(matchStart, matchEnd))
            }
        }
    }
}
