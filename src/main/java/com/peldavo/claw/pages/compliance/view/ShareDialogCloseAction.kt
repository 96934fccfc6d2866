/*
 * Adapts closeShareAgentDialog to a no-argument callback bound to one dialog state, behaving the
 * same as CloseShareAgentDialogAction.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentDialogState

internal class ShareDialogCloseAction(
    private val shareDialogState: MutableState<ShareAgentDialogState>,
) : () -> Unit {
    override fun invoke() {
        closeShareAgentDialog(shareDialogState)
    }
}
