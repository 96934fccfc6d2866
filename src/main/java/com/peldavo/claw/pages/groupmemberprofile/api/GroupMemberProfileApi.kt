/*
 * Each suspend method forwards its arguments to the matching ApiProvider.apiService request inside
 * BaseApi's call wrapper, and no state is kept between calls. The three queries return lists,
 * while the two actions return nothing.
 */
package com.peldavo.claw.pages.groupmemberprofile.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.conversationlist.model.Conversation
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend

/**
 * 群成员资料页 API，封装成员查询、好友关系、设管理员、会话查询。
 */
class GroupMemberProfileApi : BaseApi() {
    suspend fun getGroupMembers(userId: String, groupId: String): List<GroupMember> =
        call { ApiProvider.apiService.getGroupMembers(userId, groupId) }

    suspend fun getFriends(userId: String): List<Friend> =
        call { ApiProvider.apiService.getFriends(userId) }

    suspend fun getConversations(userId: String): List<Conversation> =
        call { ApiProvider.apiService.getConversations(userId) }

    /**
     * Only the two user IDs come from the caller; the other two request arguments are the fixed
     * values "" and "group".
     */
    suspend fun sendFriendRequest(userId: String, friendId: String) {
        // Unit is given explicitly because this call yields no value to return.
        call<Unit> { ApiProvider.apiService.sendFriendRequest(userId, friendId, "", "group") }
    }

    /**
     * isAdmin is passed through unchanged, so this one method sends both true and false requests.
     */
    suspend fun setGroupAdmin(userId: String, groupId: String, targetUserId: String, isAdmin: Boolean) {
        call<Unit> { ApiProvider.apiService.setGroupAdmin(userId, groupId, targetUserId, isAdmin) }
    }
}
