/*
 * Opens the nickname editing page through the router as a no-argument callback.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.common.router.RouterManager

internal object EditNicknameNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/profile/edit-nickname")
    }
}
