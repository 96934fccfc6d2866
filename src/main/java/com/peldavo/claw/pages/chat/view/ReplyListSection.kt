/*
 * Renders the reply messages as a list. With no items it shows a grey placeholder text and
 * returns. Otherwise it lays the items out in a LazyColumn of limited height, keys each row by its
 * message id, and draws each row with ChatScreenItemContent, which receives the view model, both
 * message-id states and the peer flag.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageStatus
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel

//region ChatScreen Reply List Section

@Composable
internal fun ReplyListSection(
    replyItems: List<Message>,
    viewModel: ChatViewModel,
    replyListTargetMessageId: MutableState<String?>,
    pendingQuotedLocateMessageId: MutableState<String?>,
    isPeerLobsterConversation: Boolean,
) {
    // The early return means no LazyColumn is created when the list is empty.
    if (replyItems.isEmpty()) {
        Text(
            text = stringResource(R.string.pages_chat_reply_list_empty),
            color = Color(0xFF717171),
            style = TextStyle(
                fontSize = 13.dpText,
                fontWeight = FontWeight.W400,
            ),
        )
        return
    }

    // heightIn caps the column at 320 dp, so long lists scroll inside it while short lists take
    // only their own height.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Message ids serve as keys so rows keep their state when the list is reordered, and
        // LazyColumn throws if two messages share an id.
        items(
            count = replyItems.size,
            key = { index -> ReplyItemKeyFunction(index, replyItems) },
            itemContent = ChatScreenItemContent(replyItems, viewModel, replyListTargetMessageId, pendingQuotedLocateMessageId, isPeerLobsterConversation),
        )
    }
}

/**
 * Maps a list position to that message's id; the index must be inside replyItems, or the lookup
 * throws.
 */
internal object ReplyItemKeyFunction : Function2<Int, List<Message>, Any> {
    override fun invoke(index: Int, replyItems: List<Message>): Any = replyItems[index].id
}

//endregion ChatScreen Reply List Section
