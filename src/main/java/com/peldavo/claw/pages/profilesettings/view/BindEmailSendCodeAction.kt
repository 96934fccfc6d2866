/*
 * Click callback that asks BindEmailViewModel to send a verification code; it holds no state of
 * its own beyond the view model.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel

/** 绑定邮箱：发送验证码。 */
internal class BindEmailSendCodeAction(
    private val viewModel: BindEmailViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendCode()
    }
}
