/*
 * Adapts the view model's sendCode to a plain () -> Unit callback.
 */
package com.peldavo.claw.pages.compliance.view

import com.peldavo.claw.pages.compliance.viewmodel.AccountCancelVerifyViewModel

internal class SendCodeAction(
    private val viewModel: AccountCancelVerifyViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendCode()
    }
}
