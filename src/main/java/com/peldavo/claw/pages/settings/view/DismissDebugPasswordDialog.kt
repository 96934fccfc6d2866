/*
 * Callable that closes the debug password dialog by writing false to its visibility state.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

class DismissDebugPasswordDialog(
    private val showDebugPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDebugPasswordDialog.value = false
    }
}
