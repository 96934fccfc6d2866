/*
 * Click handler for app settings that sends users without a session to login and others to the
 * settings route.
 */
package com.peldavo.claw.pages.profile.view

import com.peldavo.claw.common.router.RouterManager

internal class ProfileAppSettingsNavAction(private val hasSession: Boolean): () -> Unit {
    override fun invoke() {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
        } else {
            RouterManager.navigate("pages/settings")
        }
    }
}
