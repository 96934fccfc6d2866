/*
 * Supplies a friend's userId as the key for list items.
 */
package com.peldavo.claw.pages.groupcreate.view

import com.peldavo.claw.pages.friends.model.Friend

private object FriendUserIdKey : (Friend) -> Any {
    override fun invoke(friend: Friend): Any = friend.userId
}
