/*
 * Text-change callback for the email field that passes the edited value on to the view model.
 */
package com.peldavo.claw.pages.profilesettings.view

import com.peldavo.claw.pages.profilesettings.viewmodel.BindEmailViewModel

/** 绑定邮箱：更新邮箱输入。 */
internal class BindEmailUpdateEmailAction(
    private val viewModel: BindEmailViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateEmail(value.trim())
    }
}
