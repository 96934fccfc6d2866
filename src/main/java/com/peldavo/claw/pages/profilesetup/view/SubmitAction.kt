/*
 * Continue-button handler that delegates submission entirely to the view model's submit, with no
 * arguments.
 */
package com.peldavo.claw.pages.profilesetup.view

import com.peldavo.claw.pages.profilesetup.viewmodel.ProfileSetupViewModel

// 点击继续按钮时提交资料。
internal class SubmitAction(
    private val viewModel: ProfileSetupViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
