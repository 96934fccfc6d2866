/*
 * Maps a Friend to its userId, used as its identifying string.
 */
package com.peldavo.claw.pages.chat.view

import com.peldavo.claw.pages.friends.model.Friend

internal object InviteFriendIdSelector : (Friend) -> String {
    override fun invoke(it: Friend) = it.userId
}
