/*
 * Navigates to the privacy agreement page as a no-argument click callback.
 */
package com.peldavo.claw.pages.login.view

import com.peldavo.claw.common.router.RouterManager

internal object AgreementPrivacyNavigation : () -> Unit {
    override fun invoke() {
        RouterManager.navigate("pages/agreement/privacy")
    }
}
