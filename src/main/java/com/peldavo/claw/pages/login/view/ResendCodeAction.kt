/*
 * Packages a resend request as a no-argument function that calls the view model's resend with the
 * captured identifier.
 */
package com.peldavo.claw.pages.login.view

import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel

class ResendCodeAction(
    private val viewModel: VerifyCodeViewModel,
    private val identifier: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.resend(identifier)
    }
}
