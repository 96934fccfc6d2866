/*
 * Routes bottom-tab taps after hiding the keyboard. Chat always opens the conversation list.
 * Contacts and profile open only when a session exists and otherwise go to login. Other tabs do
 * nothing.
 */
package com.peldavo.claw.pages.discover.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.features.auth.AuthState

internal class DiscoverTabNavigationHandler(
    private val hideDiscoverKeyboard: () -> Unit,
) : (UniClawTab) -> Unit {
    override fun invoke(tab: UniClawTab) {
        hideDiscoverKeyboard()
        when (tab) {
            UniClawTab.CHAT -> RouterManager.navigateTopLevelTab("pages/conversationlist")
            // Without a session, the login page opens with navigate rather than a top-level tab
            // switch.
            UniClawTab.CONTACTS -> {
                if (AuthState.hasSession()) {
                    RouterManager.navigateTopLevelTab("pages/contacts")
                } else {
                    RouterManager.navigate("pages/login")
                }
            }

            UniClawTab.PROFILE -> {
                if (AuthState.hasSession()) {
                    RouterManager.navigateTopLevelTab("pages/profile")
                } else {
                    RouterManager.navigate("pages/login")
                }
            }

            else -> Unit
        }
    }
}
