/*
 * Click handler that opens one of two dialogs by setting its flag to true, choosing by
 * canDismissGroup as read at click time.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DismissOrDangerAction(
    private val canDismissGroup: State<Boolean>,
    private val showGroupDismissSaveDialog: MutableState<Boolean>,
    private val showGroupDangerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (canDismissGroup.value) {
            showGroupDismissSaveDialog.value = true
        } else {
            showGroupDangerDialog.value = true
        }
    }
}
