/*
 * When invoked, runs handleBack with the held view model.
 */
package com.peldavo.claw.pages.scanlogin.view

import com.peldavo.claw.pages.scanlogin.viewmodel.ScanLoginViewModel

private class HandleBackAction(
    private val viewModel: ScanLoginViewModel,
) : () -> Unit {
    override fun invoke() {
        handleBack(viewModel)
    }
}
