/*
 * Click handler for profile settings: login when there is no session, otherwise
 * pages/profile/settings, which is a different route from pages/settings.
 */
package com.peldavo.claw.pages.profile.view

import com.peldavo.claw.common.router.RouterManager

internal class ProfileSettingsNavAction(private val hasSession: Boolean): () -> Unit {
    override fun invoke() {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
        } else {
            RouterManager.navigate("pages/profile/settings")
        }
    }
}
