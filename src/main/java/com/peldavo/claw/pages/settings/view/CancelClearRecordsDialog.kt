/*
 * Callable that hides the clear-records dialog by setting its shared visibility flag to false.
 */
package com.peldavo.claw.pages.settings.view

import androidx.compose.runtime.MutableState

class CancelClearRecordsDialog(
    private val showClearRecordsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearRecordsDialog.value = false
    }
}
