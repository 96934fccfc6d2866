/*
 * Wraps confirmAgreement as a no-argument callback for the agreement confirmation dialog. The view
 * model, active login method and three shared states are bound at construction. They are the same
 * MutableState objects other login handlers use, so confirmAgreement's changes reach them.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.login.viewmodel.LoginViewModel

internal class ConfirmAgreementAction(
    private val viewModel: LoginViewModel,
    private val activeMethod: LoginMethod,
    private val sendCodeAfterAgreementConfirm: MutableState<Boolean>,
    private val showAgreementConfirmDialog: MutableState<Boolean>,
    private val agreed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmAgreement(
            viewModel = viewModel,
            activeMethod = activeMethod,
            sendCodeAfterAgreementConfirm = sendCodeAfterAgreementConfirm,
            showAgreementConfirmDialog = showAgreementConfirmDialog,
            agreed = agreed,
        )
    }
}
