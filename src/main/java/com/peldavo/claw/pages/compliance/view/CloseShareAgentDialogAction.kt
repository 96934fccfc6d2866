/*
 * Wraps closing the share-agent dialog as a no-argument callback that hands its held state to
 * closeShareAgentDialog.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentDialogState

internal class CloseShareAgentDialogAction(
    private val shareDialogState: MutableState<ShareAgentDialogState>,
) : () -> Unit {
    override fun invoke() {
        closeShareAgentDialog(shareDialogState)
    }
}
