/*
 * Handles a tap on a mention inside a chat message by resolving the mention text to a group member
 * and opening that member's friend detail page. It first matches the raw label against the view
 * model's group members and friend directory. If that fails, it compares the normalized label with
 * the sender name passed in and with the message's sender display name and user id. A match falls
 * back to the given group member, or else looks the member up by sender id. A tap that ends with
 * no user id, or with the signed-in user, does nothing.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class MentionLookupHandler(
    private val viewModel: ChatViewModel,
    private val incomingSenderName: String,
    private val displayMessage: Message,
    private val groupMember: GroupMember?,
    private val conversationId: String
) : (String) -> Unit {
    override fun invoke(mentionRaw: String) {
        val normalizedMentionLabel = normalizeMentionLookupLabel(mentionRaw)
        val resolvedMention = resolveGroupMentionMemberByLabel(
            mentionRaw = mentionRaw,
            groupMembers = viewModel.groupMembers,
            friends = viewModel.friendDirectory
        )
        // An unresolved mention may still name the sender of this message.
        val fallbackSenderMention = if (
            resolvedMention == null &&
            normalizedMentionLabel.isNotBlank()
        ) {
            // Example: if "Bob" matches no member but the message's normalized sender display name
            // equals the normalized "Bob", the sender is used; blank labels are skipped, so two
            // blanks never match.
            listOf(
                incomingSenderName,
                displayMessage.senderDisplayName,
                displayMessage.senderUserId
            )
                .map(::normalizeMentionLookupLabel)
                .any { label ->
                    label.isNotBlank() && label == normalizedMentionLabel
                }
        } else {
            false
        }
        val member = resolvedMention
            ?: if (fallbackSenderMention) {
                groupMember ?: findGroupMemberBySenderUserId(
                    groupMembers = viewModel.groupMembers,
                    senderUserId = displayMessage.senderUserId
                )
            } else {
                null
            }
        val targetUserId = member?.userId?.takeIf(String::isNotBlank) ?: return
        // Mentioning yourself opens nothing, even when the ids differ only in a way
        // sameLogicalUserId treats as equal.
        if (DisplayNameResolver.sameLogicalUserId(targetUserId, AuthState.userId())) return
        openGroupFriendDetail(
            conversationId = conversationId,
            userId = targetUserId,
            fallbackMember = member,
            groupMembers = viewModel.groupMembers,
            friends = viewModel.friendDirectory,
            invitableFriends = viewModel.invitableFriends,
            senderDisplayName = displayMessage.senderDisplayName,
            senderAvatar = displayMessage.senderAvatar
        )
    }
}
