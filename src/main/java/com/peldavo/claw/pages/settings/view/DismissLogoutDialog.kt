/*
 * Callable that closes the logout dialog by setting its visibility flag to false.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

class DismissLogoutDialog(
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
