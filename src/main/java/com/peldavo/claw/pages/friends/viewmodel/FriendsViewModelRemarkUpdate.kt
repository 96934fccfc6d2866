/*
 * Broadcasts an edited remark, together with the target's nickname and avatar, which are empty
 * when there is no target. It then refreshes the view model.
 */
package com.peldavo.claw.pages.friends.viewmodel

import com.peldavo.claw.pages.friends.model.FriendRemarkSync

internal fun FriendsViewModel.onRemarkUpdated(
    result: FriendsViewModel.FriendRemarkUpdateResult,
    remarkInput: String,
    requestedId: String
) {
    // Unlike the delete paths, this id is not trimmed before it falls back to requestedId.
    val targetId = result.target?.userId.orEmpty()
        .ifBlank { requestedId }
    val targetNickname = result.target?.nickname.orEmpty()
    val targetAvatar = result.target?.avatar.orEmpty()
    FriendRemarkSync.publish(
        friendUserId = targetId,
        remark = remarkInput.trim(),
        nickname = targetNickname,
        avatarUrl = targetAvatar,
        aliases = result.aliases
    )
    refresh()
}
