/*
 * Handles bottom-tab selection. It first hides the action menu, then sends the contacts, discover
 * and profile tabs to their top-level pages, or to the login page when there is no session. Any
 * other tab only hides the menu.
 */
package com.peldavo.claw.pages.conversationlist.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.features.auth.AuthState

internal class TabSelectedAction(
    private val showActionMenu: MutableState<Boolean>
) : (UniClawTab) -> Unit {
    override fun invoke(tab: UniClawTab) {
        // The menu is hidden before any routing, so this happens even for tabs that do not
        // navigate.
        setShowActionMenu(showActionMenu, false)
        when (tab) {
            UniClawTab.CONTACTS -> {
                // The same session check guards each of the three routed tabs. Login uses a plain
                // navigate, while the tab pages use navigateTopLevelTab.
                if (!AuthState.hasSession()) {
                    RouterManager.navigate("pages/login")
                } else {
                    RouterManager.navigateTopLevelTab("pages/contacts")
                }
            }

            UniClawTab.DISCOVER -> {
                if (!AuthState.hasSession()) {
                    RouterManager.navigate("pages/login")
                } else {
                    RouterManager.navigateTopLevelTab("pages/discover")
                }
            }

            UniClawTab.PROFILE -> {
                if (!AuthState.hasSession()) {
                    RouterManager.navigate("pages/login")
                } else {
                    RouterManager.navigateTopLevelTab("pages/profile")
                }
            }

            else -> Unit
        }
    }
}
