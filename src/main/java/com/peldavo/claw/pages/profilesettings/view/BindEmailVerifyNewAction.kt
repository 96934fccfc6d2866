/*
 * Callback that moves the shared stage state to VERIFY_NEW through toStageWithSendCode, passing
 * the view model along with it.
 */
package com.peldavo.claw.pages.profilesettings.view

import androidx.compose.runtime.MutableState

import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel

/** 绑定邮箱：验证新邮箱。 */
internal class BindEmailVerifyNewAction(
    private val viewModel: BindEmailViewModel,
    private val stage: MutableState<EmailFlowStage>,
) : () -> Unit {
    override fun invoke() {
        // Only the target stage differs from the verify-old callback; everything else is shared.
        toStageWithSendCode(viewModel, stage, EmailFlowStage.VERIFY_NEW)
    }
}
