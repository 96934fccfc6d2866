/*
 * Callback that only sets the shared showLogoutDialog state to true and never clears it.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

internal class ShowLogoutDialogAction(
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = true
    }
}
