/*
 * Callback taking a description string and passing it, with the held dialog state, to
 * updateShareDescription.
 */
package com.peldavo.claw.pages.compliance.view

import androidx.compose.runtime.MutableState
import com.peldavo.claw.pages.discover.viewmodel.ShareAgentDialogState

internal class UpdateShareDescriptionAction(
    private val shareDialogState: MutableState<ShareAgentDialogState>,
) : (String) -> Unit {
    override fun invoke(description: String) {
        updateShareDescription(shareDialogState, description)
    }
}
