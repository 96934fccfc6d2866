/*
 * Opens the bind-phone page through the router as a no-argument callback.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.common.router.RouterManager

internal object BindPhoneNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/profile/bind-phone")
    }
}
