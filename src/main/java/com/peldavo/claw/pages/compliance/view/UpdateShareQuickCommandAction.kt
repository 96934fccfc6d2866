/*
 * Two-argument callback that forwards an index and its new text to updateShareQuickCommand along
 * with the held share dialog state.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentDialogState

internal class UpdateShareQuickCommandAction(
    private val shareDialogState: MutableState<ShareAgentDialogState>,
) : (Int, String) -> Unit {
    override fun invoke(index: Int, value: String) {
        updateShareQuickCommand(shareDialogState, index, value)
    }
}
