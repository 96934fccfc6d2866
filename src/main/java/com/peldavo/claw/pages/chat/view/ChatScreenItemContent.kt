/*
 * Draws one row of the reply list inside a lazy list. invoke reads the message at the given index,
 * resolves a sender name and an avatar URL according to the conversation type, and lays out an
 * avatar beside the name, summary text and formatted time. The two MutableState holders come from
 * the caller and are shared with it: a tap writes to both, and locating the message is left to
 * whatever reads pendingQuotedLocateMessageId. Every index the list passes must be valid for
 * items.
 */
package com.peldavo.claw.pages.chat.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.util.TimeFormatter
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.model.MessageSenderType
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.ConversationType

// One entry of the reply list: tapping it closes the list and locates the reply in the chat.
class ChatScreenItemContent(
    private val items: List<Message>,
    private val viewModel: ChatViewModel,
    private val replyListTargetMessageId: MutableState<String?>,
    private val pendingQuotedLocateMessageId: MutableState<String?>,
    private val isPeerLobsterConversation: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws when index is outside items, so the list's item count has to equal
        // items.size.
        val message = items[index]
        // The member is looked up once and reused for both the group name and the group avatar
        // below.
        val member = findGroupMemberBySenderUserId(viewModel.groupMembers, message.senderUserId)
        val conversationType = viewModel.state.conversationType
        // This when has no else branch, so GROUP and LOBSTER are the only ConversationType values;
        // adding a type needs a branch here and in the avatar when below.
        val senderName = when (conversationType) {
            ConversationType.GROUP -> {
                // Messages from the local user show a fixed localized label instead of a member
                // name, in both conversation types.
                if (message.sender == MessageSenderType.USER) {
                    stringResource(R.string.pages_chat_sender_user)
                } else {
                    // For other group senders the name is resolved from the member, the member
                    // list, the friend directory and the message's own display name, with
                    // senderUserId as the fallback.
                    groupMemberDisplayName(
                        sender = member,
                        fallbackUserId = message.senderUserId,
                        members = viewModel.groupMembers,
                        friends = viewModel.friendDirectory,
                        displayName = message.senderDisplayName,
                    )
                }
            }

            ConversationType.LOBSTER -> {
                if (message.sender == MessageSenderType.USER) {
                    stringResource(R.string.pages_chat_sender_user)
                } else {
                    // In a LOBSTER chat the peer is named by the conversation title, and a blank
                    // or whitespace-only title falls back to the default claw name resource.
                    viewModel.state.title.ifBlank {
                        stringResource(R.string.pages_conversationlist_default_claw_name)
                    }
                }
            }
        }
        val conversationType2 = viewModel.state.conversationType
        val senderAvatarUrl = when (conversationType2) {
            ConversationType.GROUP -> {
                if (message.sender == MessageSenderType.USER) {
                    viewModel.state.userAvatar
                } else {
                    // Group avatars come from the member, the friend directory or the avatar
                    // carried on the message.
                    groupMemberAvatarUrl(
                        member = member,
                        senderUserId = message.senderUserId,
                        friendDirectory = viewModel.friendDirectory,
                        senderAvatar = message.senderAvatar,
                    )
                }
            }

            ConversationType.LOBSTER -> {
                if (message.sender == MessageSenderType.USER) {
                    viewModel.state.userAvatar
                } else {
                    // The LOBSTER peer avatar is set per conversation, not per message.
                    viewModel.state.peerAvatar
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // For example, tapping the row of message "m42" leaves
                    // replyListTargetMessageId at null and pendingQuotedLocateMessageId at "m42".
                    replyListTargetMessageId.value = null
                    pendingQuotedLocateMessageId.value = message.id
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The badge needs all three conditions, so it never shows for the user's own messages
            // or in GROUP chats, even when isPeerLobsterConversation is true.
            val showLobsterBadge = message.sender != MessageSenderType.USER &&
                viewModel.state.conversationType == ConversationType.LOBSTER &&
                isPeerLobsterConversation
            // take(1) on an empty name yields an empty fallback label and does not throw.
            AvatarView(
                label = senderName,
                isClaw = showLobsterBadge,
                size = 30.dp,
                avatarUrl = senderAvatarUrl,
                fallbackLabel = senderName.take(1),
            )
            // weight(1f) gives the text column all the width left after the 30dp avatar, with an
            // 8dp gap.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = senderName,
                    color = Color(4279834905),
                    style = TextStyle(
                        fontSize = getDpText(12),
                        fontWeight = FontWeight.W600,
                    ),
                )
                Text(
                    text = message.summaryText,
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color(4280953386),
                    style = TextStyle(
                        fontSize = getDpText(13),
                        fontWeight = FontWeight.W400,
                    ),
                )
                // The timestamp is turned into display text by
                // TimeFormatter.formatChatTimelineTime.
                Text(
                    text = TimeFormatter.formatChatTimelineTime(message.timestamp),
                    modifier = Modifier.padding(top = 2.dp),
                    color = Color(4286874756),
                    style = TextStyle(
                        fontSize = getDpText(10),
                        fontWeight = FontWeight.W400,
                    ),
                )
            }
        }
    }

}
