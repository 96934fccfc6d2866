/*
 * Click handler that opens a chat with this friend, building the route from the user ID, the
 * LOBSTER conversation type value and the encoded display name.
 */
package com.peldavo.claw.pages.frienddetail.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friends.model.Friend

import java.net.URLEncoder

internal class ChatNavigationAction(
    private val displayName: String,
    private val friend: Friend
) : () -> Unit {
    override fun invoke() {
        // Form-encodes the name so '/' and other reserved characters stay inside one route
        // segment.
        val name = URLEncoder.encode(displayName, "UTF-8")
        RouterManager.navigate(
            "pages/chat/${friend.userId}/${ConversationType.LOBSTER.value}/$name"
        )
    }
}
