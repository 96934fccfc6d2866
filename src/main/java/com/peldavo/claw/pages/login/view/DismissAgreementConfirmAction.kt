/*
 * Closes the agreement confirmation through dismissAgreementConfirm, handing it both the dialog
 * visibility state and the pending send-code flag.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState

internal class DismissAgreementConfirmAction(
    private val showAgreementConfirmDialog: MutableState<Boolean>,
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the two same-typed Boolean states from being swapped.
        dismissAgreementConfirm(
            showAgreementConfirmDialog = showAgreementConfirmDialog,
            sendCodeAfterAgreementConfirm = sendCodeAfterAgreementConfirm,
        )
    }
}
