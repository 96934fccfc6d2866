/*
 * Callback that hides the share sheet by clearing its shared state flag.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

class HideShareSheetAction(
    private val showShareSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showShareSheet.value = false
    }
}
