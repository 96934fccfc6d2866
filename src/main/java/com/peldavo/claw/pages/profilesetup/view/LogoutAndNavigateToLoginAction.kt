/*
 * Shared stateless action that forces a logout, then routes from the profile setup page to the
 * login page.
 */
package com.peldavo.claw.pages.profilesetup.view

import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.SessionExpiredReason
import com.peldavo.claw.features.auth.SessionLogoutCoordinator

// 退出登录后从资料完善页跳回登录页。
internal object LogoutAndNavigateToLoginAction : () -> Unit {
    override fun invoke() {
        SessionLogoutCoordinator.forceLogout(SessionExpiredReason.UNKNOWN, false)
        // Navigation runs only after forceLogout has returned.
        RouterManager.navigate("pages/login", "pages/profile/setup", true)
    }
}
