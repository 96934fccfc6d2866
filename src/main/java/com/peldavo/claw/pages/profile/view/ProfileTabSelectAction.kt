/*
 * Handles bottom tab selection. The chat tab always switches to the conversation list, while
 * contacts and discover need a session and otherwise route to login.
 */
package com.peldavo.claw.pages.profile.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawTab

internal class ProfileTabSelectAction(private val hasSession: Boolean): (UniClawTab) -> Unit {
    override fun invoke(tab: UniClawTab) {
        // Tab targets go through navigateTopLevelTab, but the login fallback uses plain navigate.
        // Any tab not matched here reaches the empty else branch and does nothing.
        when (tab) {
            UniClawTab.CHAT -> RouterManager.navigateTopLevelTab("pages/conversationlist")
            UniClawTab.CONTACTS -> {
                if (!hasSession) {
                    RouterManager.navigate("pages/login")
                } else {
                    RouterManager.navigateTopLevelTab("pages/contacts")
                }
            }
            UniClawTab.DISCOVER -> {
                if (!hasSession) {
                    RouterManager.navigate("pages/login")
                } else {
                    RouterManager.navigateTopLevelTab("pages/discover")
                }
            }
            else -> {}
        }
    }
}
