/*
 * Applies a finished friend deletion locally. It removes the matching friends, announces a lobster
 * conversation deletion, and saves the contacts cache.
 */
package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.conversationlist.model.ConversationUiSync
import com.peldavo.claw.pages.friends.model.Friend

internal fun FriendsViewModel.onFriendDeleted(
    target: Friend?,
    requestedId: String
) {
    // Resolves the id the same way deleteFriendRequest does, so both act on the same account.
    val targetId = target?.userId?.trim().orEmpty()
        .ifBlank { requestedId }
    friends = friends.filterNot { friend ->
        isSamePeerAccount(
            left = friend.userId,
            right = targetId
        )
    }
    ConversationUiSync.publishConversationDeleted(
        conversationId = targetId,
        type = ConversationType.LOBSTER
    )
    persistContactsCache()
}
