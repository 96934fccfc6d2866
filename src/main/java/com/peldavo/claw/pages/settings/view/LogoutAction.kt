/*
 * Callable that hides the logout dialog, then calls the view model's logout with
 * NavigateToLoginAction as its argument.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.settings.viewmodel.SettingsViewModel

class LogoutAction(
    private val viewModel: SettingsViewModel,
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
        viewModel.logout(NavigateToLoginAction)
    }
}
