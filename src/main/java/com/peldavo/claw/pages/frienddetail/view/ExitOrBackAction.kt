/*
 * Navigation callback for deleting a friend: it jumps to the conversation list tab when
 * exitFriendChatOnDelete is true, and otherwise calls RouterManager.back().
 */
package com.peldavo.claw.pages.frienddetail.view

import com.peldavo.claw.common.router.RouterManager

internal class ExitOrBackAction(
    private val exitFriendChatOnDelete: Boolean
) : () -> Unit {
    override fun invoke() {
        if (exitFriendChatOnDelete) {
            RouterManager.navigateTopLevelTab("pages/conversationlist")
        } else {
            RouterManager.back()
        }
    }
}
