/*
 * Predicate that matches a Friend whose userId equals the given friendId exactly, with case
 * counting.
 */
package com.peldavo.claw.common.network.api.mock

import com.peldavo.claw.pages.friends.model.Friend

/** UserId 精确匹配 */
internal class FriendUserIdMatcher(private val friendId: String) : (Friend) -> Boolean {
    override fun invoke(it: Friend): Boolean = it.userId == friendId
}
