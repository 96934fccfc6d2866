/*
 * Text-change callback that forwards each code value to the view model unchanged, unlike the email
 * callback, which trims its input.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel

/** 绑定邮箱：更新验证码输入。 */
internal class BindEmailUpdateCodeAction(
    private val viewModel: BindEmailViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateCode(value)
    }
}
