/*
 * Maps a bottom tab to its top-level route, checking the session on every tap, so a tab chosen
 * after logout still leads to login.
 */
package com.peldavo.claw.pages.friends.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawTab
import com.peldavo.claw.features.auth.AuthState

/**
 * 底部主标签切换：若未登录则统一跳转登录页。
 */
internal object UniClawTabSelection : (UniClawTab) -> Unit {
    override fun invoke(tab: UniClawTab) {
        // Any tab other than CHAT, DISCOVER and PROFILE falls to the else branch and does nothing.
        when (tab) {
            UniClawTab.CHAT -> {
                if (!AuthState.hasSession()) {
                    RouterManager.navigate("pages/login")
                } else {
                    // Login uses plain navigate, while the tab routes go through
                    // navigateTopLevelTab.
                    RouterManager.navigateTopLevelTab("pages/conversationlist")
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
