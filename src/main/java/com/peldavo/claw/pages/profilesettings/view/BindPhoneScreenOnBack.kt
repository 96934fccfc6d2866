package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.features.auth.AuthState

internal suspend fun logoutAndNavigateToLogin() {
    // A failed IM logout does not stop the local sign-out
    runCatching { IMClient.logout() }
    // Cleared before navigation, so the login route is reached only after local auth is wiped.
    AuthState.clearAll()
    RouterManager.navigateReplacingCurrent("pages/login")
}
