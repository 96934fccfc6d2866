/*
 * Button callback that dismisses the agreement confirmation. It gives dismissAgreementConfirm the
 * dialog visibility state and the pending send-code flag, so it matches
 * DismissAgreementConfirmAction.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState

internal class DismissAgreementConfirmButtonAction(
    private val showAgreementConfirmDialog: MutableState<Boolean>,
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        dismissAgreementConfirm(
            showAgreementConfirmDialog = showAgreementConfirmDialog,
            sendCodeAfterAgreementConfirm = sendCodeAfterAgreementConfirm,
        )
    }
}
