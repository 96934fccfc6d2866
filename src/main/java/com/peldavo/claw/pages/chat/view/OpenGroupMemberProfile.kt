/*
 * Opens a group member's friend detail with the member, the view model's member, friend and
 * invitable lists, and the message's sender name and avatar.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.chat.viewmodel.ChatViewModel
import com.peldavo.claw.pages.conversationlist.model.GroupMember

internal class OpenGroupMemberProfile(
    private val groupMember: GroupMember?,
    private val displayMessage: Message,
    private val conversationId: String,
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        // Prefers the group member's user id; a null member, null id or blank id falls back to the
        // message's sender id.
        val senderUserId =
            groupMember?.userId?.takeIf(String::isNotBlank)
                ?: displayMessage.senderUserId
        // When both ids are blank, nothing is opened.
        if (senderUserId.isNotBlank()) {
            openGroupFriendDetail(
                conversationId,
                senderUserId,
                groupMember,
                viewModel.groupMembers,
                viewModel.friendDirectory,
                viewModel.invitableFriends,
                displayMessage.senderDisplayName,
                displayMessage.senderAvatar,
            )
        }
    }
}
