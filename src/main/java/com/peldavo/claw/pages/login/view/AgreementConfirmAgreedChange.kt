/*
 * Handles the agreement checkbox on the login page. Checking it asks for confirmation instead of
 * agreeing, while unchecking clears agreed and withdraws the privacy agreement through AuthState.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.features.auth.AuthState

internal class AgreementConfirmAgreedChange(
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>,
    private val showAgreementConfirmDialog: MutableState<Boolean>,
    private val agreed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Checking the box asks for confirmation first instead of agreeing directly.
        if (checked) {
            // The false flag, unlike the true that SendCodeClickHandler passes, marks that no code
            // send follows confirmation.
            requestAgreementConfirm(
                sendCodeAfterAgreementConfirm,
                showAgreementConfirmDialog,
                false,
            )
            return
        }

        agreed.value = false
        AuthState.declinePrivacyAgreement()
    }
}
