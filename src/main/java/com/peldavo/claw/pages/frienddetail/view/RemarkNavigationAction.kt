/*
 * Click handler that opens this friend's remark page, URL-encoding the user ID so that it stays a
 * single route segment.
 */
package com.peldavo.claw.pages.frienddetail.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.pages.friends.model.Friend

import java.net.URLEncoder

internal class RemarkNavigationAction(
    private val friend: Friend
) : () -> Unit {
    override fun invoke() {
        val encoded = URLEncoder.encode(friend.userId, "UTF-8")
        RouterManager.navigate("pages/friend/remark/$encoded")
    }
}
