/*
 * Mirror of the verify-new callback: it hands the view model and the shared stage state to
 * toStageWithSendCode.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel

/** 绑定邮箱：验证旧邮箱。 */
internal class BindEmailVerifyOldAction(
    private val viewModel: BindEmailViewModel,
    private val stage: MutableState<EmailFlowStage>,
) : () -> Unit {
    override fun invoke() {
        // VERIFY_OLD is the target stage, and it is the one value that differs from the verify-new
        // path.
        toStageWithSendCode(viewModel, stage, EmailFlowStage.VERIFY_OLD)
    }
}
