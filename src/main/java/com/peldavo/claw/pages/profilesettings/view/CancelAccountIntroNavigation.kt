/*
 * Opens the account cancellation intro page through the router as a no-argument callback.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.common.router.RouterManager

internal object CancelAccountIntroNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/account/cancel/intro")
    }
}
