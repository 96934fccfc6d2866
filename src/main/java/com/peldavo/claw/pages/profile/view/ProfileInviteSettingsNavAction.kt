/*
 * Click handler for invite settings: without a session it routes to login, otherwise to the invite
 * page under settings.
 */
package com.peldavo.claw.pages.profile.view

import com.peldavo.claw.common.router.RouterManager

internal class ProfileInviteSettingsNavAction(private val hasSession: Boolean): () -> Unit {
    override fun invoke() {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
        } else {
            RouterManager.navigate("pages/settings/invite")
        }
    }
}
