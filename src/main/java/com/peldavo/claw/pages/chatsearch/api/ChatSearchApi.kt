/*
 * Exposes four suspending requests for chat search, each passing its arguments unchanged to the
 * shared ApiProvider service inside the inherited call block and returning the resulting list.
 */
package com.peldavo.claw.pages.chatsearch.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.chat.model.Message
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend

class ChatSearchApi : BaseApi() {
    suspend fun getMessages(conversationId: String, conversationType: ConversationType): List<Message> =
        call { ApiProvider.apiService.getMessages(conversationId, conversationType) }

    /**
     * The type filter defaults to null, and that null is forwarded to the service as is, after
     * userId, conversationId and keyword in that order.
     */
    suspend fun searchMessages(
        userId: String,
        conversationId: String,
        keyword: String,
        type: String? = null,
    ): List<Message> = call { ApiProvider.apiService.searchMessages(userId, conversationId, keyword, type) }

    suspend fun getFriends(userId: String): List<Friend> =
        call { ApiProvider.apiService.getFriends(userId) }

    suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> =
        call { ApiProvider.apiService.getGroupMembers(userId, groupId) }
}
