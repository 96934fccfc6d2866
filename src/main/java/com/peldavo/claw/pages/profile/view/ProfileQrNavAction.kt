/*
 * Click handler for the QR entry: users without a session go to login, and others go to the
 * profile QR page.
 */
package com.peldavo.claw.pages.profile.view

import com.peldavo.claw.common.router.RouterManager

internal class ProfileQrNavAction(private val hasSession: Boolean): () -> Unit {
    override fun invoke() {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
        } else {
            RouterManager.navigate("pages/profile/qr")
        }
    }
}
