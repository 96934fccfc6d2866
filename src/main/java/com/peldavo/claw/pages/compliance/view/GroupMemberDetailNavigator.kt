/*
 * Serves as the click handler for a group member. It builds a friend detail route whose query
 * parameters carry the member's group, name, avatar, code, type and remark, and hands that route
 * to the router. Whether the member is a friend is decided by looking them up in the current
 * friends list.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.util.DisplayNameResolver
import com.peldavo.claw.pages.conversationlist.model.GroupMember
import com.peldavo.claw.pages.friends.model.Friend

internal class GroupMemberDetailNavigator(
    private val conversationId: String,
    private val friends: MutableState<List<Friend>>
) : (GroupMember) -> Unit {
    override fun invoke(member: GroupMember) {
        // Each value is URL-encoded as UTF-8 so that characters such as & or = in names or ids
        // cannot break the route or its query string.
        val encodedGroupId = java.net.URLEncoder.encode(conversationId, "UTF-8")
        val encodedUserId = java.net.URLEncoder.encode(member.userId, "UTF-8")
        val encodedName = java.net.URLEncoder.encode(groupMemberDisplayName(member), "UTF-8")
        val encodedAvatar = java.net.URLEncoder.encode(member.avatar, "UTF-8")
        val encodedUserCode = java.net.URLEncoder.encode(
            DisplayNameResolver.resolveDisplayCode(
                member.userCode,
                member.userId,
                member.userId
            ),
            "UTF-8"
        )
        val encodedUserType = java.net.URLEncoder.encode(member.userType, "UTF-8")
        val normalizedMemberUserId = DisplayNameResolver.normalizeUserId(member.userId)
        // Ids are compared after normalization and without regard to case. The first match
        // supplies the remark; if nothing matches, the remark is empty and isFriend is 0.
        val matchedFriend = friends.value.firstOrNull { friend ->
            DisplayNameResolver.normalizeUserId(friend.userId)
                .equals(normalizedMemberUserId, ignoreCase = true)
        }
        val isFriend = matchedFriend != null
        val encodedRemark = java.net.URLEncoder.encode(matchedFriend?.remark.orEmpty(), "UTF-8")
        RouterManager.navigate(
            "pages/friend/detail/$encodedUserId?" +
                    "groupId=$encodedGroupId&" +
                    "memberName=$encodedName&" +
                    "memberAvatar=$encodedAvatar&" +
                    "memberCode=$encodedUserCode&" +
                    "memberType=$encodedUserType&" +
                    "memberRemark=$encodedRemark&" +
                    "isFriend=${if (isFriend) "1" else "0"}"
        )
    }
}
