/*
 * Handles the send-code button. When agreed is set, it asks the view model to send a login code
 * for the active method. Otherwise it opens the agreement confirmation with the send-after flag
 * set.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.login.viewmodel.LoginViewModel

internal class SendCodeClickHandler(
    private val viewModel: LoginViewModel,
    private val activeMethod: LoginMethod,
    private val agreed: MutableState<Boolean>,
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>,
    private val showAgreementConfirmDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (agreed.value) {
            viewModel.sendLoginCode(activeMethod.value, true)
            // Returning here keeps the confirmation request from also running after a send.
            return
        }
        // Not agreed yet: ask for confirmation and send the code afterwards.
        requestAgreementConfirm(
            sendCodeAfterAgreementConfirm,
            showAgreementConfirmDialog,
            true,
        )
    }
}
