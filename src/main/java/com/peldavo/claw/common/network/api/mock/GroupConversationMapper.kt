/*
 * Builds a group Conversation row from a GroupInfo, taking summary and time from the last message
 * in the shared MockApiService message store when one exists. The unread count is resolved for the
 * userId given at construction.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupInfo

/** GroupInfo → Conversation(取群内最后一条消息生成摘要) */
internal class GroupConversationMapper(private val userId: String) : (GroupInfo) -> Conversation {
    /**
     * The avatar is avatarUrl unless that is blank or whitespace, in which case group.avatar is
     * used.
     */
    override fun invoke(group: GroupInfo): Conversation {
        // This is null for a missing or empty message list. The summary then falls back to
        // group.lastMessage, and to a localized default when that is blank.
        val lastMsg = MockApiService.messages[group.id]?.lastOrNull()
        // The time falls back to now when neither the message nor the group has one.
        return Conversation(
            id = group.id,
            clawName = group.name,
            clawAvatar = group.avatarUrl.ifBlank { group.avatar },
            lastMessage = lastMsg?.summaryText ?: group.lastMessage.ifBlank { L10n.text(R.string.pages_conversationlist_group_last_message) },
            lastMessageTime = lastMsg?.timestamp ?: group.lastMessageTime ?: System.currentTimeMillis(),
            unreadCount = MockApiService.resolveMockUnreadCount(userId, group.id, ConversationType.GROUP),
            conversationType = ConversationType.GROUP,
            lobsterStatus = "completed",
            imGroupId = group.imGroupId
        )
    }
}
