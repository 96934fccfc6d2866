/*
 * Callable that hides the debug password dialog, then navigates to "pages/debug" through
 * RouterManager.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.common.router.RouterManager

class DebugPasswordConfirm(
    private val showDebugPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDebugPasswordDialog.value = false
        RouterManager.navigate("pages/debug")
    }
}
