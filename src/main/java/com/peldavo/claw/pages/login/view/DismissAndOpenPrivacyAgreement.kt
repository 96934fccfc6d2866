/*
 * Dismisses the agreement confirmation, then opens the privacy agreement page.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager

internal class DismissAndOpenPrivacyAgreement(
    private val showAgreementConfirmDialog: MutableState<Boolean>,
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Positional order is dialog state, then send flag; dismissal runs before navigation, so
        // both states are updated before the route changes.
        dismissAgreementConfirm(showAgreementConfirmDialog, sendCodeAfterAgreementConfirm)
        RouterManager.navigate("pages/agreement/privacy")
    }
}
